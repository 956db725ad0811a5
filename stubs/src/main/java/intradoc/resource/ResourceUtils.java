/* Stand-in for Oracle Content Server: reads and writes data binders as HDA files. */
package intradoc.resource;

import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class ResourceUtils
{
  /* The first line of every HDA file. */
  public static final String HDA_HEADER = "<?hda version=\"stand-in\" encoding=utf-8?>";

  /* Writes the binder to dir/file, or reads dir/file into it (a missing file fails only when isMustExist). */
  public static void serializeDataBinder(String dir, String file, DataBinder binder, boolean isWrite,
    boolean isMustExist) throws ServiceException
  {
    File dirFile = new File(dir);
    File target = new File(dirFile, file);
    try
    {
      if (isWrite)
      {
        if (!dirFile.isDirectory() && !dirFile.mkdirs())
        {
          throw new ServiceException("Unable to create directory " + dir + ".");
        }
        try (Writer w = new OutputStreamWriter(new FileOutputStream(target), StandardCharsets.UTF_8))
        {
          writeDataBinder(binder, w);
        }
      }
      else
      {
        if (!target.isFile())
        {
          if (isMustExist)
          {
            throw new ServiceException("The file " + target.getPath() + " does not exist.");
          }
          return;
        }
        try (Reader r = new InputStreamReader(new FileInputStream(target), StandardCharsets.UTF_8))
        {
          readDataBinder(r, binder);
        }
      }
    }
    catch (IOException e)
    {
      throw new ServiceException("Unable to " + (isWrite ? "write" : "read") + " " + target.getPath()
        + ": " + e.getMessage(), e);
    }
  }

  /* Writes the binder as HDA: LocalData sorted by key, then each result set. */
  public static void writeDataBinder(DataBinder binder, Writer w) throws IOException
  {
    w.write(HDA_HEADER + "\n");
    w.write("@Properties LocalData\n");
    TreeMap<String, String> sorted = new TreeMap<String, String>();
    for (Map.Entry<Object, Object> entry : binder.m_localData.entrySet())
    {
      sorted.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
    }
    for (Map.Entry<String, String> entry : sorted.entrySet())
    {
      w.write(encode(entry.getKey()) + "=" + encode(entry.getValue()) + "\n");
    }
    w.write("@end\n");
    for (Map.Entry<String, ResultSet> entry : binder.getResultSets().entrySet())
    {
      writeResultSet(entry.getKey(), entry.getValue(), w);
    }
    w.flush();
  }

  /* Writes one @ResultSet block: field count, field names, then the values row by row. */
  protected static void writeResultSet(String name, ResultSet rs, Writer w) throws IOException
  {
    int numFields = rs.getNumFields();
    w.write("@ResultSet " + name + "\n");
    w.write(numFields + "\n");
    for (int i = 0; i < numFields; i++)
    {
      w.write(encode(rs.getFieldName(i)) + "\n");
    }
    Vector rows = ((DataResultSet)rs).getRows();
    for (int r = 0; r < rows.size(); r++)
    {
      Vector row = (Vector)rows.elementAt(r);
      for (int i = 0; i < numFields; i++)
      {
        w.write(encode((String)row.elementAt(i)) + "\n");
      }
    }
    w.write("@end\n");
  }

  /* Reads HDA text and merges its LocalData and result sets into the binder. */
  public static void readDataBinder(Reader r, DataBinder binder) throws IOException
  {
    BufferedReader reader = new BufferedReader(r);
    String line;
    while ((line = reader.readLine()) != null)
    {
      String trimmed = line.trim();
      if (trimmed.length() == 0 || trimmed.startsWith("#") || trimmed.startsWith("<?hda"))
      {
        continue;
      }
      if (trimmed.startsWith("@Properties"))
      {
        readProperties(reader, binder);
      }
      else if (trimmed.startsWith("@ResultSet"))
      {
        String name = trimmed.substring("@ResultSet".length()).trim();
        readResultSet(reader, name, binder);
      }
      else
      {
        throw new IOException("Unexpected line outside of an HDA block: " + line);
      }
    }
  }

  /* Reads the key=value lines of a @Properties block into the binder's local data. */
  protected static void readProperties(BufferedReader reader, DataBinder binder) throws IOException
  {
    String line;
    while ((line = reader.readLine()) != null && !line.trim().equals("@end"))
    {
      int index = line.indexOf('=');
      if (index > 0 && !line.startsWith("#"))
      {
        binder.putLocal(decode(line.substring(0, index)), decode(line.substring(index + 1)));
      }
    }
  }

  /* Reads the body of a @ResultSet block (field count, names, values) into the binder. */
  protected static void readResultSet(BufferedReader reader, String name, DataBinder binder)
    throws IOException
  {
    String line = reader.readLine();
    int numFields;
    try
    {
      numFields = Integer.parseInt((line == null) ? "" : line.trim());
    }
    catch (NumberFormatException e)
    {
      throw new IOException("Result set " + name + ": expected a field count, found '" + line + "'.");
    }
    String[] fields = new String[numFields];
    for (int i = 0; i < numFields; i++)
    {
      line = reader.readLine();
      if (line == null || line.trim().equals("@end"))
      {
        throw new IOException("Result set " + name + ": " + numFields + " field names expected, "
          + i + " found.");
      }
      fields[i] = decode(line.trim());
    }
    DataResultSet drset = new DataResultSet(fields);
    Vector row = null;
    while ((line = reader.readLine()) != null && !line.trim().equals("@end"))
    {
      if (row == null)
      {
        row = new Vector(numFields);
      }
      row.addElement(decode(line));
      if (row.size() >= numFields)
      {
        drset.addRow(row);
        row = null;
      }
    }
    if (row != null)
    {
      drset.addRow(row);
    }
    drset.first();
    binder.addResultSet(name, drset);
  }

  /* Escapes a value for one HDA line: \ as \\, newline as \n, CR as \r. */
  protected static String encode(String value)
  {
    StringBuilder buf = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      if (c == '\\')
      {
        buf.append("\\\\");
      }
      else if (c == '\n')
      {
        buf.append("\\n");
      }
      else if (c == '\r')
      {
        buf.append("\\r");
      }
      else
      {
        buf.append(c);
      }
    }
    return buf.toString();
  }

  /* Reverses encode. */
  protected static String decode(String line)
  {
    if (line.indexOf('\\') < 0)
    {
      return line;
    }
    StringBuilder buf = new StringBuilder(line.length());
    for (int i = 0; i < line.length(); i++)
    {
      char c = line.charAt(i);
      if (c == '\\' && i + 1 < line.length())
      {
        char next = line.charAt(++i);
        if (next == 'n')
        {
          buf.append('\n');
        }
        else if (next == 'r')
        {
          buf.append('\r');
        }
        else
        {
          buf.append(next);
        }
      }
      else
      {
        buf.append(c);
      }
    }
    return buf.toString();
  }
}
