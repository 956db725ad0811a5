package relatedcontent;

import intradoc.common.ExecutionContext;
import intradoc.common.NumberUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.PropParameters;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.resource.ResourceUtils;
import intradoc.server.Service;
import intradoc.shared.ExportQueryData;
import intradoc.shared.FilterImplementor;
import intradoc.shared.SharedObjects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

public class RelatedFilters implements FilterImplementor
{
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
		throws DataException, ServiceException
	{
		// Get filter type
		Object paramObj = cxt.getCachedObject("filterParameter");
		if (paramObj == null)
		{
			System.out.println("RelatedContent:  Filter called without a parameter.");
			return 0;
		}
		String param = (String)paramObj;
		if (param.equals("extraAfterConfigInit"))
		{
			RelatedInstaller.checkForRmaLinksComponent();
		}
		// install or update
		else if (param.equals("extraBeforeCacheLoadInit"))
		{
			RelatedInstaller.doInstall(ws, cxt);
			RelatedInstaller.doUpdate(ws, cxt);
		}
		else if (param.equals("extraAfterServicesLoadInit"))
		{
			RelatedInstaller.addCustomDocMetaFields(ws, cxt);
			RelatedInstaller.updateCustomDocMetaFields(ws, cxt);
		}
		else if (param.equals("getDocFormats"))
		{
			getDocRelatedTypeInfo(ws, binder, cxt, false);
		}
		else if (param.equals("getExternalItemInfo"))
		{
			getDocRelatedTypeInfo(ws, binder, cxt, true);
		}
		else if (param.equals("updateExtendedAttributes"))
		{
			updateExtendedAttributes(ws, binder, cxt);
		}
		else if (param.equals("createExternalItem"))
		{
			createExternalItem(ws, binder, cxt);
		}
		else if (param.equals("deleteExternalItem"))
		{
			deleteExternalItem(ws, binder, cxt);
		}
		/*** These filters are for copying the RelatedContent table into the archive */
		// archive export
		else if (param.equals("exportTable"))
		{
			setExportTableDateCushion(cxt);
			fixExportTableName(cxt);
		}
		// archive export - before export results file is written to archive
		else if (param.equals("archiveTablePostExportFilter"))
		{
			exportRelatedContent(ws, binder, cxt);
		}
		// archive import
		else if (param.equals("importTable"))
		{
			if (importRelatedContent(ws, binder, cxt))
			{
				return 1;
			}
		}
		// archive import - after the tables are imported
		else if (param.equals("postImportTables"))
		{
			fixImportedRelatedContent(ws);
		}
		return 0;
	}

	/**
	* Determine if the doc has any related types assigned to it.
	*
	* If the doc has related types, then create a DocInfoRelatedTypes
	* ResultSet that holds the information.
	**/
	public void getDocRelatedTypeInfo(Workspace ws, DataBinder binder, ExecutionContext cxt, boolean isExternalItem)
		throws DataException
	{
		// check if we've already done this
		if (cxt.getCachedObject("HasDocInfoRelatedTypes") != null)
		{
			return;
		}

		// determine the source
		String source = "CS";
		if (isExternalItem)
		{
			source = binder.getLocal("dSource");
		}

		String docID = binder.getLocal("dID");
		if (docID == null)
		{
			return;
		}

		// get result set to paste in rows (can pass null if not present)
		DataResultSet docInfoSet = (DataResultSet)binder.getResultSet("DOC_INFO");
		DataResultSet drset = RelatedContentUtils.getDocRelatedTypeInfo(ws, source, docID, docInfoSet);

		if (drset != null)
		{
			binder.addResultSet("DocInfoRelatedTypes", drset);
		}
		// add flag
		cxt.setCachedObject("HasDocInfoRelatedTypes", "1");
	}

