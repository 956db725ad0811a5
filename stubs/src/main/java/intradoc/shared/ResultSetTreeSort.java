/* Stand-in for Oracle Content Server: sorts the rows of a result set in place. */
package intradoc.shared;

import intradoc.common.NumberUtils;
import intradoc.data.DataResultSet;

import java.util.Comparator;
import java.util.Vector;

public class ResultSetTreeSort
{
  /** Sort type of the field: 3 = integer, else text. */
  public int m_fieldSortType = 6;

  /** Ascending order? */
  public boolean m_isAscending = true;

  /** Set to sort. */
  protected DataResultSet m_drset;

  /** Index of the field to sort by. */
  protected int m_index;

  /**
   * Prepare a sort of the set by the field at index.
   */
  public ResultSetTreeSort(DataResultSet drset, int index, boolean isTree)
  {
    m_drset = drset;
    m_index = index;
  }

  /**
   * Sort the rows in place (stable) and stand on the first row.
   */
  public void sort()
  {
    Comparator<Vector> cmp = null;
    if (m_fieldSortType == 3)
    {
      cmp = Comparator.comparingLong(row -> NumberUtils.parseInteger((String)row.elementAt(m_index), 0));
    }
    else
    {
      cmp = Comparator.comparing(row -> (String)row.elementAt(m_index));
    }
    if (!m_isAscending)
    {
      cmp = cmp.reversed();
    }
    m_drset.getRows().sort(cmp);
    m_drset.first();
  }
}
