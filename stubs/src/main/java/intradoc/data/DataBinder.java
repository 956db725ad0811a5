/* Stand-in for Oracle Content Server: a request's local data, result sets and temporary files. */
package intradoc.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class DataBinder implements Parameters
{
  /* The local data (name -> value). */
  public Properties m_localData = new Properties();

  /* The host's temporary directory. */
  public static String m_tempDir;

  /* The last file counter handed out. */
  protected static long m_fileCounter = System.currentTimeMillis();

  /* The result sets, in insertion order. */
  protected Map<String, ResultSet> m_resultSets = new LinkedHashMap<String, ResultSet>();

  /* The active result sets, oldest first. */
  protected List<ResultSet> m_activeSets = new ArrayList<ResultSet>();

  /* The temporary files made for this binder. */
  protected List<String> m_tempFiles = new ArrayList<String>();

  /* Sets a local value; a null value removes the key. */
  public void putLocal(String name, String value)
  {
    if (value == null)
    {
      m_localData.remove(name);
    }
    else
    {
      m_localData.put(name, value);
    }
  }

  /* Returns a local value, or null. */
  public String getLocal(String name)
  {
    return m_localData.getProperty(name);
  }

  /* Removes a local value. */
  public void removeLocal(String name)
  {
    m_localData.remove(name);
  }

  /* Replaces the local data (a null map gives empty local data). */
  public void setLocalData(Properties props)
  {
    m_localData = (props == null) ? new Properties() : props;
  }

  /* Returns the named result set, or null. */
  public ResultSet getResultSet(String name)
  {
    return m_resultSets.get(name);
  }

  /* Adds a result set, replacing one of the same name (a null set removes it). */
  public void addResultSet(String name, ResultSet rs)
  {
    if (rs == null)
    {
      m_resultSets.remove(name);
    }
    else
    {
      m_resultSets.put(name, rs);
    }
  }

  /* Removes and returns the named result set. */
  public ResultSet removeResultSet(String name)
  {
    return m_resultSets.remove(name);
  }

  /* Returns the live, ordered map of result sets. */
  public Map<String, ResultSet> getResultSets()
  {
    return m_resultSets;
  }

  /* Makes a result set active so that get() reads its current row. */
  public void pushActiveResultSet(String name, ResultSet rs)
  {
    m_activeSets.add(rs);
  }

  /* Removes the most recently pushed active result set. */
  public void popActiveResultSet()
  {
    int last = m_activeSets.size() - 1;
    if (last >= 0)
    {
      m_activeSets.remove(last);
    }
  }

  /* Looks in local data, then in the active result sets' current rows, newest first. */
  public String get(String name)
  {
    String value = m_localData.getProperty(name);
    if (value != null)
    {
      return value;
    }
    for (int i = m_activeSets.size() - 1; i >= 0; i--)
    {
      value = ResultSetUtils.getValue(m_activeSets.get(i), name);
      if (value != null)
      {
        return value;
      }
    }
    return null;
  }

  /* Records a temporary file made for this binder. */
  public void addTempFile(String path)
  {
    m_tempFiles.add(path);
  }

  /* Returns the temporary files recorded for this binder. */
  public List<String> getTempFiles()
  {
    return m_tempFiles;
  }

  /* Returns the host's temporary directory, ending with '/'. */
  public static String getTemporaryDirectory()
  {
    return m_tempDir;
  }

  /* Returns a number unique and increasing within the JVM, for temporary file names. */
  public static synchronized long getNextFileCounter()
  {
    m_fileCounter++;
    return m_fileCounter;
  }
}
