/* Stand-in for Oracle Content Server: the host's start (definitions, components, database, start-up filters) and its request runner. */
package intradoc.server;

import intradoc.common.LocaleResources;
import intradoc.common.NumberUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.resource.ResourceUtils;
import intradoc.shared.PluginFilters;
import intradoc.shared.SharedObjects;
import intradoc.shared.UserData;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class IdcServer
{
  /** Services by name. */
  public static Map<String, List<Action>> m_services = new HashMap<String, List<Action>>();

  /** Service handler classes in search order. */
  public static List<String> m_handlerClasses = new ArrayList<String>();

  /** Workspace of the running host. */
  protected static Workspace m_workspace;

  /**
   * Get the workspace of the running host.
   */
  public static Workspace getWorkspace()
  {
    return m_workspace;
  }

  /**
   * Start the host on a data directory: load IdcServer.hda and the enabled components,
   * run the start-up filters, open the database and create the missing tables.
   */
  public static synchronized Workspace start(String dataDir) throws DataException, ServiceException
  {
    if (m_workspace != null)
    {
      m_workspace.close();
      m_workspace = null;
    }
    SharedObjects.reset();
    PluginFilters.reset();
    m_services = new HashMap<String, List<Action>>();
    m_handlerClasses = new ArrayList<String>();

    File dir = new File(dataDir).getAbsoluteFile();
    DirectoryLocator.m_dataDir = dir.getPath() + "/";
    DataBinder.m_tempDir = DirectoryLocator.m_dataDir + "temp/";
    for (String sub : new String[] { "db", "vault", "temp", "appdata" })
    {
      new File(dir, sub).mkdirs();
    }
    Properties config = new Properties();
    File configFile = new File(dir, "config.cfg");
    if (configFile.exists())
    {
      try (Reader reader = new FileReader(configFile, StandardCharsets.UTF_8))
      {
        config.load(reader);
      }
      catch (IOException e)
      {
        throw new ServiceException("Cannot read " + configFile, e);
      }
    }

    Map<Integer, String> handlers = new TreeMap<Integer, String>();
    List<DataBinder> definitions = new ArrayList<DataBinder>();
    definitions.add(loadDefinition(dir, "IdcServer", config, handlers));
    String components = SharedObjects.getEnvironmentValue("EnabledComponents");
    for (Object name : StringUtils.parseArrayEx(components, ',', '^', true))
    {
      definitions.add(loadDefinition(dir, (String)name, config, handlers));
    }
    m_handlerClasses.addAll(handlers.values());

    IdcExtendedLoader loader = new IdcExtendedLoader(null);
    PluginFilters.filter("extraAfterConfigInit", null, new DataBinder(), loader);

    // The host runs on an embedded H2 database file under the data directory with fixed settings,
    // unlike Content Server, which connects through the JDBC driver and connection string set in
    // its configuration.
    Workspace ws = new Workspace("jdbc:h2:" + DirectoryLocator.m_dataDir + "db/idc;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
    m_workspace = ws;
    loader = new IdcExtendedLoader(ws);
    for (DataBinder definition : definitions)
    {
      registerDatabase(definition, loader);
    }
    PluginFilters.filter("extraBeforeCacheLoadInit", ws, new DataBinder(), loader);
    PluginFilters.filter("extraAfterServicesLoadInit", ws, new DataBinder(), loader);
    return ws;
  }

  /**
   * Load a definition (from the data directory, else from the class path) and register
   * its services, handlers, strings, filters, shared tables and environment.
   */
  protected static DataBinder loadDefinition(File dir, String name, Properties config,
    Map<Integer, String> handlers) throws ServiceException
  {
    DataBinder binder = new DataBinder();
    String fileName = name + ".hda";
    if (new File(dir, fileName).exists())
    {
      ResourceUtils.serializeDataBinder(dir.getPath(), fileName, binder, false, true);
    }
    else
    {
      InputStream in = IdcServer.class.getClassLoader().getResourceAsStream(fileName);
      if (in == null)
      {
        throw new ServiceException("The component definition " + fileName + " cannot be found.");
      }
      try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8))
      {
        ResourceUtils.readDataBinder(reader, binder);
      }
      catch (IOException e)
      {
        throw new ServiceException("Cannot read " + fileName, e);
      }
    }
    for (Object key : binder.m_localData.keySet())
    {
      SharedObjects.putEnvironmentValue((String)key, binder.getLocal((String)key));
    }
    for (Object key : config.keySet())
    {
      SharedObjects.putEnvironmentValue((String)key, config.getProperty((String)key));
    }

    for (Map.Entry<String, ResultSet> entry : binder.getResultSets().entrySet())
    {
      String setName = entry.getKey();
      DataResultSet drset = (DataResultSet)entry.getValue();
      for (drset.first(); drset.isRowPresent(); drset.next())
      {
        if (setName.equals("Services"))
        {
          List<Action> actions = new ArrayList<Action>();
          for (String line : ResultSetUtils.getValue(drset, "Actions").split("\n"))
          {
            if (!line.trim().equals(""))
            {
              actions.add(new Action(line));
            }
          }
          m_services.put(ResultSetUtils.getValue(drset, "Name"), actions);
        }
        else if (setName.equals("ServiceHandlers"))
        {
          int order = NumberUtils.parseInteger(ResultSetUtils.getValue(drset, "searchOrder"), 0);
          while (handlers.containsKey(order))
          {
            order++;
          }
          handlers.put(order, ResultSetUtils.getValue(drset, "handler"));
        }
        else if (setName.equals("Strings"))
        {
          LocaleResources.putString(ResultSetUtils.getValue(drset, "name"), ResultSetUtils.getValue(drset, "value"));
        }
        else if (setName.equals("Filters"))
        {
          PluginFilters.addFilter(ResultSetUtils.getValue(drset, "type"), ResultSetUtils.getValue(drset, "location"),
            ResultSetUtils.getValue(drset, "parameter"), ResultSetUtils.getValue(drset, "loadOrder"));
        }
      }
      if (!setName.equals("Services") && !setName.equals("ServiceHandlers") && !setName.equals("Strings")
        && !setName.equals("Filters") && !setName.equals("Queries") && !setName.equals("Tables"))
      {
        drset.first();
        SharedObjects.putTable(setName, drset);
      }
    }
    return binder;
  }

  /**
   * Register the queries of a definition and create its missing tables.
   */
  protected static void registerDatabase(DataBinder definition, IdcExtendedLoader loader) throws DataException
  {
    DataResultSet queries = (DataResultSet)definition.getResultSet("Queries");
    for (boolean isRow = queries != null && queries.first(); isRow; isRow = queries.next())
    {
      loader.getLoaderWorkspace().addQuery(ResultSetUtils.getValue(queries, "name"),
        ResultSetUtils.getValue(queries, "queryStr"), ResultSetUtils.getValue(queries, "parameters"));
    }
    DataResultSet tables = (DataResultSet)definition.getResultSet("Tables");
    for (boolean isRow = tables != null && tables.first(); isRow; isRow = tables.next())
    {
      if (!loader.doesDBTableExist(ResultSetUtils.getValue(tables, "name")))
      {
        loader.getLoaderWorkspace().executeSQL(ResultSetUtils.getValue(tables, "createStatement"));
      }
    }
  }

  /**
   * Create a service of the host for a request of a user.
   */
  public static Service createService(DataBinder binder, String userName) throws ServiceException
  {
    return new Service(m_workspace, binder, new UserData(userName));
  }

  /**
   * Run the service named by IdcService in one transaction as the user; put StatusCode
   * (0, or -1 with StatusMessage) in the binder and return whether it succeeded.
   */
  public static boolean runService(DataBinder binder, String userName)
  {
    try
    {
      m_workspace.beginTran();
      try
      {
        createService(binder, userName).executeService(binder.getLocal("IdcService"));
        m_workspace.commitTran();
      }
      catch (Exception e)
      {
        m_workspace.rollbackTran();
        throw e;
      }
      binder.putLocal("StatusCode", "0");
      return true;
    }
    catch (Exception e)
    {
      binder.putLocal("StatusCode", "-1");
      binder.putLocal("StatusMessage", String.valueOf(e.getMessage()));
      return false;
    }
    finally
    {
      for (String path : binder.getTempFiles())
      {
        new File(path).delete();
      }
    }
  }
}