	/**
	* Check for doc delete/rev delete or new rev, and resolve
	* outstanding imported related content for new revisions.
	**/
	public void updateExtendedAttributes(Workspace ws, DataBinder binder, ExecutionContext cxt)
		throws DataException, ServiceException
	{
		String revAction = (String)cxt.getCachedObject("attributes:revAction");
		if (revAction == null)
		{
			return;
		}

		boolean isDelete = false;
		if (revAction.equals("newRev"))
		{
			// check for checkbox
			boolean isRelatedContent = RelatedCommonUtils.getBoolValue(binder, "isRelatedContent", false);
			if (isRelatedContent)
			{
				Service service = (Service)cxt;
				service.setConditionVar("IsNewRelatedItem", true);
				service.executeService("ADD_RELATED_CONTENT_SUB");
			}
		}
		else if (revAction.equals("deleteDoc"))
		{
			isDelete = true;
			Service service = (Service)cxt;
			String revName = service.getCurrentAction().getParamAt(0);
			DataResultSet revInfoSet = (DataResultSet)binder.getResultSet(revName);
			String docName = ResultSetUtils.getValue(revInfoSet, "dDocName");
			RelatedContentUtils.deleteContentItem(ws, "CS", null, docName, true);
		}
		else if (revAction.equals("deleteRev"))
		{
			isDelete = true;
			String docID = binder.getLocal("dID");
			DataResultSet revInfoSet = RelatedDocUtils.getRevisionInfo(ws, docID);
			String docName = ResultSetUtils.getValue(revInfoSet, "dDocName");
			boolean isAllRevisions = false;
			if (revInfoSet.getNumRows() <= 1)
			{
				isAllRevisions = true;
			}
			RelatedContentUtils.deleteContentItem(ws, "CS", docID, docName, isAllRevisions);
		}

		try
		{
			if (!isDelete)
			{
				String docID = binder.getLocal("dID");
				String docName = binder.getLocal("dDocName");
				String revLabel = binder.getLocal("dRevLabel");
				String docNameRevLabel = docName + "~" + revLabel;

				// resolve any imported items outstanding, with docName and docName-RevLabel
				Properties queryProps = new Properties();
				PropParameters queryParams = new PropParameters(queryProps);
				queryProps.put("dID", docID);
				queryProps.put("dDocName", docName);
				queryProps.put("docNameRevLabel", docNameRevLabel);
				if (ws.execute("UrelatedContentUnresolvedImport", queryParams) > 0)
				{
					SystemUtils.trace("archiver", "Imported related content resolved for "+ docNameRevLabel);
				}
				// update parent items which are unresolved
				queryProps.put("dParentID", docID);
				queryProps.put("dParentName", docName);
				queryProps.put("parentDocNameRevLabel", docNameRevLabel);
				if (ws.execute("UrelatedContentUnresolvedImport2", queryParams) > 0)
				{
					SystemUtils.trace("archiver", "Imported related content resolved for "+ docNameRevLabel +" (parentID)");
				}
			}
		}
		catch (Exception e)
		{
			// ignore
		}
	}

	/**
	* If we have isRelatedContent == 1 in the binder,
	* then add the related content.
	**/
	public void createExternalItem(Workspace ws, DataBinder binder, ExecutionContext cxt)
		throws DataException, ServiceException
	{
		// make sure we execute only once, per item add
		if (cxt.getCachedObject("HasCreatedExternalItem") != null)
		{
			return;
		}

		boolean isRelatedContent = RelatedCommonUtils.getBoolValue(binder, "isRelatedContent", false);
		if (isRelatedContent)
		{
			Service service = (Service)cxt;
			service.setConditionVar("IsNewRelatedItem", true);
			service.executeService("ADD_RELATED_CONTENT_SUB");
		}
		// set flag
		cxt.setCachedObject("HasCreatedExternalItem", "1");
	}

	/**
	* Delete the related content of the external item in EXTERNAL_ITEM_INFO.
	**/
	public void deleteExternalItem(Workspace ws, DataBinder binder, ExecutionContext cxt)
		throws DataException, ServiceException
	{
		// make sure we execute only once, per item delete
		if (cxt.getCachedObject("HasDeletedExternalItem") != null)
		{
			return;
		}

		DataResultSet drset = (DataResultSet)binder.getResultSet("EXTERNAL_ITEM_INFO");
		if ((drset != null) && (drset.getNumRows() > 0))
		{
			drset.first();
			String source = ResultSetUtils.getValue(drset, "dSource");
			String docID = ResultSetUtils.getValue(drset, "dID");
			String docName = ResultSetUtils.getValue(drset, "dDocName");

			RelatedContentUtils.deleteContentItem(ws, source, docID, docName, false);
			// set flag
			cxt.setCachedObject("HasDeletedExternalItem", "1");
		}
	}

