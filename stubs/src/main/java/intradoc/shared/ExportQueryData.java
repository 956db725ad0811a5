/* Stand-in for Oracle Content Server: the query of an archive table export. */
package intradoc.shared;

import java.util.Vector;

public class ExportQueryData
{
  /** Name/value pairs, each a Vector of two Strings. */
  public Vector m_props = new Vector();

  /**
   * Add a name/value pair.
   */
  public void addProperty(String name, String value)
  {
    Vector pair = new Vector();
    pair.addElement(name);
    pair.addElement(value);
    m_props.addElement(pair);
  }

  /**
   * Get the value of a name, or null.
   */
  public String getProperty(String name)
  {
    for (int i = 0; i < m_props.size(); i++)
    {
      Vector pair = (Vector)m_props.elementAt(i);
      if (pair.elementAt(0).equals(name))
      {
        return (String)pair.elementAt(1);
      }
    }
    return null;
  }
}
