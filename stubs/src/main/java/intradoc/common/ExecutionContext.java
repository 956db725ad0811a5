/* Stand-in for Oracle Content Server: a context that holds named cached objects. */
package intradoc.common;

public interface ExecutionContext
{
  /* Returns the object cached under the name, or null. */
  Object getCachedObject(String name);

  /* Caches an object under the name. */
  void setCachedObject(String name, Object value);
}