	/**
	* Add date cushion to export table.
	**/
	public void setExportTableDateCushion(ExecutionContext cxt)
	{
		String tableName = (String)cxt.getCachedObject("ExportTableName");
		// check name
		if ((tableName == null) || !tableName.equalsIgnoreCase("RelatedContent"))
		{
			return;
		}

		// get value
		String dateCushionStr = SharedObjects.getEnvironmentValue("RelatedContentExportDateCushion");
		if (dateCushionStr == null)
		{
			dateCushionStr = "300";
		}
		// set value
		cxt.setCachedObject("ExportTableDateCushion", dateCushionStr);
		SystemUtils.trace("archiver", "ExportTableDateCushion is "+ dateCushionStr);
	}

	/**
	* Normalize the aTableName value of the export query to the
	* RelatedContent table name.
	**/
	public void fixExportTableName(ExecutionContext cxt)
	{
		ExportQueryData queryData = (ExportQueryData)cxt.getCachedObject("ExportQueryData");
		if (queryData == null)
		{
			return;
		}
		int numProps = queryData.m_props.size();

		Vector nameValueList;
		String name;
		for (int i = 0; i < numProps; i++)
		{
			nameValueList = (Vector)queryData.m_props.elementAt(i);
			name = (String)nameValueList.elementAt(0);

			if (name.equals("aTableName"))
			{
				String tableName = (String)nameValueList.elementAt(1);
				if (tableName.equalsIgnoreCase("RelatedContent"))
				{
					nameValueList.setElementAt("RelatedContent", 1);
					return;
				}
			}
		}
	}

	/**
	* Export the RelatedContent information to the Archive, replacing the IDs
	* with the docName/revLabels.
	**/
	public void exportRelatedContent(Workspace ws, DataBinder binder, ExecutionContext cxt)
		throws DataException, ServiceException
	{
		String archiveDir = binder.getLocal("archiveDir");
		String archiveFileName = binder.getLocal("archiveFileName");
		if ((archiveDir == null) || (archiveFileName == null))
		{
			SystemUtils.trace("archiver", "RelatedContent:  Could not find the archiveDir or archiveFileName values.");
			return;
		}

		DataBinder exportBinder = new DataBinder();
		// load export data binder
		ResourceUtils.serializeDataBinder(archiveDir, archiveFileName, exportBinder, false, true);

		String tableName = exportBinder.getLocal("tableName");
		if ((tableName == null) || !tableName.equalsIgnoreCase("RelatedContent"))
		{
			return;
		}

		// use dLastModifiedDate for the create/modify timestamp
		String createTSField = exportBinder.getLocal("createTimeStamp");
		String modifyTSField = exportBinder.getLocal("modifyTimeStamp");
		if ((createTSField != null) || (modifyTSField != null))
		{
			exportBinder.putLocal("createTimeStamp", "dLastModifiedDate");
			exportBinder.putLocal("modifyTimeStamp", "dLastModifiedDate");
		}

		Properties docIDMap = new Properties();

		// get export results, which is RelatedContent new/modified items
		DataResultSet relatedSet = (DataResultSet)exportBinder.getResultSet("ExportResults");
		if (relatedSet != null)
		{
			int docIDIndex = ResultSetUtils.getIndexMustExist(relatedSet, "dID");
			int docParentIDIndex = ResultSetUtils.getIndexMustExist(relatedSet, "dParentID");

			// loop through rows and replace docIDs with docName/revLabels
			relatedSet.first();
			while (relatedSet.isRowPresent())
			{
				String docID = relatedSet.getStringValue(docIDIndex);
				String docNameRevLabel = getDocNameRevLabel(ws, docID, docIDMap);
				relatedSet.setCurrentValue(docIDIndex, docNameRevLabel);

				String parentDocID = relatedSet.getStringValue(docParentIDIndex);
				if (!parentDocID.equals("-1"))
				{
					String parentDocNameRevLabel = getDocNameRevLabel(ws, parentDocID, docIDMap);
					relatedSet.setCurrentValue(docParentIDIndex, parentDocNameRevLabel);
				}
				SystemUtils.trace("archiver", "Exporting related content ("+ docNameRevLabel +")");
				relatedSet.next();
			}
		}

		// get deleted rows
		DataResultSet deleteSet = (DataResultSet)exportBinder.getResultSet("DeletedRows");
		if (deleteSet != null)
		{
			int keysIndex = ResultSetUtils.getIndexMustExist(deleteSet, "dPrimaryKeys");
			// loop through deleted rows and replace docID with docName/revLabel
			deleteSet.first();
			while (deleteSet.isRowPresent())
			{
				String keys = deleteSet.getStringValue(keysIndex);

				// find if this keys structure has the dID column. If so, replace.
				int docIDColumn = -1;
				// get column names
				String columns = ResultSetUtils.getValue(deleteSet, "dPKColumns");
				Vector columnList = StringUtils.parseArrayEx(columns, ',', '^', true);
				int numColumns = columnList.size();
				for (int i = 0; i < numColumns; i++)
				{
					String column = (String)columnList.elementAt(i);
					if (column.equals("dID"))
					{
						docIDColumn = i;
						break;
					}
				}
				// get keys
				Vector keyList = StringUtils.parseArrayEx(keys, ',', '^', true);
				int numKeys = keyList.size();
				if ((docIDColumn != -1) && (docIDColumn < numKeys))
				{
					String docID = (String)keyList.elementAt(docIDColumn);
					String docNameRevLabel = getDocNameRevLabel(ws, docID, docIDMap);
					keyList.setElementAt(docNameRevLabel, docIDColumn);
					keys = StringUtils.createString(keyList, ',', '^');
					deleteSet.setCurrentValue(keysIndex, keys);
					SystemUtils.trace("archiver", "Exporting related content deleted row ("+ docNameRevLabel +")");
				}
				deleteSet.next();
			}
		}

		// write the modified export binder, which is for this Related Content table
		ResourceUtils.serializeDataBinder(archiveDir, archiveFileName, exportBinder, true, true);
	}

