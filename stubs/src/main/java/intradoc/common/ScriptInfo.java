/* Stand-in for Oracle Content Server: the description of one script function. */
package intradoc.common;

public class ScriptInfo
{
  /* The function name. */
  public String m_key;

  /* The function's definition row. */
  public Object m_entry;
}
