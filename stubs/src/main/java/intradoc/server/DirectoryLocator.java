/* Stand-in for Oracle Content Server: the folders of the data directory. */
package intradoc.server;

import intradoc.data.DataBinder;

public class DirectoryLocator
{
  /** Data directory, ending with '/'. */
  public static String m_dataDir = "target/idcdata/";

  /**
   * Get the application data directory, ending with '/'.
   */
  public static String getAppDataDirectory()
  {
    return m_dataDir + "appdata/";
  }

  /**
   * Get the vault path of a file of a revision (named dID.extension).
   */
  public static String computeVaultPath(String fileName, DataBinder binder)
  {
    return m_dataDir + "vault/" + fileName;
  }
}
