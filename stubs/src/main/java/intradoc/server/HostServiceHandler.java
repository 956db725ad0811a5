/* Stand-in for Oracle Content Server: the host's own services (check-in, doc info, deletes, archiving). */
package intradoc.server;

import intradoc.common.FileUtils;
import intradoc.common.LocaleResources;
import intradoc.common.LocaleUtils;
import intradoc.common.NumberUtils;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.PropParameters;
import intradoc.data.ResultSetUtils;
import intradoc.resource.ResourceUtils;
import intradoc.shared.ExportQueryData;
import intradoc.shared.PluginFilters;

import java.io.File;
import java.util.Date;
import java.util.Properties;

public class HostServiceHandler extends ServiceHandler
{
  /**
   * CHECKIN_UNIVERSAL: check in a new item, or a new revision of dDocName, with its
   * primary (and alternate) file; then run the updateExtendedAttributes filter.
   */
  public void checkinUniversal() throws DataException, ServiceException
  {
    for (String name : new String[] { "dDocName", "dDocTitle", "dSecurityGroup", "primaryFile:path" })
    {
      getRequired(name);
    }
    DataResultSet revisions = query("QdocName");
    DataResultSet maxSet = query("QmaxDocID");
    String docID = "" + (NumberUtils.parseInteger(ResultSetUtils.getValue(maxSet, "dID"), 0) + 1);
    String revClassID = docID;
    int revLabel = 1;
    if (!revisions.isEmpty())
    {
      revClassID = ResultSetUtils.getValue(revisions, "dRevClassID");
      revLabel = NumberUtils.parseInteger(ResultSetUtils.getValue(revisions, "dRevLabel"), 0) + 1;
    }
    m_binder.putLocal("dID", docID);
    m_binder.putLocal("dRevClassID", revClassID);
    m_binder.putLocal("dRevLabel", "" + revLabel);
    m_binder.putLocal("dDocAuthor", m_service.getUserData().m_name);
    m_binder.putLocal("dInDate", LocaleUtils.formatODBC(new Date()));
    m_workspace.execute("Irevision", m_binder);

    // DocMeta takes the values of its columns found in local data
    insertRow("DocMeta", m_binder.m_localData);

    addDocument("primaryFile:path", docID, "1");
    if (m_binder.getLocal("alternateFile:path") != null)
    {
      addDocument("alternateFile:path", docID, "0");
    }

    m_service.setCachedObject("attributes:revAction", "newRev");
    PluginFilters.filter("updateExtendedAttributes", m_workspace, m_binder, m_service);
  }

  /**
   * Write the Documents row of a file of the revision and copy the file to the vault.
   */
  protected void addDocument(String fileKey, String docID, String isPrimary) throws DataException, ServiceException
  {
    File file = new File(m_binder.getLocal(fileKey));
    String name = file.getName();
    int index = name.lastIndexOf('.');
    String extension = (index < 0) ? "" : name.substring(index + 1).toLowerCase();
    DataBinder params = new DataBinder();
    params.putLocal("dID", docID);
    params.putLocal("dIsPrimary", isPrimary);
    params.putLocal("dIsWebFormat", "0");
    params.putLocal("dOriginalName", name);
    params.putLocal("dExtension", extension);
    m_workspace.execute("Idocument", params);
    String vaultName = extension.equals("") ? docID : docID + "." + extension;
    FileUtils.copyFile(file, new File(DirectoryLocator.computeVaultPath(vaultName, m_binder)), true);
  }

  /**
   * DOC_INFO (after DOC_INFO is selected): check read access and run the getDocFormats filter.
   */
  public void docInfo() throws DataException, ServiceException
  {
    DataResultSet docInfo = (DataResultSet)m_binder.getResultSet("DOC_INFO");
    if (!m_service.checkAccess(m_binder, docInfo, 1))
    {
      throw new ServiceException(LocaleResources.getString("csUserInsufficientAccess", m_service,
        m_service.getUserData().m_name));
    }
    PluginFilters.filter("getDocFormats", m_workspace, m_binder, m_service);
  }

  /**
   * DELETE_REV: run updateExtendedAttributes for the revision dID, then delete it.
   */
  public void deleteRev() throws DataException, ServiceException
  {
    DataResultSet docInfo = query("QdocInfo");
    if (docInfo.isEmpty())
    {
      throw new ServiceException("The revision " + m_binder.getLocal("dID") + " does not exist.");
    }
    m_service.setCachedObject("attributes:revAction", "deleteRev");
    PluginFilters.filter("updateExtendedAttributes", m_workspace, m_binder, m_service);
    deleteRevisionRows(m_binder.getLocal("dID"));
  }

