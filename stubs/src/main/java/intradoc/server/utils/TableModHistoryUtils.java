/* Stand-in for Oracle Content Server: records deleted rows of a table in DeletedRows for archive replication. */
package intradoc.server.utils;

import intradoc.common.LocaleUtils;
import intradoc.common.StringUtils;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.PropParameters;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;

import java.util.Date;
import java.util.Properties;
import java.util.Vector;

public class TableModHistoryUtils
{
  /**
   * Write one DeletedRows row per row of the set, keyed by the values of the primary
   * key columns (comma separated).
   */
  public static void insertEntry(Workspace ws, String tableName, DataResultSet drset,
    String pkColumns, boolean isDelete, boolean isUpdate) throws DataException
  {
    Vector columns = StringUtils.parseArrayEx(pkColumns, ',', '^', true);
    for (drset.first(); drset.isRowPresent(); drset.next())
    {
      Vector keys = new Vector();
      for (Object column : columns)
      {
        keys.addElement(ResultSetUtils.getValue(drset, (String)column));
      }
      Properties props = new Properties();
      props.put("dTableName", tableName);
      props.put("dPKColumns", pkColumns);
      props.put("dPrimaryKeys", StringUtils.createString(keys, ',', '^'));
      props.put("dDeleteDate", LocaleUtils.formatODBC(new Date()));
      ws.execute("IdeletedRow", new PropParameters(props));
    }
  }
}
