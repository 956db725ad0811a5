/* Stand-in for Oracle Content Server: the error of a data or database operation. */
package intradoc.data;

public class DataException extends Exception
{
  /* Creates the exception with a message. */
  public DataException(String msg)
  {
    super(msg);
  }

  /* Creates the exception with a message and a cause. */
  public DataException(String msg, Throwable t)
  {
    super(msg, t);
  }
}