	/**
	* Return the docName~revLabel value for the docID, caching the results
	* in the docIDMap Properties; returns -99 if the docID is not found.
	**/
	public String getDocNameRevLabel(Workspace ws, String docID, Properties docIDMap)
		throws DataException
	{
		String docNameRevLabel = docIDMap.getProperty(docID);
		if (docNameRevLabel != null)
		{
			return docNameRevLabel;
		}

		/* Now look up docID, getting docName and revLabel */
		Properties queryProps = new Properties();
		PropParameters queryParams = new PropParameters(queryProps);
		queryProps.put("dID", docID);
		ResultSet rset = ws.createResultSet("QdocInfo", queryParams);
		if (!rset.isRowPresent())
		{
			return "-99";
		}
		String docName = ResultSetUtils.getValue(rset, "dDocName");
		String revLabel = ResultSetUtils.getValue(rset, "dRevLabel");
		docNameRevLabel = docName + "~" + revLabel;
		// store item in docIDMap Properties
		docIDMap.put(docID, docNameRevLabel);
		return docNameRevLabel;
	}

	/**
	* Replace the docNameRevLabels with docIDs, before finally importing
	* the Related Content information into the destination system.
	**/
	public boolean importRelatedContent(Workspace ws, DataBinder binder, ExecutionContext cxt)
		throws DataException
	{
		String tableName = binder.getLocal("tableName");
		if ((tableName == null) || !tableName.equalsIgnoreCase("RelatedContent"))
		{
			return false;
		}

		SystemUtils.trace("archiver", "Importing related content...");

		Properties docIDMap = new Properties();

		// get export results
		DataResultSet exportSet = (DataResultSet)binder.getResultSet("ExportResults");
		if (exportSet != null)
		{
			exportSet.first();
			while (exportSet.isRowPresent())
			{
				Properties rowProps = exportSet.getCurrentRowProps();

				String docNameRevLabel = rowProps.getProperty("dID");
				String parentDocNameRevLabel = rowProps.getProperty("dParentID");
				String docName = rowProps.getProperty("dDocName");

				if (docNameRevLabel.equals("-99") || parentDocNameRevLabel.equals("-99"))
				{
					SystemUtils.trace("archiver", "Could not get content ID/revision label " +
									" for Related Content import item "+ docName);
				}
				else
				{
					String docID = getDocIDFromNameRevLabel(ws, docNameRevLabel, docIDMap);
					if (docID.equals("-99"))
					{
						// cannot do import, so replace docName and revlabel with a flag value
						// that we can use later to fix it
						String orderID = rowProps.getProperty("dOrderID");
						int orderIDInt = NumberUtils.parseInteger(orderID, 1);
						orderIDInt *= -100;
						docID = ""+ orderIDInt;
						rowProps.put("dID", docID);
						rowProps.put("dDocName", docNameRevLabel);
					}
					else
					{
						rowProps.put("dID", docID);
					}
					// do the same thing for the parent ID
					String parentDocID = parentDocNameRevLabel;
					if (!parentDocID.equals("-1"))
					{
						parentDocID = getDocIDFromNameRevLabel(ws, parentDocNameRevLabel, docIDMap);
					}
					if (parentDocID.equals("-99"))
					{
						String orderID = rowProps.getProperty("dOrderID");
						int orderIDInt = NumberUtils.parseInteger(orderID, 1);
						orderIDInt *= -100;
						parentDocID = ""+ orderIDInt;
						rowProps.put("dParentID", parentDocID);
						rowProps.put("dParentName", parentDocNameRevLabel);
					}
					else
					{
						rowProps.put("dParentID", parentDocID);
					}
					PropParameters queryParams = new PropParameters(rowProps);
					ResultSet rset = ws.createResultSet("QrelatedContentByKeyAndID", queryParams);
					if (!rset.isRowPresent())
					{
						ws.execute("IrelatedContent", queryParams);
						SystemUtils.trace("archiver", "Importing related content:\r\n"+ queryParams.toString());
					}
				}
				exportSet.next();
			}
		}
		// handle deleted rows
		DataResultSet deleteSet = (DataResultSet)binder.getResultSet("DeletedRows");
		if (deleteSet != null)
		{
			int columnsIndex = ResultSetUtils.getIndexMustExist(deleteSet, "dPKColumns");
			int primaryIndex = ResultSetUtils.getIndexMustExist(deleteSet, "dPrimaryKeys");
			deleteSet.first();
			while (deleteSet.isRowPresent())
			{
				// check number of columns and primary keys should match
				String columns = deleteSet.getStringValue(columnsIndex);
				Vector columnList = StringUtils.parseArrayEx(columns, ',', '^', true);
				int numColumns = columnList.size();
				String primaryValues = deleteSet.getStringValue(primaryIndex);
				Vector primaryList = StringUtils.parseArrayEx(primaryValues, ',', '^', true);
				int numPrimaryValues = primaryList.size();

				if (numColumns == numPrimaryValues)
				{
					Properties deleteProps = new Properties();
					PropParameters deleteParams = new PropParameters(deleteProps);
					for (int j = 0; j < numColumns; j++)
					{
						String column = (String)columnList.elementAt(j);
						String value = (String)primaryList.elementAt(j);
						if (column.equals("dID"))
						{
							// this value is a docName-revLabel
							String docNameRevLabel = value;
							value = getDocIDFromNameRevLabel(ws, value, docIDMap);
							if (value.equals("-99"))
							{
								// value is the docNameRevLabel instead
								value = docNameRevLabel;
							}
						}
						deleteProps.put(column, value);
					}
					long numDeleted = ws.execute("DrelatedContentByKeyAndID", deleteParams);
					if (numDeleted >= 1)
					{
						// log the deleted items
						SystemUtils.trace("archiver", "Deleting related content:\r\n"+
										  deleteParams.toString());
					}
				}

				deleteSet.next();
			}
			return true;
		}
		return true;
	}

