/* Stand-in for Oracle Records Management: rights, audit, record process states, frozen items and external items. */
package intradoc.server;

import intradoc.common.LocaleUtils;
import intradoc.common.NumberUtils;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.shared.PluginFilters;
import intradoc.shared.SharedObjects;

import java.util.Date;

public class RecordsManagementHandler extends ServiceHandler
{
  /** Table of the record process states of content items. */
  protected static final String m_processStepsTable = "RecordsProcessingSteps";

  /**
   * Rights of the current action: one whose first parameter starts with admin needs the admin role.
   */
  public void hasRmaRights() throws ServiceException
  {
    if (m_currentAction.getNumParams() > 0 && m_currentAction.getParamAt(0).startsWith("admin"))
    {
      m_service.checkSubAdmin();
    }
  }

  /**
   * Write the service, the user, auditDetails, auditComments and the date to the audit table.
   */
  public void rmaAuditSuccess() throws DataException
  {
    DataBinder params = new DataBinder();
    params.putLocal("dService", m_binder.getLocal("IdcService"));
    params.putLocal("dUser", m_service.getUserData().m_name);
    params.putLocal("dAuditDetails", m_binder.getLocal("auditDetails"));
    params.putLocal("dAuditComments", m_binder.getLocal("auditComments"));
    params.putLocal("dAuditDate", LocaleUtils.formatODBC(new Date()));
    m_workspace.execute("IrecordsAudit", params);
  }

  /**
   * EDIT_RECORD_PROCESS_AND_VITAL_STATE: set dRmaProcessState and dVitalState of the content item dID.
   */
  public void editRecordProcessAndVitalState() throws DataException, ServiceException
  {
    setProcessSteps(m_processStepsTable, "dRmaProcessState", "dVitalState");
  }

  /**
   * EDIT_EXTERNAL_RECORD_PROCESS_AND_VITAL_STATE: the same for the item dID of the source dSource.
   */
  public void editExternalRecordProcessAndVitalState() throws DataException, ServiceException
  {
    setProcessSteps(getTableName(getRequired("dSource")) + "PS", "dRmaProcessState", "dVitalState");
  }

  /**
   * FREEZE_ITEM: mark the item dID (of dSource when given and not CS) as frozen.
   */
  public void freezeItem() throws DataException, ServiceException
  {
    String source = m_binder.getLocal("dSource");
    String table = m_processStepsTable;
    if (source != null && !source.equals("") && !source.equals("CS"))
    {
      table = getTableName(source) + "PS";
    }
    m_binder.putLocal("dIsFrozen", "1");
    setProcessSteps(table, "dIsFrozen");
  }

  /**
   * GET_EXTERNAL_ITEM_INFO: put the item dID of dSource in EXTERNAL_ITEM_INFO.
   */
  public void getExternalItemInfo() throws DataException, ServiceException
  {
    m_binder.addResultSet("EXTERNAL_ITEM_INFO", loadExternalItem());
  }

  /**
   * CREATE_EXTERNAL_ITEM: add an item to the tables of dSource, put its dID in local data
   * and run the createExternalItem filter.
   */
  public void createExternalItem() throws DataException, ServiceException
  {
    String table = getTableName(getRequired("dSource"));
    for (String name : new String[] { "dDocName", "dDocTitle", "dSecurityGroup" })
    {
      getRequired(name);
    }
    String maxID = ResultSetUtils.getValue(m_workspace.createResultSetSQL("SELECT MAX(dID) AS dID FROM " + table), "dID");
    m_binder.putLocal("dID", "" + (NumberUtils.parseInteger(maxID, 0) + 1));
    execute("INSERT INTO " + table + " (dID, dDocName, dDocTitle, dSecurityGroup) VALUES (?, ?, ?, ?)",
      "dID int\ndDocName varchar\ndDocTitle varchar\ndSecurityGroup varchar");
    execute("INSERT INTO " + table + "RM (dID) VALUES (?)", "dID int");
    execute("INSERT INTO " + table + "PS (dID) VALUES (?)", "dID int");
    PluginFilters.filter("createExternalItem", m_workspace, m_binder, m_service);
  }

  /**
   * DELETE_EXTERNAL_ITEM: put the item dID of dSource in EXTERNAL_ITEM_INFO, then delete its rows.
   */
  public void deleteExternalItem() throws DataException, ServiceException
  {
    m_binder.addResultSet("EXTERNAL_ITEM_INFO", loadExternalItem());
    String table = getTableName(m_binder.getLocal("dSource"));
    for (String suffix : new String[] { "", "RM", "PS" })
    {
      execute("DELETE FROM " + table + suffix + " WHERE dID = ?", "dID int");
    }
  }

  /**
   * Read the item dID of dSource with the source's QexternalDocInfo query; an unknown item fails.
   */
  protected DataResultSet loadExternalItem() throws DataException, ServiceException
  {
    String source = getRequired("dSource");
    getTableName(source);
    String docID = getRequired("dID");
    DataResultSet drset = new DataResultSet();
    drset.copy(m_workspace.createResultSet(source + "QexternalDocInfo", m_binder));
    if (drset.isEmpty())
    {
      throw new ServiceException("The item " + docID + " of the external source " + source + " does not exist.");
    }
    return drset;
  }

  /**
   * Set columns of the dID row of a process steps table from local data, adding the row when missing.
   */
  protected void setProcessSteps(String table, String... columns) throws DataException, ServiceException
  {
    getRequired("dID");
    String sets = "";
    String params = "";
    for (String column : columns)
    {
      sets += (sets.equals("") ? "" : ", ") + column + " = ?";
      params += column + (column.equals("dIsFrozen") ? " boolean\n" : " varchar\n");
    }
    if (execute("UPDATE " + table + " SET " + sets + " WHERE dID = ?", params + "dID int") == 0)
    {
      execute("INSERT INTO " + table + " (" + String.join(", ", columns) + ", dID) VALUES ("
        + "?, ".repeat(columns.length) + "?)", params + "dID int");
    }
  }

  /**
   * Run a statement on the tables of a source, binding its parameters from the binder.
   */
  protected long execute(String sql, String params) throws DataException
  {
    m_workspace.addQuery("RecordsManagementStatement", sql, params);
    return m_workspace.execute("RecordsManagementStatement", m_binder);
  }

  /**
   * The table of a source, from the shared table ExternalSource.
   */
  protected String getTableName(String source) throws DataException
  {
    DataResultSet sources = SharedObjects.getTable("ExternalSource");
    if (sources.findRow(ResultSetUtils.getIndexMustExist(sources, "sourceName"), source) == null)
    {
      throw new DataException("The external source " + source + " does not exist.");
    }
    return ResultSetUtils.getValue(sources, "tableName");
  }
}
