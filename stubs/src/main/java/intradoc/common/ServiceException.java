/* Stand-in for Oracle Content Server: the error a service or host operation reports. */
package intradoc.common;

public class ServiceException extends Exception
{
  /* Creates the exception with a message. */
  public ServiceException(String msg)
  {
    super(msg);
  }

  /* Wraps a cause, taking over its message. */
  public ServiceException(Throwable t)
  {
    super((t == null) ? null : t.getMessage(), t);
  }

  /* Creates the exception with a message and a cause. */
  public ServiceException(String msg, Throwable t)
  {
    super(msg, t);
  }
}
