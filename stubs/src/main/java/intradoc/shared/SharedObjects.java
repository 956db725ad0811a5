/* Stand-in for Oracle Content Server: the shared tables and the environment of the host. */
package intradoc.shared;

import intradoc.common.StringUtils;
import intradoc.data.DataResultSet;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class SharedObjects
{
  /** Shared tables by name. */
  protected static Map<String, DataResultSet> m_tables = new HashMap<String, DataResultSet>();

  /** Environment values. */
  protected static Properties m_environment = new Properties();

  /**
   * Forget all tables and environment values (a new start of the host).
   */
  public static void reset()
  {
    m_tables = new HashMap<String, DataResultSet>();
    m_environment = new Properties();
  }

  /**
   * Get a shared table, or null when none has that name.
   */
  public static DataResultSet getTable(String name)
  {
    return m_tables.get(name);
  }

  /**
   * Register a shared table.
   */
  public static void putTable(String name, DataResultSet drset)
  {
    m_tables.put(name, drset);
  }

  /**
   * Get an environment value, or null.
   */
  public static String getEnvironmentValue(String name)
  {
    return m_environment.getProperty(name);
  }

  /**
   * Set an environment value.
   */
  public static void putEnvironmentValue(String name, String value)
  {
    m_environment.put(name, value);
  }

  /**
   * Get an environment value as a boolean.
   */
  public static boolean getEnvValueAsBoolean(String name, boolean defaultValue)
  {
    return StringUtils.convertToBool(getEnvironmentValue(name), defaultValue);
  }
}
