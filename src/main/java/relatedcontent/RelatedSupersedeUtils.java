package relatedcontent;

import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.server.Service;
import intradoc.server.SubjectManager;

import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/**
 * This class contains utility methods for processing supersede dates.
 *
 */
public class RelatedSupersedeUtils
{
  /**
   * Add supersede dates for all related content.
   *
   * @param ws workspace
   * @param linkKey link key
   * @param userName user name (needed for auditing)
   * @throws DataException
   */
  public static void addSupersedeDates(Workspace ws, String linkKey,
    String userName) throws DataException
  {
    DataResultSet drset = RelatedContentUtils.getContentByKey(ws, linkKey, true);
    int numRelated = drset.getNumRows();
    if (numRelated < 2)
    {
      return;
    }

    // set "to/super" date
    drset.setCurrentRow(1);
    Vector fieldList = new Vector();
    fieldList.addElement("xRecordSupersededDate");
    fieldList.addElement("xRecordObsoleteDate");
    // With false, dates are written only into fields that are still NULL, so a repeated call keeps
    // the first date set.
    setSupersedeDates(ws, drset, fieldList, userName, false);

    // set "super/super" date
    if (numRelated > 2)
    {
      // Only the row at index 2 gets the super/super date. Rows after it are not touched.
      drset.setCurrentRow(2);
      fieldList = new Vector();
      fieldList.addElement("xSuperSupersededDate");
      setSupersedeDates(ws, drset, fieldList, userName, false);
    }
  }

  /**
   * Clear supersede dates for all related content.
   *
   * @param ws workspace
   * @param linkKey link key
   * @param deleteSource source of item to be deleted
   * @param deleteDocID docID of item to be deleted
   * @param userName user name (needed for auditing)
   * @throws DataException
   */
  public static void clearSupersedeDates(Workspace ws, String linkKey,
    String deleteSource, String deleteDocID, String userName)
    throws DataException
  {
    // all 'to/super/super' date fields
    Vector allFieldList = new Vector();
    allFieldList.addElement("xRecordSupersededDate");
    allFieldList.addElement("xRecordObsoleteDate");
    allFieldList.addElement("xSuperSupersededDate");

    // for each row
    DataResultSet drset = RelatedContentUtils.getContentByKey(ws, linkKey, true);
    // A row matches only when both dSource and dID match. It is removed from the in-memory set
    // after its dates are cleared, so the counts below see only the remaining rows.
    for (drset.first(); drset.isRowPresent(); drset.next())
    {
      // get row data
      String curSource = ResultSetUtils.getValue(drset, "dSource");
      String curDocID = ResultSetUtils.getValue(drset, "dID");

      // if item to delete
      if (deleteSource.equals(curSource) && deleteDocID.equals(curDocID))
      {
        // clear all supersede dates
        setSupersedeDates(ws, drset, allFieldList, userName, true);

        // delete the row
        drset.deleteCurrentRow();
        continue;
      }
    }
    // This is counted after removal, so rows 0 and 1 below are whichever items moved up into those
    // positions.
    int numRelated = drset.getNumRows();

    // if "to" remains, clear all supersede dates
    if (numRelated > 0)
    {
      drset.setCurrentRow(0);
      // The first remaining item has all three date fields cleared, while the second has only its
      // super/super date cleared.
      setSupersedeDates(ws, drset, allFieldList, userName, true);
    }

    // if "through" remains, clear "super/super" date
    if (numRelated > 1)
    {
      drset.setCurrentRow(1);
      Vector fieldList = new Vector();
      fieldList.addElement("xSuperSupersededDate");
      setSupersedeDates(ws, drset, fieldList, userName, true);
    }
  }

