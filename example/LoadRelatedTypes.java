import intradoc.common.ScriptExtensionsAdaptor;
import intradoc.common.ScriptInfo;
import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.resource.ResourceUtils;
import intradoc.server.IdcServer;
import intradoc.server.Service;
import intradoc.shared.SharedObjects;

import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Does the host's part of the Idoc Script function loadRelatedTypes(): finds the extension
 * class in IdocScriptExtensions, builds the function's ScriptInfo and evaluates it in a
 * Service, then prints the Service's binder with RelatedTypes.
 */
public class LoadRelatedTypes
{
  public static void main(String[] args) throws Exception
  {
    IdcServer.start(args.length > 0 ? args[0] : "target/idcdata");
    DataResultSet extensions = SharedObjects.getTable("IdocScriptExtensions");
    String className = ResultSetUtils.getValue(extensions, "class");
    ScriptExtensionsAdaptor extension = (ScriptExtensionsAdaptor)Class.forName(className).getDeclaredConstructor().newInstance();
    ScriptInfo info = extension.getFunctionInfo("loadRelatedTypes");

    Service service = IdcServer.createService(new DataBinder(), "sysadmin");
    extension.evaluateFunction(info, new Object[1], service);

    Writer out = new OutputStreamWriter(System.out);
    ResourceUtils.writeDataBinder(service.getBinder(), out);
    out.flush();
    IdcServer.getWorkspace().close();
  }
}
