/* Stand-in for Oracle Content Server: base of the classes whose methods service actions call. */
package intradoc.server;

import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.Workspace;

public class ServiceHandler
{
  /** Service running the action. */
  protected Service m_service;

  /** Binder of the service. */
  protected DataBinder m_binder;

  /** Workspace of the service. */
  protected Workspace m_workspace;

  /** Action being run. */
  protected Action m_currentAction;

  /**
   * Attach the handler to a service.
   */
  public void init(Service service)
  {
    m_service = service;
    m_binder = service.getBinder();
    m_workspace = service.getWorkspace();
  }

  /**
   * A local value the service needs.
   */
  protected String getRequired(String name) throws ServiceException
  {
    String value = m_binder.getLocal(name);
    if (value == null || value.trim().equals(""))
    {
      throw new ServiceException("The service needs " + name + ".");
    }
    return value;
  }
}
