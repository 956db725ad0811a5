/* Stand-in for Oracle Content Server: one action of a service definition. */
package intradoc.server;

import intradoc.common.NumberUtils;
import intradoc.common.StringUtils;

import java.util.Vector;

public class Action
{
  /** Action type: 1 select query, 2 execute query, 3 Java method, 5 select query kept as a result set. */
  public int m_type;

  /** Query or method name. */
  public String m_function;

  /** Parameters. */
  public Vector m_params;

  /** Control mask: 2 = the result must not be empty. */
  public int m_controlFlag;

  /** Error message (a string key or text), or null. */
  public String m_errorMsg;

  /**
   * Parse an action line "type:name:params:controlMask:errorMsg".
   */
  public Action(String line)
  {
    String[] parts = line.trim().split(":", 5);
    m_type = NumberUtils.parseInteger(parts[0], 0);
    m_function = parts[1];
    m_params = StringUtils.parseArrayEx(parts.length > 2 ? parts[2] : "", ',', '^', true);
    m_controlFlag = NumberUtils.parseInteger(parts.length > 3 ? parts[3] : "", 0);
    m_errorMsg = (parts.length > 4 && !parts[4].equals("null")) ? parts[4] : null;
  }

  /**
   * Get the parameter at index.
   */
  public String getParamAt(int index)
  {
    return (String)m_params.elementAt(index);
  }

  /**
   * Get the number of parameters.
   */
  public int getNumParams()
  {
    return m_params.size();
  }
}
