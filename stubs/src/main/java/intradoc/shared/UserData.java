/* Stand-in for Oracle Content Server: the user a service runs as. */
package intradoc.shared;

public class UserData
{
  /** User name. */
  public String m_name;

  /**
   * Create the user data of the named user.
   */
  public UserData(String name)
  {
    m_name = name;
  }
}
