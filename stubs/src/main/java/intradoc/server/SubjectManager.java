/* Stand-in for Oracle Content Server: counts the changes of subjects (such as indexerwork) that the host reloads. */
package intradoc.server;

import java.util.HashMap;
import java.util.Map;

public class SubjectManager
{
  /** Number of changes by subject. */
  protected static Map<String, Integer> m_changes = new HashMap<String, Integer>();

  /**
   * Record a change of the subject.
   */
  public static synchronized void notifyChanged(String subject)
  {
    m_changes.merge(subject, 1, Integer::sum);
  }
}
