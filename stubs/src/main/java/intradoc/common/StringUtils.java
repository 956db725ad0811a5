/* Stand-in for Oracle Content Server: string conversion and list helpers. */
package intradoc.common;

import java.util.Vector;

public class StringUtils
{
  /* Reads a flag: 1/t/T/y/Y is true, 0/f/F/n/N is false, anything else the default. */
  public static boolean convertToBool(String s, boolean dflt)
  {
    if (s == null || s.length() == 0)
    {
      return dflt;
    }
    char c = s.charAt(0);
    if (c == '1' || c == 't' || c == 'T' || c == 'y' || c == 'Y')
    {
      return true;
    }
    if (c == '0' || c == 'f' || c == 'F' || c == 'n' || c == 'N')
    {
      return false;
    }
    return dflt;
  }

  /* Splits a list at sep; esc before sep or esc gives that character literally. */
  public static Vector parseArrayEx(String s, char sep, char esc, boolean isTrim)
  {
    Vector list = new Vector();
    if (s == null || s.length() == 0)
    {
      return list;
    }
    StringBuilder item = new StringBuilder();
    int len = s.length();
    for (int i = 0; i < len; i++)
    {
      char c = s.charAt(i);
      if (c == esc && i + 1 < len && (s.charAt(i + 1) == sep || s.charAt(i + 1) == esc))
      {
        item.append(s.charAt(i + 1));
        i++;
      }
      else if (c == sep)
      {
        addItem(list, item, isTrim);
        item.setLength(0);
      }
      else
      {
        item.append(c);
      }
    }
    addItem(list, item, isTrim);
    return list;
  }

  /* Adds one parsed item to the list, trimmed when asked. */
  private static void addItem(Vector list, StringBuilder item, boolean isTrim)
  {
    String value = item.toString();
    if (isTrim)
    {
      value = value.trim();
    }
    list.addElement(value);
  }

  /* Joins the items with sep, escaping sep and esc inside them with esc. */
  public static String createString(Vector list, char sep, char esc)
  {
    StringBuilder buf = new StringBuilder();
    if (list == null)
    {
      return "";
    }
    int size = list.size();
    for (int i = 0; i < size; i++)
    {
      if (i > 0)
      {
        buf.append(sep);
      }
      Object obj = list.elementAt(i);
      String item = (obj == null) ? "" : obj.toString();
      for (int j = 0; j < item.length(); j++)
      {
        char c = item.charAt(j);
        if (c == sep || c == esc)
        {
          buf.append(esc);
        }
        buf.append(c);
      }
    }
    return buf.toString();
  }
}
