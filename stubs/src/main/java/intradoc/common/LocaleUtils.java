/* Stand-in for Oracle Content Server: localized message helpers. */
package intradoc.common;

import java.util.Date;

public class LocaleUtils
{
  /* Formats a date as an ODBC timestamp. */
  public static String formatODBC(Date d)
  {
    return LocaleResources.m_odbcFormat.format(d, null);
  }

  /* Returns the localized text of key with args, after msg and a space when msg is given. */
  public static String encodeMessage(String key, String msg, Object... args)
  {
    String text = LocaleResources.getString(key, null, args);
    if (msg != null)
    {
      text = msg + " " + text;
    }
    return text;
  }
}
