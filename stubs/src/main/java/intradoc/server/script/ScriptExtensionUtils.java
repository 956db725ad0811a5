/* Stand-in for Oracle Content Server: helpers of Idoc Script function extensions. */
package intradoc.server.script;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.server.Service;

public class ScriptExtensionUtils
{
  /**
   * Get the service the script runs in; outside a service fail with msg.
   */
  public static Service getService(ExecutionContext context, String msg) throws ServiceException
  {
    if (!(context instanceof Service))
    {
      throw new ServiceException(msg);
    }
    return (Service)context;
  }

  /**
   * Build the return value of a function of the given return type
   * (0 boolean, 1 integer, 2 float, else the object).
   */
  public static Object computeReturnObject(int returnType, boolean bResult, int iResult,
    double dResult, Object oResult)
  {
    switch (returnType)
    {
    case 0:
      return Boolean.valueOf(bResult);
    case 1:
      return Long.valueOf(iResult);
    case 2:
      return Double.valueOf(dResult);
    default:
      return oResult;
    }
  }
}
