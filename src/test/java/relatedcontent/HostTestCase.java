package relatedcontent;

import static org.junit.Assert.assertEquals;

import intradoc.common.LocaleResources;
import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.data.Workspace;
import intradoc.server.IdcServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the host with the component in a temporary data directory and runs services
 * the way the command runner does.
 */
public abstract class HostTestCase
{
  /**
   * Each test gets fresh temporary directories, so every host starts on empty data.
   */
  @Rule
  public TemporaryFolder m_folder = new TemporaryFolder();

  /** Data directory of the host */
  protected File m_dataDir;

  /** Workspace of the started host */
  protected Workspace m_ws;

  /**
   * Start the host on a new data directory.
   */
  @Before
  public void startHost() throws Exception
  {
    m_dataDir = m_folder.newFolder("idcdata");
    m_ws = IdcServer.start(m_dataDir.getPath());
  }

  /**
   * Write config.cfg of the data directory and start the host again.
   */
  protected void restart(String config) throws Exception
  {
    // The whole config.cfg is replaced, so every setting a test needs must be passed in each time.
    Files.writeString(new File(m_dataDir, "config.cfg").toPath(), config);
    // The workspace of the restarted host replaces the previous one.
    m_ws = IdcServer.start(m_dataDir.getPath());
  }

  /**
   * Run a service as a user with name=value parameters; returns the binder.
   */
  protected DataBinder run(String user, String service, String... params)
  {
    DataBinder binder = new DataBinder();
    binder.putLocal("IdcService", service);
    for (String param : params)
    {
      // Only the first '=' splits, so values may contain '=' and may be empty. A parameter without
      // '=' makes substring throw.
      int index = param.indexOf('=');
      binder.putLocal(param.substring(0, index), param.substring(index + 1));
    }
    IdcServer.runService(binder, user);
    return binder;
  }

  /**
   * Run a service as sysadmin that must succeed.
   */
  protected DataBinder ok(String service, String... params)
  {
    DataBinder binder = run("sysadmin", service, params);
    // The service's message is the assertion text, so a failure shows why the service refused.
    assertEquals(binder.getLocal("StatusMessage"), "0", binder.getLocal("StatusCode"));
    return binder;
  }

  /**
   * Run a service as a user that must fail; returns its message.
   */
  protected String fails(String user, String service, String... params)
  {
    DataBinder binder = run(user, service, params);
    assertEquals("-1", binder.getLocal("StatusCode"));
    return binder.getLocal("StatusMessage");
  }

  /**
   * The text of a string of the component.
   */
  protected String msg(String key, Object... args)
  {
    return LocaleResources.getString(key, null, args);
  }

  /**
   * Check in a new item (or revision) in a security group; returns its dID.
   */
  protected String checkin(String docName, String group, String... params) throws Exception
  {
    // Each file gets its own new folder, so checking in the same name again for a new revision
    // does not clash.
    File file = new File(m_folder.newFolder(), docName + ".txt");
    Files.writeString(file.toPath(), "content of " + docName);
    // The four fixed parameters come first, and the caller's are appended after them.
    String[] all = new String[params.length + 4];
    all[0] = "dDocName=" + docName;
    all[1] = "dDocTitle=Title of " + docName;
    all[2] = "dSecurityGroup=" + group;
    all[3] = "primaryFile:path=" + file.getPath();
    System.arraycopy(params, 0, all, 4, params.length);
    return ok("CHECKIN_UNIVERSAL", all).getLocal("dID");
  }

  /**
   * Rows of a query.
   */
  protected DataResultSet rows(String sql) throws Exception
  {
    DataResultSet drset = new DataResultSet();
    drset.copy(m_ws.createResultSetSQL(sql));
    return drset;
  }

  /**
   * The single value of a query.
   */
  protected String value(String sql) throws Exception
  {
    // Reads column 0 of the first row. Callers query a single value.
    return rows(sql).getStringValue(0);
  }
}