	/**
	* Find the docID associated with the docNameRevLabel value, caching
	* the results in the docIDMap Properties.
	*
	* The docNameRevLabel is a docName~revLabel formatted string, or just
	* a docName; returns -99 if no docID is found.
	**/
	public String getDocIDFromNameRevLabel(Workspace ws, String docNameRevLabel, Properties docIDMap)
		throws DataException
	{
		String docID = docIDMap.getProperty(docNameRevLabel);
		if (docID != null)
		{
			return docID;
		}

		docID = "-99";

		String docName = null;
		String revLabel = null;

		int index = docNameRevLabel.indexOf("~");
		if (index == -1)
		{
			docName = docNameRevLabel;
		}
		else
		{
			docName = docNameRevLabel.substring(0, index);
			revLabel = docNameRevLabel.substring(index+1);
		}

		// look up by docName, or by docName and revLabel
		DataBinder binder = new DataBinder();
		binder.putLocal("dDocName", docName);
		ResultSet docInfoSet = null;
		if (revLabel == null)
		{
			docInfoSet = ws.createResultSet("QdocName", binder);
		}
		else
		{
			binder.putLocal("dRevLabel", revLabel);
			docInfoSet = ws.createResultSet("QdocInfoByRevLabel", binder);
		}
		if (docInfoSet.isRowPresent())
		{
			docID = ResultSetUtils.getValue(docInfoSet, "dID");
			docIDMap.put(docNameRevLabel, docID);
		}
		return docID;
	}

