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
import intradoc.data.ResultSetUtils;
import intradoc.shared.PluginFilters;

import java.io.File;
import java.util.Date;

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
      String value = m_binder.getLocal(name);
      if (value == null || value.trim().equals(""))
      {
        throw new ServiceException("The check-in needs " + name + ".");
      }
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
    String columns = "dID";
    String values = "?";
    String params = "dID int";
    for (FieldInfo fi : m_workspace.getColumnList("DocMeta"))
    {
      if (!fi.m_name.equalsIgnoreCase("dID") && m_binder.getLocal(fi.m_name) != null)
      {
        columns += ", " + fi.m_name;
        values += ", ?";
        params += "\n" + fi.m_name + (fi.m_type == 5 ? " date" : (fi.m_type == 3 ? " int" : " varchar"));
      }
    }
    m_workspace.addQuery("IdocMetaCheckin", "INSERT INTO DocMeta (" + columns + ") VALUES (" + values + ")", params);
    m_workspace.execute("IdocMetaCheckin", m_binder);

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
