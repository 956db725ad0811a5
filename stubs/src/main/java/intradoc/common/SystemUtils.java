/* Stand-in for Oracle Content Server: logging and tracing. */
package intradoc.common;

public class SystemUtils
{
  /* Prints an informational message to standard output. */
  public static void info(String msg)
  {
    System.out.println(msg);
  }

  /* Prints "section: msg" to standard error when the idc.trace property lists the section. */
  public static void trace(String section, String msg)
  {
    String sections = System.getProperty("idc.trace");
    if (sections == null || section == null)
    {
      return;
    }
    String[] names = sections.split(",");
    for (int i = 0; i < names.length; i++)
    {
      if (names[i].trim().equalsIgnoreCase(section))
      {
        System.err.println(section + ": " + msg);
        return;
      }
    }
  }
}
