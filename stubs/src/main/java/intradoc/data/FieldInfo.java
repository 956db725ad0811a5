/* Stand-in for Oracle Content Server: the description of a result set field or table column. */
package intradoc.data;

public class FieldInfo
{
  /* The field name. */
  public String m_name;

  /* The type: 1 boolean, 3 int, 5 date, 6 string. */
  public int m_type = 6;

  /* The maximum length (column size). */
  public int m_maxLen;

  /* Whether the length is fixed. */
  public boolean m_isFixedLen;

  /* The field's index in its result set, -1 when unknown. */
  public int m_index = -1;
}