  /**
   * Add or remove supersede date of supplied fields of current row.
   *
   * @param ws workspace
   * @param drset result set (in/out)
   * @param fieldList field names list
   * @param userName user name (needed for auditing)
   * @param isClearDates true if dates should be cleared
   * @throws DataException
   */
  public static void setSupersedeDates(Workspace ws, DataResultSet drset,
    Vector fieldList, String userName, boolean isClearDates)
    throws DataException
  {
    // Get source, docID, tableName
    String source = ResultSetUtils.getValue(drset, "dSource");
    String docID = ResultSetUtils.getValue(drset, "dID");

    String tableName = null;
    // The source is normalized before any "CS" comparison, so the table choice, the audit and the
    // revision refresh all use the same value. For an external table name "Ext", the table becomes
    // "ExtRM".
    source = RelatedExternalUtils.normalizeSource(source);
    if (source.equals("CS"))
    {
      tableName = "DocMeta";
    }
    else
    {
      tableName = RelatedExternalUtils.getTableName(source);
      tableName = tableName + "RM";
    }

    // parse document ID
    long docIDValue = 0;
    boolean isNumericDocID = false;
    // A null or non-numeric dID leaves isNumericDocID false, so every field is skipped and no SQL
    // runs. For CS the audit call still runs, but with an empty field list, and revision states
    // are not refreshed.
    if (docID != null)
    {
      try
      {
        // Whitespace is trimmed so padding does not make the ID non-numeric. The parsed long, not
        // the raw string, is placed in the WHERE clause.
        docIDValue = Long.parseLong(docID.trim());
        isNumericDocID = true;
      }
      catch(NumberFormatException e)
      {
        isNumericDocID = false;
      }
    }

    // For each field
    Vector updatedFieldList = new Vector();
    Properties oldValueMap = new Properties();
    Date date = new Date();
    // The date is formatted once, so every field in this call and the audit's new value share the
    // same timestamp.
    String dateStr = LocaleUtils.formatODBC(date);
    int numFields = fieldList.size();
    for (int i = 0; i < numFields; ++i)
    {
      // skip fields that cannot be updated
      if (!isNumericDocID)
      {
        continue;
      }

      // get field name
      String fieldName = (String)fieldList.elementAt(i);

      // add or clear date
      String sql = null;
      // Both statements carry a NULL or NOT NULL guard, so a field already in the target state
      // affects zero rows and is then neither counted as updated nor audited.
      if (isClearDates)
      {
        // clear date
        sql = new StringBuilder("UPDATE ").append(tableName)
          .append(" SET ").append(fieldName).append(" = NULL ")
          .append("WHERE dID = ").append(docIDValue)
          .append(" AND ").append(fieldName).append(" IS NOT NULL")
          .toString();
      }
      else
      {
        // add date if currently NULL
        sql = new StringBuilder("UPDATE ").append(tableName)
          .append(" SET ").append(fieldName).append(" = ")
          .append(dateStr).append(" WHERE dID = ").append(docIDValue)
          .append(" AND ").append(fieldName).append(" IS NULL")
          .toString();
      }

      // A DataException on one field skips only that field, and the remaining fields are still
      // processed.
      try
      {
        // read the date to be cleared (needed for auditing)
        String oldDateStr = null;
        if (isClearDates)
        {
          // The old value is read before the UPDATE, because afterwards it would already be NULL.
          // It is only read when clearing; when adding, the audit records "" as the old value.
          ResultSet rset = ws.createResultSetSQL("SELECT " + fieldName + " FROM " + tableName + " WHERE dID = " + docIDValue);
          oldDateStr = ResultSetUtils.getValue(rset, fieldName);
        }
        // Only the affected-row count from executeSQL decides whether a field counts as updated.
        long numRows = ws.executeSQL(sql);
        if (numRows > 0)
        {
          // add to updated list
          updatedFieldList.addElement(fieldName);
          if (oldDateStr != null)
          {
            oldValueMap.put(fieldName, oldDateStr);
          }
        }
      }
      catch(DataException e)
      {
        // skip fields that cannot be updated
      }
    }

    // auditing and update revision states
    if (source.equals("CS"))
    {
      // audit meta data changes
      String oldValue = "";
      String newValue = null;
      if (isClearDates)
      {
        newValue = "";
      }
      else
      {
        newValue = dateStr;
      }
      // Only CS items are audited. Fields missing from oldValueMap are logged with "" as the old
      // value.
      addMetaDataAudit(ws, userName, docID, updatedFieldList, oldValueMap, oldValue, newValue);
    }

    // update revision states
    boolean isUpdatedFields = updatedFieldList.size() > 0;
    if (isUpdatedFields && source.equals("CS"))
    {
      // Revision states are refreshed only when at least one field actually changed.
      updateRevisionStates(ws, docID);
    }
  }

