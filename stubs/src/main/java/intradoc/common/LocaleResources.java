/* Stand-in for Oracle Content Server: localized strings and the ODBC date format. */
package intradoc.common;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocaleResources
{
  /* The strings registered by the host, by key. */
  protected static final Map<String, String> m_strings = new ConcurrentHashMap<String, String>();

  /* The ODBC timestamp format used for dates in binders and SQL. */
  public static final OdbcFormat m_odbcFormat = new OdbcFormat();

  /* Returns the string of the key with {1}, {2}... filled from args; an unknown key gives the key. */
  public static String getString(String key, ExecutionContext cxt, Object... args)
  {
    String text = m_strings.get(key);
    if (text == null)
    {
      text = key;
    }
    if (args == null)
    {
      return text;
    }
    for (int i = 0; i < args.length; i++)
    {
      text = text.replace("{" + (i + 1) + "}", String.valueOf(args[i]));
    }
    return text;
  }

  /* Registers the string of a key. */
  public static void putString(String key, String value)
  {
    m_strings.put(key, value);
  }

  /* Formats and parses {ts 'yyyy-MM-dd HH:mm:ss.SSS'} dates. */
  public static class OdbcFormat
  {
    /* Matches an ODBC escape such as {ts '...'} or {d '...'}. */
    protected static final Pattern m_escapePattern =
      Pattern.compile("\\{\\s*(?:ts|d)\\s*'([^']*)'\\s*\\}", Pattern.CASE_INSENSITIVE);

    /* The plain patterns accepted by parse, most precise first. */
    protected static final String[] m_patterns =
    {
      "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"
    };

    /* Formats the date as {ts 'yyyy-MM-dd HH:mm:ss.SSS'}. */
    public String format(Date date, Object unused)
    {
      SimpleDateFormat fmt = new SimpleDateFormat(m_patterns[0]);
      return "{ts '" + fmt.format(date) + "'}";
    }

    /* Parses the ODBC form, or a plain yyyy-MM-dd HH:mm:ss[.SSS] or yyyy-MM-dd. */
    public Date parse(String s) throws ParseException
    {
      String text = s.trim();
      Matcher m = m_escapePattern.matcher(text);
      if (m.matches())
      {
        text = m.group(1).trim();
      }
      for (int i = 0; i < m_patterns.length; i++)
      {
        SimpleDateFormat fmt = new SimpleDateFormat(m_patterns[i]);
        fmt.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date date = fmt.parse(text, pos);
        if (date != null && pos.getIndex() == text.length())
        {
          return date;
        }
      }
      throw new ParseException("Unable to parse the date '" + s + "'.", 0);
    }
  }
}
