/* Stand-in for Oracle Content Server: runs the actions of service definitions with one binder. */
package intradoc.server;

import intradoc.common.ExecutionContextAdaptor;
import intradoc.common.LocaleResources;
import intradoc.common.NumberUtils;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.shared.SharedObjects;
import intradoc.shared.UserData;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Service extends ExecutionContextAdaptor
{
  /** Binder of the request. */
  protected DataBinder m_binder;

  /** Workspace. */
  protected Workspace m_workspace;

  /** User the service runs as. */
  protected UserData m_userData;

  /** Action being run. */
  protected Action m_currentAction;

  /** Handlers in search order, created once per service. */
  protected List<ServiceHandler> m_handlers = new ArrayList<ServiceHandler>();

  /** Condition variables that are true. */
  protected Set<String> m_conditionVars = new HashSet<String>();

  /**
   * Create a service for a request of a user, with the handlers of the host.
   */
  public Service(Workspace ws, DataBinder binder, UserData userData) throws ServiceException
  {
    m_workspace = ws;
    m_binder = binder;
    m_userData = userData;
    for (String className : IdcServer.m_handlerClasses)
    {
      try
      {
        ServiceHandler handler = (ServiceHandler)Class.forName(className).getDeclaredConstructor().newInstance();
        handler.init(this);
        m_handlers.add(handler);
      }
      catch (ReflectiveOperationException e)
      {
        throw new ServiceException("Cannot load service handler " + className, e);
      }
    }
  }

  /**
   * Run the actions of the named service in this service and binder.
   */
  public void executeService(String name) throws DataException, ServiceException
  {
    List<Action> actions = IdcServer.m_services.get(name);
    if (actions == null)
    {
      throw new ServiceException("The service " + name + " is not defined.");
    }
    Action oldAction = m_currentAction;
    try
    {
      for (Action action : actions)
      {
        m_currentAction = action;
        doAction(action);
      }
    }
    finally
    {
      m_currentAction = oldAction;
    }
  }

  /**
   * Run one action.
   */
  protected void doAction(Action action) throws DataException, ServiceException
  {
    if (action.m_type == 3)
    {
      doCode(action.m_function);
      return;
    }
    if (action.m_type == 2)
    {
      m_workspace.execute(action.m_function, m_binder);
      return;
    }
    if (action.m_type != 1 && action.m_type != 5)
    {
      throw new ServiceException("Unknown action type " + action.m_type + " of " + action.m_function);
    }
    ResultSet rset = m_workspace.createResultSet(action.m_function, m_binder);
    if ((action.m_controlFlag & 2) != 0 && rset.isEmpty())
    {
      String msg = (action.m_errorMsg == null) ? action.m_function : action.m_errorMsg;
      throw new ServiceException(LocaleResources.getString(msg, this));
    }
    if (action.m_type == 5)
    {
      DataResultSet drset = new DataResultSet();
      drset.copy(rset);
      m_binder.addResultSet(action.getParamAt(0), drset);
    }
  }

  /**
   * Call the public no-argument method of that name in the handlers, then in the service.
   */
  public void doCode(String name) throws DataException, ServiceException
  {
    doCodeEx(name, null);
  }

  /**
   * Call the method of that name in the handlers that come after the given one
   * (all of them when it is null), then in the service.
   */
  public void doCodeEx(String name, ServiceHandler after) throws DataException, ServiceException
  {
    int start = (after == null) ? 0 : m_handlers.indexOf(after) + 1;
    for (int i = start; i < m_handlers.size(); i++)
    {
      ServiceHandler handler = m_handlers.get(i);
      Method method = findMethod(handler, name);
      if (method != null)
      {
        handler.m_currentAction = m_currentAction;
        invoke(method, handler);
        return;
      }
    }
    Method method = findMethod(this, name);
    if (method == null)
    {
      throw new ServiceException("The method " + name + " is not defined.");
    }
    invoke(method, this);
  }

  /**
   * Find a public no-argument method, or null.
   */
  protected Method findMethod(Object target, String name)
  {
    try
    {
      return target.getClass().getMethod(name);
    }
    catch (NoSuchMethodException e)
    {
      return null;
    }
  }

  /**
   * Invoke a method, passing on the exceptions it throws.
   */
  protected void invoke(Method method, Object target) throws DataException, ServiceException
  {
    try
    {
      method.invoke(target);
    }
    catch (InvocationTargetException e)
    {
      Throwable cause = e.getCause();
      if (cause instanceof DataException)
      {
        throw (DataException)cause;
      }
      if (cause instanceof ServiceException)
      {
        throw (ServiceException)cause;
      }
      throw new ServiceException(cause);
    }
    catch (IllegalAccessException e)
    {
      throw new ServiceException(e);
    }
  }

  /**
   * Run the service named by the first parameter of the current action.
   */
  public void doSubService() throws DataException, ServiceException
  {
    executeService(m_currentAction.getParamAt(0));
  }

  /**
   * Get the privileges (1 read, 2 write, 4 delete, 8 admin) of the user on a security group.
   */
  public int getPrivileges(String group)
  {
    DataResultSet userRoles = SharedObjects.getTable("UserRoles");
    DataResultSet roles = SharedObjects.getTable("RoleDefinition");
    int privileges = 0;
    for (userRoles.first(); userRoles.isRowPresent(); userRoles.next())
    {
      if (!ResultSetUtils.getValue(userRoles, "dName").equals(m_userData.m_name))
      {
        continue;
      }
      String role = ResultSetUtils.getValue(userRoles, "dRoleName");
      for (roles.first(); roles.isRowPresent(); roles.next())
      {
        if (ResultSetUtils.getValue(roles, "dRoleName").equals(role)
          && ResultSetUtils.getValue(roles, "dGroupName").equals(group))
        {
          privileges |= NumberUtils.parseInteger(ResultSetUtils.getValue(roles, "dPrivilege"), 0);
        }
      }
    }
    return privileges;
  }

  /**
   * Does the user hold every bit of priv on the security group of the current row?
   */
  public boolean checkAccess(DataBinder binder, ResultSet rset, int priv)
  {
    String group = ResultSetUtils.getValue(rset, "dSecurityGroup");
    if (group == null)
    {
      return false;
    }
    return (getPrivileges(group) & priv) == priv;
  }

  /**
   * Pass users with the admin role; refuse the others.
   */
  public void checkSubAdmin() throws ServiceException
  {
    DataResultSet userRoles = SharedObjects.getTable("UserRoles");
    for (userRoles.first(); userRoles.isRowPresent(); userRoles.next())
    {
      if (ResultSetUtils.getValue(userRoles, "dName").equals(m_userData.m_name)
        && ResultSetUtils.getValue(userRoles, "dRoleName").equals("admin"))
      {
        return;
      }
    }
    throw new ServiceException(LocaleResources.getString("csUserInsufficientAccess", this, m_userData.m_name));
  }

  /**
   * Get the binder.
   */
  public DataBinder getBinder()
  {
    return m_binder;
  }

  /**
   * Get the workspace.
   */
  public Workspace getWorkspace()
  {
    return m_workspace;
  }

  /**
   * Get the user.
   */
  public UserData getUserData()
  {
    return m_userData;
  }

  /**
   * Get the action being run.
   */
  public Action getCurrentAction()
  {
    return m_currentAction;
  }

  /**
   * Set a condition variable.
   */
  public void setConditionVar(String name, boolean value)
  {
    if (value)
    {
      m_conditionVars.add(name);
    }
    else
    {
      m_conditionVars.remove(name);
    }
  }

  /**
   * Is the condition variable set?
   */
  public boolean isConditionVarTrue(String name)
  {
    return m_conditionVars.contains(name);
  }
}
