/* Stand-in for Oracle Content Server: an execution context that keeps cached objects. */
package intradoc.common;

import java.util.HashMap;
import java.util.Map;

public class ExecutionContextAdaptor implements ExecutionContext
{
  /** Cached objects. */
  protected Map<String, Object> m_cachedObjects = new HashMap<String, Object>();

  /**
   * Get a cached object, or null.
   */
  public Object getCachedObject(String name)
  {
    return m_cachedObjects.get(name);
  }

  /**
   * Cache an object; null removes it.
   */
  public void setCachedObject(String name, Object value)
  {
    if (value == null)
    {
      m_cachedObjects.remove(name);
    }
    else
    {
      m_cachedObjects.put(name, value);
    }
  }
}
