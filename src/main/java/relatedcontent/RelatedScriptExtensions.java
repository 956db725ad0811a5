/*
 * Supplies one script function, loadRelatedTypes, which makes sure the current service's binder
 * holds a RelatedTypes result set, loading it from the workspace only when none is present. It
 * returns an empty string.
 */
package relatedcontent;

import intradoc.common.ExecutionContext;
import intradoc.common.LocaleUtils;
import intradoc.common.ScriptExtensionsAdaptor;
import intradoc.common.ScriptInfo;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.data.Workspace;
import intradoc.server.Service;
import intradoc.server.script.ScriptExtensionUtils;

public class RelatedScriptExtensions extends ScriptExtensionsAdaptor
{
  public RelatedScriptExtensions()
  {
    this.m_functionTable = new String[] { "loadRelatedTypes" };
    // The first entry picks the switch case, the second is the exact argument count, and the fifth
    // is the return type given to computeReturnObject.
    this.m_functionDefinitionTable = new int[][] { { 0, 0, -1, -1, -1 } };
  }

  public boolean evaluateFunction(ScriptInfo info, Object[] args, ExecutionContext context)
    throws ServiceException
  {
    int[] config = (int[])info.m_entry;
    String function = info.m_key;

    // The last slot of args holds the return value, so it is not counted as an argument.
    int nargs = args.length - 1;

    int allowedParams = config[1];

    // A negative count would accept any number of arguments.
    if ((allowedParams >= 0) && (allowedParams != nargs))
    {
      String msg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, function, allowedParams + "");

      throw new IllegalArgumentException(msg);
    }

    String msg = LocaleUtils.encodeMessage("csScriptMustBeInService", null, function, "Service");

    Service service = ScriptExtensionUtils.getService(context, msg);

    DataBinder binder = service.getBinder();
    boolean bResult = false;
    int iResult = 0;
    double dResult = 0.0D;
    Object oResult = null;
    switch (config[0])
    {
    case 0:
      oResult = "";
      try
      {
        // The cast expects any existing RelatedTypes entry to be a DataResultSet, which is the
        // type stored below.
        DataResultSet drset = (DataResultSet)binder.getResultSet("RelatedTypes");
        // Repeated calls within one request reuse the stored set and skip the query.
        if (drset == null)
        {
          Workspace ws = service.getWorkspace();
          ResultSet rset = RelatedTypeUtils.getTypes(ws);
          drset = new DataResultSet();
          drset.copy(rset);
          binder.addResultSet("RelatedTypes", drset);
        }
      }
      catch (DataException e)
      {
        throw new ServiceException(e);
      }

      break;
    default:
      // Returning false reports that this extension does not handle the function.
      return false;
    }
    args[nargs] = ScriptExtensionUtils.computeReturnObject(config[4], bResult, iResult, dResult, oResult);

    return true;
  }
}
