/* Stand-in for Oracle Content Server: base class of script extensions (function tables). */
package intradoc.common;

public abstract class ScriptExtensionsAdaptor
{
  /* The names of the functions this extension provides. */
  public String[] m_functionTable;

  /* One definition row per function, in the order of m_functionTable. */
  public int[][] m_functionDefinitionTable;

  /* Evaluates a function; the result goes into the last element of args. */
  public abstract boolean evaluateFunction(ScriptInfo info, Object[] args, ExecutionContext context)
    throws ServiceException;

  /* Returns the ScriptInfo of a function of this extension, or null when it is not provided. */
  public ScriptInfo getFunctionInfo(String name)
  {
    for (int i = 0; i < m_functionTable.length; i++)
    {
      if (name.equals(m_functionTable[i]))
      {
        ScriptInfo info = new ScriptInfo();
        info.m_key = name;
        info.m_entry = m_functionDefinitionTable[i];
        return info;
      }
    }
    return null;
  }
}
