/* Stand-in for Oracle Content Server: query parameters backed by a Properties map. */
package intradoc.data;

import java.util.Properties;
import java.util.TreeSet;

public class PropParameters implements Parameters
{
  /* The values, by name. */
  public Properties m_props;

  /* Wraps the properties (not copied). */
  public PropParameters(Properties props)
  {
    m_props = props;
  }

  /* Returns the property of the name, or null. */
  public String get(String name)
  {
    return m_props.getProperty(name);
  }

  /* Lists the properties as name=value lines, sorted by name. */
  public String toString()
  {
    StringBuilder buf = new StringBuilder();
    for (String name : new TreeSet<String>(m_props.stringPropertyNames()))
    {
      buf.append(name).append('=').append(m_props.getProperty(name)).append('\n');
    }
    return buf.toString();
  }
}
