/* Stand-in for Oracle Content Server: an in-memory result set of string rows. */
package intradoc.data;

import java.util.Properties;
import java.util.Vector;

public class DataResultSet implements ResultSet
{
  /* The fields, each with its m_index set to its position. */
  protected Vector<FieldInfo> m_fieldList = new Vector<FieldInfo>();

  /* The rows, each a Vector of Strings with one value per field. */
  protected Vector m_rows = new Vector();

  /* The index of the current row. */
  protected int m_currentRow = 0;

  /* Creates an empty set with no fields. */
  public DataResultSet()
  {
    this(new String[0]);
  }

  /* Creates an empty set with these string fields. */
  public DataResultSet(String[] fields)
  {
    for (int i = 0; i < fields.length; i++)
    {
      FieldInfo fi = new FieldInfo();
      fi.m_name = fields[i];
      addField(fi);
    }
  }

  /* Adds a copy of fi as the last field, even when the name is already present. */
  protected void addField(FieldInfo fi)
  {
    FieldInfo copy = new FieldInfo();
    fillInfo(fi, copy);
    copy.m_index = m_fieldList.size();
    m_fieldList.addElement(copy);
  }

  /* Copies the description of one FieldInfo into another. */
  protected static void fillInfo(FieldInfo from, FieldInfo to)
  {
    to.m_name = from.m_name;
    to.m_type = from.m_type;
    to.m_maxLen = from.m_maxLen;
    to.m_isFixedLen = from.m_isFixedLen;
    to.m_index = from.m_index;
  }

  /* Replaces this set's fields and rows by those of rs and stands on the first row. */
  public void copy(ResultSet rs)
  {
    copyFieldInfo(rs);
    if (rs == null)
    {
      return;
    }
    Vector sourceRows = ((DataResultSet)rs).m_rows;
    for (int r = 0; r < sourceRows.size(); r++)
    {
      m_rows.addElement(new Vector((Vector)sourceRows.elementAt(r)));
    }
  }

  /* Replaces this set's fields by those of rs and removes all rows. */
  public void copyFieldInfo(ResultSet rs)
  {
    m_fieldList = new Vector<FieldInfo>();
    m_rows = new Vector();
    m_currentRow = 0;
    if (rs != null)
    {
      copyFields(rs);
    }
  }

  /* Appends copies of all fields of rs. */
  protected void copyFields(ResultSet rs)
  {
    int numFields = rs.getNumFields();
    for (int i = 0; i < numFields; i++)
    {
      FieldInfo fi = new FieldInfo();
      rs.getIndexFieldInfo(i, fi);
      addField(fi);
    }
  }

  /* Fills fi for the first field of that name; false when there is none. */
  public boolean getFieldInfo(String name, FieldInfo fi)
  {
    int index = findField(name);
    if (index < 0)
    {
      return false;
    }
    fillInfo(m_fieldList.elementAt(index), fi);
    return true;
  }

  /* Returns the index of the first field of that name, or -1. */
  protected int findField(String name)
  {
    int numFields = m_fieldList.size();
    for (int i = 0; i < numFields; i++)
    {
      if (m_fieldList.elementAt(i).m_name.equals(name))
      {
        return i;
      }
    }
    return -1;
  }

  /* Fills fi for field i. */
  public void getIndexFieldInfo(int i, FieldInfo fi)
  {
    fillInfo(m_fieldList.elementAt(i), fi);
  }

  /* Adds the given FieldInfos whose names are missing; existing rows get "" for them. */
  public void appendFields(Vector fieldInfos)
  {
    int oldCount = m_fieldList.size();
    for (int i = 0; i < fieldInfos.size(); i++)
    {
      FieldInfo fi = (FieldInfo)fieldInfos.elementAt(i);
      if (findField(fi.m_name) < 0)
      {
        addField(fi);
      }
    }
    int newCount = m_fieldList.size();
    for (int r = 0; r < m_rows.size(); r++)
    {
      Vector row = (Vector)m_rows.elementAt(r);
      for (int i = oldCount; i < newCount; i++)
      {
        row.addElement("");
      }
    }
  }

  /* Appends the fields of other that this set lacks. */
  public void mergeFields(DataResultSet other)
  {
    appendFields(other.m_fieldList);
  }

