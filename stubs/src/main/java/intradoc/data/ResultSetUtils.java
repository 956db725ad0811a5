/* Stand-in for Oracle Content Server: field lookups on result sets. */
package intradoc.data;

public class ResultSetUtils
{
  /* Returns the named field's value in the current row; null when the field or the row is missing. */
  public static String getValue(ResultSet rs, String name)
  {
    if (rs == null || !rs.isRowPresent())
    {
      return null;
    }
    FieldInfo fi = new FieldInfo();
    if (!rs.getFieldInfo(name, fi))
    {
      return null;
    }
    return rs.getStringValue(fi.m_index);
  }

  /* Returns the index of the named field, failing when it does not exist. */
  public static int getIndexMustExist(ResultSet rs, String name) throws DataException
  {
    FieldInfo fi = new FieldInfo();
    if (rs == null || !rs.getFieldInfo(name, fi))
    {
      throw new DataException("The field '" + name + "' does not exist in the result set.");
    }
    return fi.m_index;
  }

  /* Returns FieldInfos for the names; a missing one fails when isMustExist, else has m_index -1. */
  public static FieldInfo[] createInfoList(ResultSet rs, String[] names, boolean isMustExist)
    throws DataException
  {
    FieldInfo[] infos = new FieldInfo[names.length];
    for (int i = 0; i < names.length; i++)
    {
      FieldInfo fi = new FieldInfo();
      if (!rs.getFieldInfo(names[i], fi))
      {
        if (isMustExist)
        {
          throw new DataException("The field '" + names[i] + "' does not exist in the result set.");
        }
        fi.m_name = names[i];
        fi.m_index = -1;
      }
      infos[i] = fi;
    }
    return infos;
  }
}
