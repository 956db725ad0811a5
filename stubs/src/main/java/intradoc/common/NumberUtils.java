/* Stand-in for Oracle Content Server: number parsing helpers. */
package intradoc.common;

public class NumberUtils
{
  /* Parses a trimmed integer; null, blank or invalid text gives the default. */
  public static int parseInteger(String s, int dflt)
  {
    if (s == null)
    {
      return dflt;
    }
    String str = s.trim();
    if (str.length() == 0)
    {
      return dflt;
    }
    try
    {
      return Integer.parseInt(str);
    }
    catch (NumberFormatException e)
    {
      return dflt;
    }
  }
}
