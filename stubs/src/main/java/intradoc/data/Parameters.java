/* Stand-in for Oracle Content Server: named values a query reads its parameters from. */
package intradoc.data;

public interface Parameters
{
  /* Returns the value of the name, or null when it is unknown. */
  String get(String name) throws DataException;
}