  /* Sets the value of field index in the current row. */
  public void setCurrentValue(int index, String value) throws DataException
  {
    if (!isRowPresent())
    {
      throw new DataException("Unable to set a value: no current row in the result set.");
    }
    if (index < 0 || index >= m_fieldList.size())
    {
      throw new DataException("Unable to set a value: field index " + index + " is out of range.");
    }
    Vector row = (Vector)m_rows.elementAt(m_currentRow);
    row.setElementAt((value == null) ? "" : value, index);
  }

  /* Returns the number of rows. */
  public int getNumRows()
  {
    return m_rows.size();
  }

  /* Returns the index of the current row. */
  public int getCurrentRow()
  {
    return m_currentRow;
  }

  /* Makes row the current row. */
  public void setCurrentRow(int row)
  {
    m_currentRow = row;
  }

  /* Returns a copy of the current row's values, or null when no row is current. */
  public Vector getCurrentRowValues()
  {
    if (!isRowPresent())
    {
      return null;
    }
    return new Vector((Vector)m_rows.elementAt(m_currentRow));
  }

  /* Returns the current row as a new field-to-value map (empty when no row is current). */
  public Properties getCurrentRowProps()
  {
    Properties props = new Properties();
    if (!isRowPresent())
    {
      return props;
    }
    Vector row = (Vector)m_rows.elementAt(m_currentRow);
    for (int i = m_fieldList.size() - 1; i >= 0; i--)
    {
      props.put(m_fieldList.elementAt(i).m_name, valueAt(row, i));
    }
    return props;
  }

  /* Appends a row (padded with "" to the field count); an empty set then stands on it. */
  public void addRow(Vector row)
  {
    boolean wasEmpty = m_rows.isEmpty();
    for (int i = 0; i < row.size(); i++)
    {
      if (row.elementAt(i) == null)
      {
        row.setElementAt("", i);
      }
    }
    while (row.size() < m_fieldList.size())
    {
      row.addElement("");
    }
    m_rows.addElement(row);
    if (wasEmpty)
    {
      m_currentRow = 0;
    }
  }

  /* Returns a new row holding "" for every field. */
  public Vector createEmptyRow()
  {
    int numFields = m_fieldList.size();
    Vector row = new Vector(numFields);
    for (int i = 0; i < numFields; i++)
    {
      row.addElement("");
    }
    return row;
  }

  /* Moves to the first row whose value at index equals value and returns it, else null. */
  public Vector findRow(int index, String value)
  {
    for (int r = 0; r < m_rows.size(); r++)
    {
      Vector row = (Vector)m_rows.elementAt(r);
      if (index >= 0 && index < row.size() && valueAt(row, index).equals(value))
      {
        m_currentRow = r;
        return row;
      }
    }
    return null;
  }

  /* Removes the current row; the current index stays the same. */
  public void deleteCurrentRow()
  {
    if (isRowPresent())
    {
      m_rows.removeElementAt(m_currentRow);
    }
  }

  /* Returns the live list of rows. */
  public Vector getRows()
  {
    return m_rows;
  }

  /* Whether the set has no rows. */
  public boolean isEmpty()
  {
    return m_rows.isEmpty();
  }

  /* Whether the current row exists. */
  public boolean isRowPresent()
  {
    return m_currentRow >= 0 && m_currentRow < m_rows.size();
  }

  /* Moves to the first row. */
  public boolean first()
  {
    m_currentRow = 0;
    return isRowPresent();
  }

  /* Moves to the next row (at most just past the last one). */
  public boolean next()
  {
    if (m_currentRow < m_rows.size())
    {
      m_currentRow++;
    }
    return isRowPresent();
  }

  /* Returns the number of fields. */
  public int getNumFields()
  {
    return m_fieldList.size();
  }

  /* Returns the name of field i. */
  public String getFieldName(int i)
  {
    return m_fieldList.elementAt(i).m_name;
  }

  /* Returns the value of field i in the current row, or null when no row is current. */
  public String getStringValue(int i)
  {
    if (!isRowPresent())
    {
      return null;
    }
    return valueAt((Vector)m_rows.elementAt(m_currentRow), i);
  }

  /* Returns value i of a row as a String ("" for a missing or null value). */
  protected static String valueAt(Vector row, int i)
  {
    Object value = (i < row.size()) ? row.elementAt(i) : null;
    return (value == null) ? "" : value.toString();
  }
}