  /**
   * Edit the process state of a record based on status.
   *
   * @param service service
   * @param source source
   * @param docID digital document ID
   * @throws DataException
   * @throws ServiceException
   */
  protected static void editRecordProcessState(Service service,
    String source, String docID) throws DataException, ServiceException
  {
    // skip if RM not installed
    if (!RelatedRMUtils.isInstalled())
    {
      return;
    }

    // save old local data
    DataBinder binder = service.getBinder();
    // Local data is cloned and reassigned after the call, so the dID, dRmaProcessState and dSource
    // values set here do not stay in the caller's binder.
    Properties oldLocalData = (Properties)binder.m_localData.clone();

    // edit process state of document
    binder.putLocal("dID", docID);
    binder.putLocal("dRmaProcessState", "O");
    String serviceName = "EDIT_RECORD_PROCESS_STATE";
    if (source.equals("CS"))
    {
      // For CS, dSource is removed so that a value left by the caller is not sent to the internal
      // service.
      binder.removeLocal("dSource");
    }
    else
    {
      binder.putLocal("dSource", source);
      serviceName = "EDIT_EXTERNAL_RECORD_PROCESS_STATE";
    }
    service.executeService(serviceName);

    // restore old local data
    binder.m_localData = oldLocalData;
  }

  /**
   * Refresh the revision statuses of a record.
   *
   * @param ws workspace
   * @param docID document ID
   * @throws DataException
   */
  protected static void updateRevisionStates(Workspace ws, String docID)
    throws DataException
  {
    // execute the SQL
    DataBinder binder = new DataBinder();
    binder.putLocal("dID", docID);
    // After the update, "indexerwork" is notified so that revision states are refreshed.
    ws.execute("UrevisionStates", binder);

    // notify indexer work changed so revision states get refreshed
    SubjectManager.notifyChanged("indexerwork");
  }

  /**
   * Add metadata changes to audit trail.
   *
   * @param ws workspace
   * @param userName user name
   * @param docID document ID
   * @param fieldList field list
   * @param oldValueMap old metadata value by field name
   * @param oldValue old metadata value of fields not in the map
   * @param newValue new metadata value
   * @throws DataException
   */
  protected static void addMetaDataAudit(Workspace ws, String userName, 
    String docID, Vector fieldList, Properties oldValueMap, String oldValue, String newValue)
    throws DataException
  {
    // skip auditing if RM not installed
    if (!RelatedRMUtils.isInstalled())
    {
      return;
    }

    // get audit trail ID for this operation
    String auditTrailID = RelatedRandomUtils.get128bitBase64();

    // get log date
    Date currentDate = new Date();
    String dateStr = LocaleUtils.formatODBC(currentDate);

    // if no user name
    if (userName == null)
    {
      // A null user is logged as "sysadmin".
      userName = "sysadmin";
    }

    // add audit entries
    DataBinder binder = new DataBinder();
    // All entries written in one call share this audit trail ID and log date. dIsDate "1" marks
    // the values as dates.
    binder.putLocal("dAuditTrailID", auditTrailID);
    binder.putLocal("dLogDate", dateStr);
    binder.putLocal("dUser", userName);
    binder.putLocal("dObjectType", "wwRmaRecord");
    binder.putLocal("dObjectID", docID);
    binder.putLocal("dIsDate", "1");
    // These are defaults only, because dOldValue and dNewValue are overwritten for every field.
    binder.putLocal("dOldValue", "");
    binder.putLocal("dNewValue", "");
    binder.putLocal("dDetails", "");
    binder.putLocal("dComments", "");
    binder.putLocal("dIsClassifiedChange", "0");
    int numFields = fieldList.size();
    for (int i = 0; i < numFields; ++i)
    {
      // get field
      String fieldName = (String)fieldList.elementAt(i);
      binder.putLocal("dMetaDataField", fieldName);
      binder.putLocal("dOldValue", oldValueMap.getProperty(fieldName, oldValue));
      binder.putLocal("dNewValue", newValue);
      // One audit row is written per field, so an empty field list writes nothing.
      ws.execute("IrecordsAuditMetadata", binder);
    }
  }
}
