/* Stand-in for Oracle Content Server: the context of the start-up filters (database checks and the Config table). */
package intradoc.server;

import intradoc.common.ExecutionContextAdaptor;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.PropParameters;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;

import java.util.Properties;

public class IdcExtendedLoader extends ExecutionContextAdaptor
{
  /** Workspace of the host (null before the database is open). */
  protected Workspace m_workspace;

  /**
   * Create the loader context on a workspace.
   */
  public IdcExtendedLoader(Workspace ws)
  {
    m_workspace = ws;
  }

  /**
   * Get the workspace.
   */
  public Workspace getLoaderWorkspace()
  {
    return m_workspace;
  }

  /**
   * Does the table exist (names compared without case)?
   */
  public boolean doesDBTableExist(String tableName) throws DataException
  {
    ResultSet rset = m_workspace.createResultSetSQL("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'");
    for (rset.first(); rset.isRowPresent(); rset.next())
    {
      if (rset.getStringValue(0).equalsIgnoreCase(tableName))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Get a value of the Config table, or null; a null version matches any.
   */
  public String getDBConfigValue(String section, String name, String version) throws DataException
  {
    DataResultSet drset = new DataResultSet();
    drset.copy(m_workspace.createResultSet("QconfigValue", configParams(section, name, version, null)));
    return ResultSetUtils.getValue(drset, "dValue");
  }

  /**
   * Set a value of the Config table.
   */
  public void setDBConfigValue(String section, String name, String version, String value) throws DataException
  {
    PropParameters params = configParams(section, name, version, value);
    if (m_workspace.execute("UconfigValue", params) == 0)
    {
      m_workspace.execute("IconfigValue", params);
    }
  }

  /**
   * Build the parameters of the Config queries.
   */
  protected PropParameters configParams(String section, String name, String version, String value)
  {
    Properties props = new Properties();
    props.put("dSection", section);
    props.put("dName", name);
    if (version != null)
    {
      props.put("dVersion", version);
    }
    if (value != null)
    {
      props.put("dValue", value);
    }
    return new PropParameters(props);
  }
}