	/**
	* After an import is completed, resolve imported related items whose
	* docName~revLabel values could not be resolved during the import.
	**/
	public void fixImportedRelatedContent(Workspace ws)
		throws DataException
	{
		HashMap map = new HashMap();
		DataBinder binder = new DataBinder();
		// get all items which have an unresolved dID
		String sql = "SELECT * FROM RelatedContent WHERE dID < -1";
		ResultSet rset = ws.createResultSetSQL(sql);
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);
		// get list of all doc names
		drset.first();
		while (drset.isRowPresent())
		{
			String docNameRevLabel = ResultSetUtils.getValue(drset, "dDocName");
			if (map.get(docNameRevLabel) == null)
			{
				// get value from dDocName to be replaced
				int index = docNameRevLabel.indexOf("~");
				if (index > 0)
				{
					String docName = docNameRevLabel.substring(0, index);
					binder.putLocal("dDocName", docName);
					// attempt to get docID
					rset = ws.createResultSet("QdocName", binder);
					if (rset.isRowPresent())
					{
						String docID = ResultSetUtils.getValue(rset, "dID");
						ArrayList list = new ArrayList();
						list.add(docName);
						list.add(docID);
						map.put(docNameRevLabel, list);
					}
				}
			}
			drset.next();
		}

		// get all items which have an unresolved dParentID
		sql = "SELECT * FROM RelatedContent WHERE dParentID < -1";
		rset = ws.createResultSetSQL(sql);
		drset = new DataResultSet();
		drset.copy(rset);
		// get list of all parent doc names
		drset.first();
		while (drset.isRowPresent())
		{
			String parentDocNameRevLabel = ResultSetUtils.getValue(drset, "dParentName");
			if (map.get(parentDocNameRevLabel) == null)
			{
				// get value from dParentName to be replaced
				int index = parentDocNameRevLabel.indexOf("~");
				if (index > 0)
				{
					String parentDocName = parentDocNameRevLabel.substring(0, index);
					binder.putLocal("dDocName", parentDocName);
					// attempt to get docID
					rset = ws.createResultSet("QdocName", binder);
					if (rset.isRowPresent())
					{
						String parentDocID = ResultSetUtils.getValue(rset, "dID");
						ArrayList list = new ArrayList();
						list.add(parentDocName);
						list.add(parentDocID);
						map.put(parentDocNameRevLabel, list);
					}
				}
			}
			drset.next();
		}
		// update RelatedContent table by updating names
		Iterator it = map.keySet().iterator();
		while (it.hasNext())
		{
			String docNameRevLabel = (String)it.next();
			ArrayList list = (ArrayList)map.get(docNameRevLabel);
			String docName = (String)list.get(0);
			String docID = (String)list.get(1);
			// escape quotes for the SQL string literals
			String quotedDocName = docName.replace("'", "''");
			String quotedDocNameRevLabel = docNameRevLabel.replace("'", "''");
			// replace dID in items first
			try
			{
				String updateSQL = "UPDATE RelatedContent SET "+
								   "dDocName = '"+ quotedDocName +"', "+
								   "dID = "+ docID +
								   " WHERE dDocName = '"+ quotedDocNameRevLabel +"'";
				ws.executeSQL(updateSQL);
			}
			catch (DataException e)
			{
				// ignore
			}
			// replace dParentID in items too
			try
			{
				String updateSQL = "UPDATE RelatedContent SET "+
								   "dParentName = '"+ quotedDocName +"', "+
								   "dParentID = "+ docID +
								   " WHERE dParentName = '"+ quotedDocNameRevLabel +"'";
				ws.executeSQL(updateSQL);
			}
			catch (DataException e)
			{
				// ignore
			}
		}
	}
}
