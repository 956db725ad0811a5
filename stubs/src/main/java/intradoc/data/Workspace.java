/* Stand-in for Oracle Content Server: the database workspace (JDBC on an embedded H2 database). */
package intradoc.data;

import intradoc.common.LocaleResources;
import intradoc.common.StringUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class Workspace
{
  /* The database connection. */
  protected Connection m_connection;

  /* The named queries. */
  protected Map<String, QueryDef> m_queries = new HashMap<String, QueryDef>();

  /* A named query: its SQL and its parameters in order. */
  protected static class QueryDef
  {
    /* The SQL text with one ? per parameter. */
    public String m_sql;

    /* The parameter names. */
    public List<String> m_names = new ArrayList<String>();

    /* The parameter types (varchar, int, boolean, date), parallel to m_names. */
    public List<String> m_types = new ArrayList<String>();
  }

  /* Opens the database connection, with auto-commit on. */
  public Workspace(String jdbcUrl) throws DataException
  {
    try
    {
      m_connection = DriverManager.getConnection(jdbcUrl);
      m_connection.setAutoCommit(true);
    }
    catch (SQLException e)
    {
      throw sqlError("Unable to open the database " + jdbcUrl, e);
    }
  }

  /* Registers a named query; parameters holds one "name type" a line. */
  public synchronized void addQuery(String name, String queryStr, String parameters)
  {
    QueryDef def = new QueryDef();
    def.m_sql = queryStr;
    if (parameters != null)
    {
      String[] lines = parameters.split("[\\r\\n]+");
      for (int i = 0; i < lines.length; i++)
      {
        String line = lines[i].trim();
        if (line.length() == 0)
        {
          continue;
        }
        String[] parts = line.split("\\s+");
        def.m_names.add(parts[0]);
        def.m_types.add((parts.length > 1) ? parts[1].toLowerCase() : "varchar");
      }
    }
    m_queries.put(name, def);
  }

  /* Runs a named select query and returns its rows. */
  public synchronized ResultSet createResultSet(String queryName, Parameters params) throws DataException
  {
    QueryDef def = getQuery(queryName);
    try (PreparedStatement ps = prepare(def, params))
    {
      try (java.sql.ResultSet rs = ps.executeQuery())
      {
        return materialize(rs);
      }
    }
    catch (SQLException e)
    {
      throw sqlError("Query " + queryName + " failed", e);
    }
  }

  /* Runs a named update query and returns the number of rows it changed. */
  public synchronized long execute(String queryName, Parameters params) throws DataException
  {
    QueryDef def = getQuery(queryName);
    try (PreparedStatement ps = prepare(def, params))
    {
      return ps.executeUpdate();
    }
    catch (SQLException e)
    {
      throw sqlError("Query " + queryName + " failed", e);
    }
  }

  /* Runs a raw select statement and returns its rows. */
  public synchronized ResultSet createResultSetSQL(String sql) throws DataException
  {
    try (Statement st = m_connection.createStatement())
    {
      try (java.sql.ResultSet rs = st.executeQuery(sql))
      {
        return materialize(rs);
      }
    }
    catch (SQLException e)
    {
      throw sqlError("SQL failed (" + sql + ")", e);
    }
  }

  /* Runs a raw update statement and returns the number of rows it changed. */
  public synchronized long executeSQL(String sql) throws DataException
  {
    try (Statement st = m_connection.createStatement())
    {
      return st.executeUpdate(sql);
    }
    catch (SQLException e)
    {
      throw sqlError("SQL failed (" + sql + ")", e);
    }
  }

  /* Returns the named query, failing when it is not registered. */
  protected QueryDef getQuery(String queryName) throws DataException
  {
    QueryDef def = m_queries.get(queryName);
    if (def == null)
    {
      throw new DataException("The query " + queryName + " is not defined.");
    }
    return def;
  }

  /* Prepares a named query and binds its parameters from params. */
  protected PreparedStatement prepare(QueryDef def, Parameters params) throws DataException, SQLException
  {
    PreparedStatement ps = m_connection.prepareStatement(def.m_sql);
    try
    {
      for (int i = 0; i < def.m_names.size(); i++)
      {
        String name = def.m_names.get(i);
        String value = (params == null) ? null : params.get(name);
        bindValue(ps, i + 1, name, def.m_types.get(i), value);
      }
    }
    catch (DataException | SQLException | RuntimeException e)
    {
      ps.close();
      throw e;
    }
    return ps;
  }

  /* Binds one parameter by its type; a missing or empty value binds NULL (empty varchar binds ''). */
  protected void bindValue(PreparedStatement ps, int pos, String name, String type, String value)
    throws DataException, SQLException
  {
    boolean isMissing = (value == null || value.length() == 0);
    if (type.equals("int"))
    {
      if (isMissing)
      {
        ps.setNull(pos, Types.BIGINT);
        return;
      }
      try
      {
        ps.setLong(pos, Long.parseLong(value.trim()));
      }
      catch (NumberFormatException e)
      {
        throw new DataException("The parameter " + name + " is not an integer: '" + value + "'.", e);
      }
    }
    else if (type.equals("boolean"))
    {
      if (isMissing)
      {
        ps.setNull(pos, Types.SMALLINT);
        return;
      }
      ps.setInt(pos, StringUtils.convertToBool(value, false) ? 1 : 0);
    }
    else if (type.equals("date"))
    {
      if (isMissing)
      {
        ps.setNull(pos, Types.TIMESTAMP);
        return;
      }
      try
      {
        ps.setTimestamp(pos, new Timestamp(LocaleResources.m_odbcFormat.parse(value).getTime()));
      }
      catch (ParseException e)
      {
        throw new DataException("The parameter " + name + " is not a date: '" + value + "'.", e);
      }
    }
    else if (value == null)
    {
      ps.setNull(pos, Types.VARCHAR);
    }
    else
    {
      ps.setString(pos, value);
    }
  }

  /* Reads all rows of a JDBC result into a DataResultSet standing on its first row. */
  protected DataResultSet materialize(java.sql.ResultSet rs) throws SQLException
  {
    DataResultSet drset = new DataResultSet();
    ResultSetMetaData md = rs.getMetaData();
    int numColumns = md.getColumnCount();
    int[] sqlTypes = new int[numColumns];
    for (int i = 0; i < numColumns; i++)
    {
      sqlTypes[i] = md.getColumnType(i + 1);
      FieldInfo fi = new FieldInfo();
      fi.m_name = md.getColumnLabel(i + 1);
      fi.m_type = toFieldType(sqlTypes[i]);
      fi.m_maxLen = md.getPrecision(i + 1);
      drset.addField(fi);
    }
    while (rs.next())
    {
      Vector row = new Vector(numColumns);
      for (int i = 0; i < numColumns; i++)
      {
        row.addElement(readValue(rs, i + 1, sqlTypes[i]));
      }
      drset.m_rows.addElement(row);
    }
    return drset;
  }

  /* Maps a JDBC type to a FieldInfo type (1 boolean, 3 int, 5 date, 6 string). */
  protected static int toFieldType(int sqlType)
  {
    switch (sqlType)
    {
      case Types.SMALLINT:
        return 1;
      case Types.INTEGER:
      case Types.BIGINT:
        return 3;
      case Types.TIMESTAMP:
        return 5;
      default:
        return 6;
    }
  }

  /* Reads one column value as a String: NULL is "", dates in ODBC form. */
  protected static String readValue(java.sql.ResultSet rs, int col, int sqlType) throws SQLException
  {
    if (toFieldType(sqlType) == 5)
    {
      Timestamp ts = rs.getTimestamp(col);
      return (ts == null) ? "" : LocaleResources.m_odbcFormat.format(ts, null);
    }
    String text = rs.getString(col);
    return (text == null) ? "" : text;
  }

  /* Creates a table with these columns and primary key. */
  public synchronized void createTable(String table, FieldInfo[] fields, String[] primaryKey)
    throws DataException
  {
    StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table).append(" (");
    for (int i = 0; i < fields.length; i++)
    {
      if (i > 0)
      {
        sql.append(", ");
      }
      sql.append(fields[i].m_name).append(' ').append(toSqlType(fields[i]));
    }
    if (primaryKey != null && primaryKey.length > 0)
    {
      sql.append(", PRIMARY KEY (").append(String.join(", ", primaryKey)).append(')');
    }
    sql.append(')');
    executeSQL(sql.toString());
  }

  /* Adds missing columns, changes the type of existing ones and drops the listed ones. */
  public synchronized void alterTable(String table, FieldInfo[] addOrAlter, String[] dropColumns,
    String[] primaryKey) throws DataException
  {
    FieldInfo[] existing = getColumnList(table);
    if (addOrAlter != null)
    {
      for (int i = 0; i < addOrAlter.length; i++)
      {
        FieldInfo fi = addOrAlter[i];
        String sql = null;
        if (findColumn(existing, fi.m_name) != null)
        {
          sql = "ALTER TABLE " + table + " ALTER COLUMN " + fi.m_name + " SET DATA TYPE " + toSqlType(fi);
        }
        else
        {
          sql = "ALTER TABLE " + table + " ADD COLUMN " + fi.m_name + " " + toSqlType(fi);
        }
        executeSQL(sql);
      }
    }
    if (dropColumns != null)
    {
      for (int i = 0; i < dropColumns.length; i++)
      {
        if (findColumn(existing, dropColumns[i]) != null)
        {
          executeSQL("ALTER TABLE " + table + " DROP COLUMN " + dropColumns[i]);
        }
      }
    }
  }

  /* Returns the column of that name (ignoring case), or null. */
  protected static FieldInfo findColumn(FieldInfo[] columns, String name)
  {
    for (int i = 0; i < columns.length; i++)
    {
      if (columns[i].m_name.equalsIgnoreCase(name))
      {
        return columns[i];
      }
    }
    return null;
  }

  /* Returns the table's columns with their names as stored and their types mapped back. */
  public synchronized FieldInfo[] getColumnList(String table) throws DataException
  {
    ResultSet rset = createResultSetSQL("SELECT * FROM " + table + " WHERE 1 = 0");
    FieldInfo[] columns = new FieldInfo[rset.getNumFields()];
    for (int i = 0; i < columns.length; i++)
    {
      columns[i] = new FieldInfo();
      rset.getIndexFieldInfo(i, columns[i]);
    }
    return columns;
  }

  /* Maps a FieldInfo type to its SQL column type. */
  protected static String toSqlType(FieldInfo fi)
  {
    switch (fi.m_type)
    {
      case 1:
        return "SMALLINT";
      case 3:
        return "INTEGER";
      case 5:
        return "TIMESTAMP";
      default:
        return "VARCHAR(" + Math.max(1, fi.m_maxLen) + ")";
    }
  }

  /* Starts a transaction. */
  public synchronized void beginTran() throws DataException
  {
    try
    {
      m_connection.setAutoCommit(false);
    }
    catch (SQLException e)
    {
      throw sqlError("Unable to begin a transaction", e);
    }
  }

  /* Commits the transaction. */
  public synchronized void commitTran() throws DataException
  {
    try
    {
      m_connection.commit();
      m_connection.setAutoCommit(true);
    }
    catch (SQLException e)
    {
      throw sqlError("Unable to commit the transaction", e);
    }
  }

  /* Rolls the transaction back. */
  public synchronized void rollbackTran() throws DataException
  {
    try
    {
      m_connection.rollback();
      m_connection.setAutoCommit(true);
    }
    catch (SQLException e)
    {
      throw sqlError("Unable to roll back the transaction", e);
    }
  }

  /* Closes the database connection. */
  public synchronized void close()
  {
    try
    {
      m_connection.close();
    }
    catch (SQLException e)
    {
      System.err.println("Unable to close the database connection: " + e.getMessage());
    }
  }

  /* Turns a JDBC error into a DataException that carries the SQL error text. */
  protected static DataException sqlError(String msg, SQLException e)
  {
    return new DataException(msg + ": " + e.getMessage(), e);
  }
}