  /**
   * DELETE_DOC: put the revisions of dDocName in the result set named by the action's
   * first parameter, run updateExtendedAttributes, then delete all of them.
   */
  public void deleteDoc() throws DataException, ServiceException
  {
    DataResultSet revisions = query("QdocName");
    if (revisions.isEmpty())
    {
      throw new ServiceException("The item " + m_binder.getLocal("dDocName") + " does not exist.");
    }
    m_binder.addResultSet(m_currentAction.getParamAt(0), revisions);
    m_service.setCachedObject("attributes:revAction", "deleteDoc");
    PluginFilters.filter("updateExtendedAttributes", m_workspace, m_binder, m_service);
    for (revisions.first(); revisions.isRowPresent(); revisions.next())
    {
      deleteRevisionRows(ResultSetUtils.getValue(revisions, "dID"));
    }
  }

  /**
   * EXPORT_ARCHIVE: run the exportTable filter on the query of aTableName, write the rows
   * and the DeletedRows entries of the table to archiveDir/<table>.hda, then run the
   * archiveTablePostExportFilter filter on that file.
   */
  public void exportArchive() throws DataException, ServiceException
  {
    String archiveDir = getRequired("archiveDir");
    String tableName = getRequired("aTableName");
    ExportQueryData queryData = new ExportQueryData();
    queryData.addProperty("aTableName", tableName);
    m_service.setCachedObject("ExportTableName", tableName);
    m_service.setCachedObject("ExportQueryData", queryData);
    PluginFilters.filter("exportTable", m_workspace, m_binder, m_service);
    tableName = queryData.getProperty("aTableName");

    DataBinder exportBinder = new DataBinder();
    exportBinder.putLocal("tableName", tableName);
    DataResultSet rows = new DataResultSet();
    rows.copy(m_workspace.createResultSetSQL("SELECT * FROM " + tableName));
    exportBinder.addResultSet("ExportResults", rows);
    DataBinder params = new DataBinder();
    params.putLocal("dTableName", tableName);
    DataResultSet deletedRows = new DataResultSet();
    deletedRows.copy(m_workspace.createResultSet("QdeletedRowsByTable", params));
    exportBinder.addResultSet("DeletedRows", deletedRows);
    String archiveFileName = tableName + ".hda";
    ResourceUtils.serializeDataBinder(archiveDir, archiveFileName, exportBinder, true, true);

    m_binder.putLocal("archiveDir", archiveDir);
    m_binder.putLocal("archiveFileName", archiveFileName);
    PluginFilters.filter("archiveTablePostExportFilter", m_workspace, m_binder, m_service);
  }

  /**
   * IMPORT_ARCHIVE: read archiveDir/archiveFileName into the binder and run the importTable
   * filter; when no filter imported the table, insert its ExportResults rows here. Then run
   * the postImportTables filter.
   */
  public void importArchive() throws DataException, ServiceException
  {
    String archiveDir = getRequired("archiveDir");
    String archiveFileName = getRequired("archiveFileName");
    ResourceUtils.serializeDataBinder(archiveDir, archiveFileName, m_binder, false, true);
    String tableName = m_binder.getLocal("tableName");
    DataResultSet rows = (DataResultSet)m_binder.getResultSet("ExportResults");
    if (PluginFilters.filter("importTable", m_workspace, m_binder, m_service) == 0 && rows != null)
    {
      for (rows.first(); rows.isRowPresent(); rows.next())
      {
        insertRow(tableName, rows.getCurrentRowProps());
      }
    }
    PluginFilters.filter("postImportTables", m_workspace, m_binder, m_service);
  }

  /**
   * Insert a row into a table with the values of its columns found in the properties.
   */
  protected void insertRow(String tableName, Properties values) throws DataException
  {
    String columns = "";
    String marks = "";
    String params = "";
    for (FieldInfo fi : m_workspace.getColumnList(tableName))
    {
      if (values.getProperty(fi.m_name) != null)
      {
        String type = (fi.m_type == 1) ? "boolean" : (fi.m_type == 3) ? "int" : (fi.m_type == 5) ? "date" : "varchar";
        columns += (columns.equals("") ? "" : ", ") + fi.m_name;
        marks += (marks.equals("") ? "?" : ", ?");
        params += fi.m_name + " " + type + "\n";
      }
    }
    m_workspace.addQuery("I" + tableName + "Row", "INSERT INTO " + tableName + " (" + columns + ") VALUES (" + marks + ")", params);
    m_workspace.execute("I" + tableName + "Row", new PropParameters(values));
  }

  /**
   * Delete the Revisions, DocMeta and Documents rows of a revision.
   */
  protected void deleteRevisionRows(String docID) throws DataException
  {
    DataBinder params = new DataBinder();
    params.putLocal("dID", docID);
    m_workspace.execute("DrevisionRows", params);
    m_workspace.execute("DdocMetaRows", params);
    m_workspace.execute("DdocumentRows", params);
  }

  /**
   * Run a select query with the binder and keep its rows.
   */
  protected DataResultSet query(String name) throws DataException
  {
    DataResultSet drset = new DataResultSet();
    drset.copy(m_workspace.createResultSet(name, m_binder));
    return drset;
  }
}
