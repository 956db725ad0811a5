/* Stand-in for Oracle Content Server: the list of enabled components (EnabledComponents). */
package intradoc.server.utils;

import intradoc.common.StringUtils;
import intradoc.shared.SharedObjects;

import java.util.Vector;

public class ComponentListEditor
{
  /** Names of the enabled components. */
  protected Vector m_components;

  /**
   * Read the list of enabled components.
   */
  public void init()
  {
    m_components = StringUtils.parseArrayEx(SharedObjects.getEnvironmentValue("EnabledComponents"), ',', '^', true);
  }

  /**
   * Is the component enabled?
   */
  public boolean isComponentEnabled(String name)
  {
    return m_components.contains(name);
  }
}
