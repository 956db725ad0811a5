package relatedcontent;

import intradoc.common.LocaleResources;
import intradoc.common.NumberUtils;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.server.utils.TableModHistoryUtils;
import intradoc.shared.ResultSetTreeSort;

import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

// Shared data manipulation functions for the related content system
public class RelatedContentUtils
{

  // get related type information for a given document
  public static DataResultSet getDocRelatedTypeInfo(Workspace ws, String source, String docID,
                                                    DataResultSet docInfoSet) throws DataException
  {
    // The source is normalized before any comparison with "CS" below.
    source = RelatedExternalUtils.normalizeSource(source);
    String docName = null;
    if (docInfoSet == null)
    {
      docInfoSet = RelatedDocUtils.getDocInfo(ws, source, docID);
    }
    // docName comes from docInfoSet whether it was passed in or fetched here.
    docName = ResultSetUtils.getValue(docInfoSet, "dDocName");

    // set up the type name result set template
    DataResultSet typeSet = RelatedTypeUtils.getTypes(ws);
    // The flags are written into a copy, so the set returned by getTypes does not gain the extra
    // columns or values.
    DataResultSet drset = new DataResultSet();
    drset.copy(typeSet);
    String[] extraFields = {"dIsParentClass", "dIsLinked", "dIsParentLinked"};
    DataResultSet tempSet = new DataResultSet(extraFields);
    drset.mergeFields(tempSet);

    // get a list of type IDs linked for the current document
    DataBinder binder = new DataBinder();
    binder.putLocal("dSource", source);
    binder.putLocal("dID", docID);
    ResultSet rset = ws.createResultSet("QrelatedContentTypeIDByDocID", binder);
    DataResultSet docIDTypeSet = new DataResultSet();
    docIDTypeSet.copy(rset);

    // get a similar list for the doc name
    DataResultSet docNameTypeSet = null;
    if (source.equals("CS"))
    {
      binder.putLocal("dDocName", docName);
      rset = ws.createResultSet("QrelatedContentTypeIDByDocName", binder);
      docNameTypeSet = new DataResultSet();
      docNameTypeSet.copy(rset);
    }
    else
    {
      // Sources other than CS are matched by ID only, so link by name types use the same map as
      // link by ID types.
      docNameTypeSet = docIDTypeSet;
    }

    // create a hash table of type IDs that are linked with the current document
    Properties docIDTypeMap = RelatedCommonUtils.createMapFromSet(docIDTypeSet);
    Properties docNameTypeMap = RelatedCommonUtils.createMapFromSet(docNameTypeSet);

    // loop through the list of related types and set dIsParentClass, dIsLinked and dIsParentLinked
    FieldInfo[] fi = ResultSetUtils.createInfoList(drset, extraFields, true);
    drset.first();
    while (drset.isRowPresent())
    {
      String typeID = ResultSetUtils.getValue(drset, "dLinkTypeID");
      String classID = ResultSetUtils.getValue(drset, "dLinkClassID");
      boolean isParentClass = RelatedTypeUtils.isParentClass(classID);
      boolean isLinkByName = RelatedCommonUtils.getBoolValue(drset, "dIsLinkByName", false);

      if (isParentClass)
      {
        drset.setCurrentValue(fi[0].m_index, "1");
      }

      // pick the map for the type's link style; keys have the form typeID:isParent
      Properties typeMap = (isLinkByName) ? docNameTypeMap : docIDTypeMap;
      String key = null;
      String parentKey = null;
      if (isParentClass)
      {
        // For a parent class, "typeID:1" means the document holds the parent row and "typeID:0"
        // means it appears as a child, e.g. type 5 gives "5:1" and "5:0".
        key = typeID + ":1";
        parentKey = typeID + ":0";
      }
      else
      {
        key = typeID + ":0";
        // This placeholder does not have the typeID:isParent form, so dIsParentLinked stays unset
        // for classes that are not parent classes.
        parentKey = "ZZZ";
      }
      // detect if the document has even one item linked on the given linkType
      if (typeMap.getProperty(key) != null)
      {
        drset.setCurrentValue(fi[1].m_index, "1");
      }

      // detect if the document is linked as a child on the given linkType
      // This is only set for parent classes
      if (typeMap.getProperty(parentKey) != null)
      {
        drset.setCurrentValue(fi[2].m_index, "1");
      }

      drset.next();
    }

    return drset;
  }

  // get the related content available to the given content item
  public static DataResultSet getRelatedContent(Workspace ws, DataResultSet typeInfoSet,
                                                DataResultSet docInfoSet,
                                                boolean isGetParents) throws DataException
  {
    String typeID = ResultSetUtils.getValue(typeInfoSet, "dLinkTypeID");
    String typeName = ResultSetUtils.getValue(typeInfoSet, "dLinkTypeName");
    String classID = ResultSetUtils.getValue(typeInfoSet, "dLinkClassID");
    boolean isParentClass = RelatedTypeUtils.isParentClass(classID);
    boolean isChainedList = RelatedTypeUtils.isChainedListClass(classID);
    boolean isLinkByName = RelatedCommonUtils.getBoolValue(typeInfoSet, "dIsLinkByName", false);

    String source = ResultSetUtils.getValue(docInfoSet, "dSource");
    String docID = ResultSetUtils.getValue(docInfoSet, "dID");
    String docName = ResultSetUtils.getValue(docInfoSet, "dDocName");

    source = RelatedExternalUtils.normalizeSource(source);

    // make sure we want parents and that we are asking for a parent class
    if (isGetParents && !isParentClass)
    {
      String errorMsg = LocaleResources.getString("csRelatedContentTypeNotParentClass",
                                                  null, typeName);
      throw new DataException(errorMsg);
    }

    // get a list of parent sources or link keys
    DataResultSet sourceSet = null;
    Properties linkKeyMap = null;
    if (isGetParents)
    {
      sourceSet = getRelatedParentSources(ws, typeID, source, docName);
    }
    else
    {
      linkKeyMap = getLinkKeys(ws, typeID, source, docID, docName, isLinkByName, isParentClass, true);
      sourceSet = getRelatedSources(ws, linkKeyMap);
    }

    // loop through the array of results and concatenate them
    int numSources = sourceSet.getNumRows();
    DataResultSet[] relatedSets = new DataResultSet[numSources];
    int index = 0;
    sourceSet.first();
    while (sourceSet.isRowPresent())
    {
      String relatedSource = ResultSetUtils.getValue(sourceSet, "dSource");
      if (isGetParents)
      {
        relatedSets[index] = getRelatedParentsBySource(ws, typeID, source, docID, docName, isLinkByName, relatedSource);
      }
      else
      {
        relatedSets[index] = getRelatedContentBySource(ws, linkKeyMap, isLinkByName, relatedSource);
      }
      index++;
      sourceSet.next();
    }

    // merge the results sets into one final result set
    DataResultSet relatedSet = RelatedCommonUtils.mergeResultSets(relatedSets);
    // When the merge yields null, the caller receives null rather than an empty set.
    if (relatedSet == null)
    {
      return null;
    }

    // Filtering runs before sorting, because the link by name duplicate check compares each row
    // with the one before it in merge order.
    relatedSet = filterRelatedContent(relatedSet, source, docID, docName, isLinkByName, isChainedList);

    // sort the related items by their order id; parents are not sorted
    if (!isGetParents)
    {
      int orderIDIndex = ResultSetUtils.getIndexMustExist(relatedSet, "dOrderID");
      ResultSetTreeSort treeSort = new ResultSetTreeSort(relatedSet, orderIDIndex, true);
      // Chained lists come back with the highest dOrderID first; other classes are ascending.
      treeSort.m_fieldSortType = 3;
      treeSort.m_isAscending = !isChainedList;
      treeSort.sort();
    }

    return relatedSet;
  }

  /**
   * Adds the items of addDocInfoSet to the relation of the given type held by the document,
   * creating the relation and its parent row when none exists.
   */
  public static void addRelatedContent(Workspace ws, DataResultSet typeInfoSet, DataResultSet docInfoSet,
                                       DataResultSet addDocInfoSet, String userName) throws DataException, ServiceException
  {
    // get related type info
    String typeID = ResultSetUtils.getValue(typeInfoSet, "dLinkTypeID");
    String classID = ResultSetUtils.getValue(typeInfoSet, "dLinkClassID");
    boolean isChainedList = RelatedTypeUtils.isChainedListClass(classID);
    boolean isPeerToPeer = RelatedTypeUtils.isPeerToPeerClass(classID);
    boolean isParentClass = RelatedTypeUtils.isParentClass(classID);
    boolean isSystem = RelatedCommonUtils.getBoolValue(typeInfoSet, "dIsSystemLink", false);
    boolean isLinkByName = RelatedCommonUtils.getBoolValue(typeInfoSet, "dIsLinkByName", false);

    // get parent doc info
    String source = ResultSetUtils.getValue(docInfoSet, "dSource");
    String docID = ResultSetUtils.getValue(docInfoSet, "dID");
    String docName = ResultSetUtils.getValue(docInfoSet, "dDocName");

    // make sure we have something to actually add
    int numAddItems = addDocInfoSet.getNumRows();
    // An empty add set returns before a key is generated, so no parent row is created for a
    // relation with no members.
    if (numAddItems == 0)
    {
      return;
    }

    // set up any special type processing
    boolean isSupersedeType = RelatedTypeUtils.isSupersedeClass(classID, isSystem);
    // A supersede relation takes exactly one item per call; the check runs before any row is
    // written.
    if (isSupersedeType && numAddItems > 1)
    {
      String errorMsg = LocaleResources.getString("csRelatedContentCannotSupersedeMultiple", null);
      throw new DataException(errorMsg);
    }

    // check if any content has already been linked, if not, add the parent content first
    int orderID = -1;
    // The parent document is always written first with dOrderID 1 when the relation is new. Added
    // items then start at 2; for an existing relation they start at the current maximum plus one.
    String linkKey = getLinkKey(ws, typeID, source, docID, docName, isLinkByName, isParentClass);
    if (linkKey == null)
    {
      // get a new link key
      linkKey = generateKey(ws);
      addRelatedContentDatabaseRow(ws, linkKey, typeID, source, docID, docName, 1, isParentClass,
                                   source, docID, docName);
      orderID = 2;
    }
    else
    {
      // get the next order id
      orderID = getNextOrderID(ws, linkKey);
    }

    // add each of the content items
    addDocInfoSet.first();
    while (addDocInfoSet.isRowPresent())
    {
      // Items with the same source and dDocName as the document being linked are skipped below
      // whatever their dID, so no revision of the document is linked to itself.
      String curSource = ResultSetUtils.getValue(addDocInfoSet, "dSource");
      String curDocID = ResultSetUtils.getValue(addDocInfoSet, "dID");
      String curDocName = ResultSetUtils.getValue(addDocInfoSet, "dDocName");

      // do nothing if we are trying to add the currently checked in rendition
      if (!source.equals(curSource) || !docName.equals(curDocName))
      {
        // determine if any of the current content items have been linked yet
        Properties curKeyMap = getLinkKeys(ws, typeID, curSource, curDocID, curDocName, isLinkByName, false, true);
        // Keys are looked up as a non-parent row and all keys are collected. An item already in
        // linkKey is not added again; an item in another relation of this type is rejected for
        // chained lists or merged for peer to peer.
        boolean isCurKeys = (curKeyMap.size() > 0);
        boolean isAlreadyLinked = false;
        if (curKeyMap.getProperty(linkKey) != null)
        {
          isAlreadyLinked = true;
        }
        else
        {
          // throw an error if trying to add content that is already linked into a chained list
          if (isCurKeys && isChainedList)
          {
            String errorMsg = LocaleResources.getString("csRelatedContentItemAlreadyAlreadyExists", null,
                                                        curDocName);
            throw new DataException(errorMsg);
          }
          // combine peer to peer relations
          else if (isCurKeys && isPeerToPeer)
          {
            // merge the first existing key into the current one
            Enumeration en = curKeyMap.keys();
            // Hashtable enumeration order is not defined, so when the item belongs to several
            // relations, which one gets merged is not fixed.
            String oldLinkKey = (String)en.nextElement();
            orderID = combinePeerToPeerRelations(ws, linkKey, oldLinkKey, orderID);
            isAlreadyLinked = true;
          }
        }

        // add the content item if it has not been linked yet
        if (!isAlreadyLinked)
        {
          addRelatedContentDatabaseRow(ws, linkKey, typeID, curSource, curDocID, curDocName,
                                       orderID, isParentClass, source, docID, docName);
          // The order advances only when a row was actually inserted; skipped and merged items
          // leave it unchanged here.
          orderID++;
        }
      }

      addDocInfoSet.next();
    }

    // handle any special processing based on the link type
    if (isSupersedeType)
    {
      // Supersede dates are set once, after all rows are in place.
      RelatedSupersedeUtils.addSupersedeDates(ws, linkKey, userName);
    }

    // update the number of linked items
    updateNumberLinked(ws, linkKey);
  }

  /**
   * Removes one item from the relation of the given type held by the document; nothing happens
   * when the relation or the item is absent.
   */
  public static void deleteRelatedContent(Workspace ws, DataResultSet typeInfoSet,
                                          DataResultSet docInfoSet,
                                          DataResultSet deleteDocInfoSet, String userName) throws DataException
  {
    // get related type info
    String typeID = ResultSetUtils.getValue(typeInfoSet, "dLinkTypeID");
    boolean isLinkByName = RelatedCommonUtils.getBoolValue(typeInfoSet, "dIsLinkByName", false);
    String classID = ResultSetUtils.getValue(typeInfoSet, "dLinkClassID");
    boolean isParentClass = RelatedTypeUtils.isParentClass(classID);
    boolean isSystem = RelatedCommonUtils.getBoolValue(typeInfoSet, "dIsSystemLink", false);

    // get parent doc info
    String source = ResultSetUtils.getValue(docInfoSet, "dSource");
    String docName = ResultSetUtils.getValue(docInfoSet, "dDocName");
    String docID = ResultSetUtils.getValue(docInfoSet, "dID");

    if (deleteDocInfoSet.getNumRows() == 0)
    {
      return;
    }

    // check if the content being unlinked is frozen
    String deleteSource = ResultSetUtils.getValue(deleteDocInfoSet, "dSource");
    String deleteDocName = ResultSetUtils.getValue(deleteDocInfoSet, "dDocName");
    String deleteDocID = ResultSetUtils.getValue(deleteDocInfoSet, "dID");
    // Only the first row of deleteDocInfoSet is read for the frozen check and the delete; further
    // rows are not used.
    if (RelatedRMUtils.isContentItemFrozen(ws, deleteSource, deleteDocID))
    {
      String errorMsg = LocaleResources.getString("csRelatedContentCannotUnlinkFrozenContent",
                                                  null, deleteDocName);
      throw new DataException(errorMsg);
    }

    // get the key for the related content from the current type and the source content doc
    String linkKey = getLinkKey(ws, typeID, source, docID, docName, isLinkByName, isParentClass);
    if (linkKey == null)
    {
      return;
    }

    // see if the current related content item exists with the link key
    DataBinder binder = new DataBinder();
    binder.putLocal("dLinkKey", linkKey);
    binder.putLocal("dSource", deleteSource);
    binder.putLocal("dID", deleteDocID);
    binder.putLocal("dDocName", deleteDocName);
    ResultSet rset = null;
    if (isLinkByName)
    {
      rset = ws.createResultSet("QrelatedContentByKeyAndName", binder);
    }
    else
    {
      rset = ws.createResultSet("QrelatedContentByKeyAndID", binder);
    }
    // An item that is not a member of this relation changes nothing, including the supersede
    // dates.
    if (!rset.isRowPresent())
    {
      return;
    }
    DataResultSet drset = new DataResultSet();
    drset.copy(rset);

    // handle any type specific processing
    if (RelatedTypeUtils.isSupersedeClass(classID, isSystem))
    {
      RelatedSupersedeUtils.clearSupersedeDates(ws, linkKey, deleteSource, deleteDocID, userName);
    }

    // if more than two items are linked, only remove the rows of the given item;
    // otherwise remove all related content rows for the given link key
    int numLinked = RelatedCommonUtils.getIntValue(drset, "dNumberLinked", 0);
    // With three or more items linked, only this item's rows go and the stored count drops by one.
    // With two or fewer, removing one would leave a relation of at most one item, so every row of
    // the link key is deleted. For example, 3 linked leaves 2 stored, and 2 linked removes the
    // whole relation.
    if (numLinked > 2)
    {
      if (isLinkByName)
      {
        deleteRelatedRows(ws, binder, "QrelatedContentByKeyAndName", "DrelatedContentByKeyAndName");
      }
      else
      {
        deleteRelatedRows(ws, binder, "QrelatedContentByKeyAndID", "DrelatedContentByKeyAndID");
      }

      // The count is lowered by one rather than recounted, so it assumes the stored dNumberLinked
      // matched the rows before the delete.
      numLinked--;
      binder.putLocal("dNumberLinked", "" + numLinked);
      ws.execute("UrelatedContentNumLinkedByKey", binder);
    }
    else
    {
      deleteRelatedRows(ws, binder, "QrelatedContentByKey", "DrelatedContentByKey");
    }
  }

  // generate a new key
  public static String generateKey(Workspace ws) throws DataException, ServiceException
  {
    // Up to 25 random keys are tried; a key is accepted once no related content row uses it.
    int numTries = 0;
    String key = null;
    while (numTries < 25)
    {
      ++numTries;
      key = RelatedRandomUtils.get128bitBase64();
      DataResultSet drset = getContentByKey(ws, key, false);
      // if we don't have any content, we have a unique key
      if (drset.isEmpty())
      {
        break;
      }
    }
    if (numTries > 25)
    {
      String errorMsg = LocaleResources.getString("csRelatedContentCannotGenerateUniqueKey", null);
      throw new ServiceException(errorMsg);
    }
    return key;
  }

  // get all related content that has the given link key, i.e. all related content items
  // that are in relation to one another
  public static DataResultSet getContentByKey(Workspace ws, String key, boolean isDescending) throws DataException
  {
    String query = null;
    if (isDescending)
    {
      query = "QrelatedContentByKeyDesc";
    }
    else
    {
      query = "QrelatedContentByKey";
    }

    DataBinder binder = new DataBinder();
    binder.putLocal("dLinkKey", key);
    ResultSet rset = ws.createResultSet(query, binder);
    DataResultSet drset = new DataResultSet();
    drset.copy(rset);

    return drset;
  }

  // get a list of parent sources related to the current content item
  protected static DataResultSet getRelatedParentSources(Workspace ws, String typeID,
                                                         String source, String docName) throws DataException
  {
    DataBinder binder = new DataBinder();
    binder.putLocal("dLinkTypeID", typeID);
    binder.putLocal("dSource", source);
    binder.putLocal("dDocName", docName);
    ResultSet rset = ws.createResultSet("QrelatedContentParentSources", binder);
    DataResultSet drset = new DataResultSet();
    drset.copy(rset);

    return drset;
  }

  // get related parent content items from the given parent source
  protected static DataResultSet getRelatedParentsBySource(Workspace ws, String typeID,
                                                           String source, String docID,
                                                           String docName, boolean isLinkByName,
                                                           String relatedSource) throws DataException
  {
    ResultSet rset = null;
    // CS uses named queries; other sources build SQL joining the source table with its table of
    // the same name plus "RM".
    if (relatedSource.equals("CS"))
    {
      String query = null;
      if (isLinkByName)
      {
        query = "QrelatedContentParentsByDocName";
      }
      else
      {
        query = "QrelatedContentParentsByDocID";
      }
      DataBinder binder = new DataBinder();
      binder.putLocal("dLinkTypeID", typeID);
      binder.putLocal("dSource", source);
      binder.putLocal("dID", docID);
      binder.putLocal("dDocName", docName);
      rset = ws.createResultSet(query, binder);
    }
    else
    {
      String extTableName = null;
      String extRMTableName = null;
      try
      {
        // getTableName throws for a source with no table; the exception is swallowed and no query
        // runs for that source.
        extTableName = RelatedExternalUtils.getTableName(relatedSource);
        extRMTableName = extTableName + "RM";
      }
      catch (DataException e)
      {
        // ignore, there is no table for this source
      }
      if (extTableName != null)
      {
        // set up the doc item part of the sql clause
        String docItemClause = null;
        if (isLinkByName)
        {
          // String values go through escapeSqlString and numeric ones through toSqlNumber before
          // they are concatenated into the SQL.
          docItemClause = "AND RelatedContent.dDocName = '" + escapeSqlString(docName) + "'\r\n";
        }
        else
        {
          docItemClause = "AND RelatedContent.dID = " + toSqlNumber(docID) + "\r\n";
        }

        // generate a query for the given parent source
        String sql = "SELECT RelatedContent.dParentSource AS dSource, RelatedContent.dOrderID, " +
                     extTableName + ".*, " +
                     extRMTableName + ".*\r\n" +
                     "FROM RelatedContent, " +
                     extTableName + ", " +
                     extRMTableName + "\r\n" +
                     "WHERE RelatedContent.dLinkTypeID = " + toSqlNumber(typeID) + "\r\n" +
                     "AND RelatedContent.dSource = '" + escapeSqlString(source) + "'\r\n" + docItemClause +
                     "AND RelatedContent.dIsParent = 0\r\n" +
                     "AND RelatedContent.dParentSource = '" + escapeSqlString(relatedSource) + "'\r\n" +
                     "AND RelatedContent.dParentID = " + extTableName + ".dID\r\n" +
                     "AND " + extTableName + ".dID = " + extRMTableName + ".dID\r\n";
        rset = ws.createResultSetSQL(sql);
      }
    }
    DataResultSet drset = new DataResultSet();
    drset.copy(rset);

    return drset;
  }

  // escape a value for use inside a quoted sql string literal
  private static String escapeSqlString(String value)
  {
    if (value == null)
    {
      return null;
    }
    // Quotes are doubled, e.g. O'Brien becomes O''Brien, so the value stays inside one quoted
    // literal.
    return value.replace("'", "''");
  }

  // format a value for use as a numeric sql literal
  private static String toSqlNumber(String value) throws DataException
  {
    try
    {
      // The value is parsed and printed again, so " 42 " becomes "42". Null, text or a number
      // outside the long range ends as a DataException, since NullPointerException and
      // NumberFormatException are both RuntimeExceptions.
      return Long.toString(Long.parseLong(value.trim()));
    }
    catch (RuntimeException e)
    {
      throw new DataException("Invalid numeric value: " + value);
    }
  }

  // get the sources for a list of related content items
  protected static DataResultSet getRelatedSources(Workspace ws, Properties linkKeyMap) throws DataException
  {
    ResultSet rset = null;
    // One DISTINCT query covers every key, with the key tests joined by OR.
    String sql = "SELECT DISTINCT dSource AS dSource FROM RelatedContent WHERE (";
    if (linkKeyMap.size() != 0)
    {
      boolean isFirst = true;
      Enumeration en = linkKeyMap.keys();
      while (en.hasMoreElements())
      {
        String curKey = (String)en.nextElement();
        if (!isFirst)
        {
          sql += " OR ";
        }
        sql += "dLinkKey = '" + escapeSqlString(curKey) + "'";
        isFirst = false;
      }
      sql += ")";
      rset = ws.createResultSetSQL(sql);
    }
    DataResultSet drset = new DataResultSet();
    drset.copy(rset);

    return drset;
  }
  
  // get related content items from the given source
  protected static DataResultSet getRelatedContentBySource(Workspace ws, Properties linkKeyMap,
                                                           boolean isLinkByName,
                                                           String relatedSource) throws DataException
  {
    if (linkKeyMap.isEmpty())
    {
      return null;
    }
    Enumeration en = linkKeyMap.keys();
    String linkKey = null;
    ResultSet rset = null;
    if (relatedSource.equals("CS"))
    {
      String query = null;
      if (isLinkByName)
      {
        String keyClause = "(";
        boolean isFirst = true;
        while (en.hasMoreElements())
        {
          String curKey = (String)en.nextElement();
          if (!isFirst)
          {
            keyClause += " OR ";
          }
          keyClause += "dLinkKey = '" + escapeSqlString(curKey) + "'";
          isFirst = false;
        }
        keyClause += ")";
        // Only the highest dID revision of each dDocName is joined. Ordering by dDocName keeps
        // rows of one name adjacent, which the duplicate filter depends on.
        String sql = "SELECT RelatedContent.dSource, RelatedContent.dOrderID, Revisions.*, DocMeta.* FROM RelatedContent, Revisions, DocMeta WHERE " +
                     keyClause + " AND RelatedContent.dSource = 'CS'" +
                     " AND RelatedContent.dDocName = Revisions.dDocName" +
                     " AND Revisions.dID = DocMeta.dID" +
                     " AND Revisions.dID = (SELECT MAX(dID) FROM Revisions WHERE dDocName = RelatedContent.dDocName)" +
                     " ORDER BY Revisions.dDocName, Revisions.dID DESC";
        rset = ws.createResultSetSQL(sql);
      }
      else
      {
        query = "QrelatedContentByDocID";
        // Only one key from the map is queried on this path.
        linkKey = (String)en.nextElement();
        DataBinder binder = new DataBinder();
        binder.putLocal("dLinkKey", linkKey);
        rset = ws.createResultSet(query, binder);
      }
    }
    else
    {
      linkKey = (String)en.nextElement();
      String extTableName = null;
      String extRMTableName = null;
      try
      {
        extTableName = RelatedExternalUtils.getTableName(relatedSource);
        extRMTableName = extTableName + "RM";
      }
      catch (DataException e)
      {
        // ignore, there is no table for this source
      }
      if (extTableName != null)
      {
        // generate a query for the given source
        String sql = "SELECT RelatedContent.dSource, RelatedContent.dOrderID, " +
                     extTableName + ".*, " +
                     extRMTableName + ".*\r\n" +
                     "FROM RelatedContent, " +
                     extTableName + ", " +
                     extRMTableName + "\r\n" +
                     "WHERE RelatedContent.dLinkKey = '" + escapeSqlString(linkKey) + "'\r\n" +
                     "AND RelatedContent.dSource = '" + escapeSqlString(relatedSource) + "'\r\n" +
                     "AND RelatedContent.dID = " + extTableName + ".dID\r\n" +
                     "AND " + extTableName + ".dID = " + extRMTableName + ".dID\r\n";
        rset = ws.createResultSetSQL(sql);
      }
    }
    DataResultSet drset = new DataResultSet();
    drset.copy(rset);

    return drset;
  }

  // get the link key for the document and type
  protected static String getLinkKey(Workspace ws, String typeID,
                                     String source, String docID, String docName,
                                     boolean isLinkByName, boolean isParentClass)
    throws DataException
  {
    // Only the first key is requested, and null is returned when the document has none.
    Properties keyMap = getLinkKeys(ws, typeID, source, docID, docName, isLinkByName, isParentClass, false);
    Enumeration en = keyMap.keys();
    String key = null;
    if (en.hasMoreElements())
    {
      key = (String)en.nextElement();
    }
    return key;
  }

  // get a list of related link keys for a given type and given document
  // this may be more than one for peer to peer, or one for chained list and
  // parent
  protected static Properties getLinkKeys(Workspace ws, String typeID, String source,
                                          String docID, String docName,
                                          boolean isLinkByName, boolean isParentClass,
                                          boolean isGetAllKeys)
    throws DataException
  {
    // query for a unique key based on type and doc
    DataBinder binder = new DataBinder();
    binder.putLocal("dLinkTypeID", typeID);
    binder.putLocal("dSource", source);
    binder.putLocal("dID", docID);
    binder.putLocal("dDocName", docName);
    // dIsParent selects the parent row or the child rows of the document for this type.
    RelatedCommonUtils.putBoolValue(binder, "dIsParent", isParentClass, false);

    // get the link keys
    String query = null;
    if (isLinkByName)
    {
      query = "QrelatedContentKeyByDocName";
    }
    else
    {
      query = "QrelatedContentKeyByDocID";
    }
    ResultSet rset = ws.createResultSet(query, binder);
    DataResultSet drset = new DataResultSet();
    drset.copy(rset);

    // fill the properties map with the current link key
    Properties keyMap = new Properties();
    drset.first();
    while (drset.isRowPresent())
    {
      String linkKey = ResultSetUtils.getValue(drset, "dLinkKey");
      // The map serves as a set; a key seen twice is stored once.
      keyMap.put(linkKey, "1");

      // only get more than one key if that is what is asked for
      if (!isGetAllKeys)
      {
        // With isGetAllKeys false the loop stops after the first row.
        break;
      }

      drset.next();
    }

    return keyMap;
  }

  // filter out the content item duplicates and link by name duplicates
  protected static DataResultSet filterRelatedContent(DataResultSet drset, String source, String docID,
                                                      String docName, boolean isLinkByName,
                                                      boolean isChainedList)
  {
    if (drset == null)
    {
      return null;
    }

    // filter out link by name duplicates
    DataResultSet filteredSet = new DataResultSet();
    // The filtered set has the same columns but starts with no rows.
    filteredSet.copyFieldInfo(drset);
    String prevSource = null;
    String prevDocName = null;

    drset.first();
    while (drset.isRowPresent())
    {
      String curSource = ResultSetUtils.getValue(drset, "dSource");
      String curDocID = ResultSetUtils.getValue(drset, "dID");
      String curDocName = ResultSetUtils.getValue(drset, "dDocName");
      boolean isInclude = false;

      if (isLinkByName)
      {
        // don't include the currently checked in for a version-based relationship
        if (curSource.equals(source) && curDocName.equals(docName) && !isChainedList)
        {
          isInclude = false;
        }
        // dont include any other relation of the same version-based relationship
        else if (curSource.equals(prevSource) && curDocName.equals(prevDocName))
        {
          isInclude = false;
        }
        else
        {
          isInclude = true;
        }
      }
      else
      {
        // include everything for a chained list
        if (isChainedList)
        {
          isInclude = true;
        }
        else if (!curSource.equals(source) || !curDocID.equals(docID))
        {
          isInclude = true;
        }
      }

      if (isInclude)
      {
        Vector currentRow = drset.getCurrentRowValues();
        filteredSet.addRow(currentRow);
      }

      // The previous values advance even for excluded rows, so only adjacent rows with the same
      // source and name count as duplicates.
      prevSource = curSource;
      prevDocName = curDocName;
      drset.next();
    }

    return filteredSet;
  }

  // add a related content row to the database
  protected static int addRelatedContentDatabaseRow(Workspace ws, String linkKey, String typeID,
                                                    String source, String docID, String docName, int orderID,
                                                    boolean isParentClass, String parentSource,
                                                    String parentID, String parentName)
    throws DataException
  {
    DataBinder binder = new DataBinder();
    binder.putLocal("dLinkKey", linkKey);
    binder.putLocal("dLinkTypeID", typeID);
    binder.putLocal("dSource", source);
    binder.putLocal("dID", docID);
    binder.putLocal("dDocName", docName);
    binder.putLocal("dOrderID", orderID + "");
    binder.putLocal("dIsMarkedDelete", "0");
    binder.putLocal("dNumberLinked", "0");

    Date currentDate = new Date();
    String currentDateStr = LocaleResources.m_odbcFormat.format(currentDate, null);
    binder.putLocal("dLastModifiedDate", currentDateStr);

    // set up primary parent
    if (isParentClass)
    {
      String isParentStr = "0";
      // dIsParent is 1 only on the row for the parent document itself, matched by source and dID.
      if (source.equals(parentSource) && docID.equals(parentID))
      {
        isParentStr = "1";
      }
      binder.putLocal("dIsParent", isParentStr);
      binder.putLocal("dParentSource", parentSource);
      binder.putLocal("dParentID", parentID);
      binder.putLocal("dParentName", parentName);
    }
    else
    {
      binder.putLocal("dIsParent", "0");
      binder.putLocal("dParentSource", "");
      // Classes that are not parent classes store no parent: an empty source and name and
      // dParentID -1.
      binder.putLocal("dParentID", "-1");
      binder.putLocal("dParentName", "");
    }

    ws.execute("IrelatedContent", binder);

    // delete deleted row, if any
    String primaryKeys = docID + "," +
                         linkKey + "," +
                         source;
    // dPrimaryKeys is built as "dID,dLinkKey,dSource", the same column order deleteRelatedRows
    // records in the history, e.g. "123,abc,CS". Any history entry for this same row is cleared
    // once the row exists again.
    binder.putLocal("dPrimaryKeys", primaryKeys);
    ws.execute("DrelatedContentDeletedRows", binder);

    // The value returned is the next free order; callers in this file keep their own counter.
    orderID++;

    return orderID;
  }

  // find the next order id for a given attachment
  protected static int getNextOrderID(Workspace ws, String linkKey) throws DataException
  {
    DataBinder binder = new DataBinder();
    binder.putLocal("dLinkKey", linkKey);
    ResultSet rset = ws.createResultSet("QrelatedContentMaxOrderID", binder);
    int orderID = -1;
    // With no result, orderID stays -1 and the method returns 0. A row with an unparsable or empty
    // dOrderID parses as 0 and returns 1. A maximum of 4 returns 5.
    String orderIDStr = "0";
    if (!rset.isEmpty())
    {
      orderIDStr = ResultSetUtils.getValue(rset, "dOrderID");
      orderID = NumberUtils.parseInteger(orderIDStr, 0);
    }

    orderID++;
    return orderID;
  }

  // combine two peer to peer relations using a single query
  public static int combinePeerToPeerRelations(Workspace ws, String linkKey, String oldLinkKey,
                                               int orderID)
    throws DataException
  {
    DataBinder binder = new DataBinder();
    binder.putLocal("dLinkKey", linkKey);
    binder.putLocal("oldLinkKey", oldLinkKey);
    // addOrderID is passed as orderID - 1. The returned order advances by the number of rows the
    // update touched; e.g. orderID 5 with 3 rows moved returns 8, so later items continue after
    // the merged ones.
    binder.putLocal("addOrderID", (orderID - 1) + "");
    long numRows =  ws.execute("UrelatedContentLinkKeyOrderID", binder);
    orderID += numRows;
    return orderID;
  }

  // update the number linked attachment in the database
  protected static void updateNumberLinked(Workspace ws, String linkKey)
    throws DataException
  {
    DataResultSet drset = getContentByKey(ws, linkKey, false);
    // The stored count is the number of rows currently under the key, including the parent row.
    int numLinked = drset.getNumRows();
    DataBinder binder = new DataBinder();
    binder.putLocal("dLinkKey", linkKey);
    binder.putLocal("dNumberLinked", "" + numLinked);
    ws.execute("UrelatedContentNumLinkedByKey", binder);
  }

  // delete a content item from the content server
  public static void deleteContentItem(Workspace ws, String source, String docID,
                                       String docName, boolean isAllRevisions)
    throws DataException
  {
    DataBinder binder = new DataBinder();

    // work off the end of related content
    // step 1:
    // find link key, do a number linked = number linked -1
    source = RelatedExternalUtils.normalizeSource(source);
    // Sources other than CS have only IDs, so every lookup and delete on this path goes by dID.
    if (!source.equals("CS"))
    {
      binder.putLocal("dSource", source);
      binder.putLocal("dID", docID);
      ResultSet rsetByParentID = ws.createResultSet("QrelatedContentByParentID", binder);
      DataResultSet drsetByParentID = new DataResultSet();
      drsetByParentID.copy(rsetByParentID);
      drsetByParentID.first();
      while (drsetByParentID.isRowPresent())
      {
        // delete all rows of the relations this item is the parent of
        String linkKey = ResultSetUtils.getValue(drsetByParentID, "dLinkKey");
        binder.putLocal("dLinkKey", linkKey);
        // Every row of a relation this item is the parent of is deleted, not only the item's own
        // row.
        ws.execute("DrelatedContentByKey", binder);
        drsetByParentID.next();
      }

      // step 2:
      // set number linked for all children - 1
      ws.execute("UrelatedContentDecrementNumberLinked", binder);

      // step 3:
      // delete from primary table
      ws.execute("DrelatedContentByDocID", binder);
    }
    else
    {
      // are we deleting all revisions of the checked in document?
      if (isAllRevisions)
      {
        binder.putLocal("dSource", source);
        binder.putLocal("dDocName", docName);

        // for parent sources
        ResultSet rsetByParentName = ws.createResultSet("QrelatedContentByParentName", binder);
        DataResultSet drsetByParentName = new DataResultSet();
        drsetByParentName.copy(rsetByParentName);
        drsetByParentName.first();
        while (drsetByParentName.isRowPresent())
        {
          // delete from primary table, row by row
          String linkKey = ResultSetUtils.getValue(drsetByParentName, "dLinkKey");
          binder.putLocal("dLinkKey", linkKey);
          ws.execute("DrelatedContentByKey", binder);
          drsetByParentName.next();
        }

        // for child sources
        binder.putLocal("dSource", "CS");
        binder.putLocal("dDocName", docName);
        ResultSet rset = ws.createResultSet("QrelatedContentKeyByDocNameAll", binder);
        DataResultSet drset = new DataResultSet();
        drset.copy(rset);
        drset.first();
        while (drset.isRowPresent())
        {
          // step 2:
          // set number linked for all children - 1
          String linkKey = ResultSetUtils.getValue(drset, "dLinkKey");
          binder.putLocal("dLinkKey", linkKey);
          ws.execute("UrelatedContentDecrementNumberLinked2", binder);
          drset.next();
        }

        // step 3:
        // delete from primary table
        ws.execute("DrelatedContentByDocName", binder);
      }
      else
      {
        // get a list of link by name and link by id types
        Vector linkByIDList = new Vector();
        Vector linkByNameList = new Vector();
        DataResultSet relatedTypeSet = RelatedTypeUtils.getTypes(ws);
        relatedTypeSet.first();
        while (relatedTypeSet.isRowPresent())
        {
          String typeID = ResultSetUtils.getValue(relatedTypeSet, "dLinkTypeID");
          boolean isLinkByName = RelatedCommonUtils.getBoolValue(relatedTypeSet,
                                                                 "dIsLinkByName", false);
          if (isLinkByName)
          {
            linkByNameList.addElement(typeID);
          }
          else
          {
            linkByIDList.addElement(typeID);
          }
          relatedTypeSet.next();
        }
        int numLinkByID = linkByIDList.size();
        int numLinkByName = linkByNameList.size();

        // mark the link by name rows of this revision for deletion;
        // link by id rows are deleted below
        if (numLinkByName > 0)
        {
          // Link by name rows of this revision are only marked here; removeMarkedForDeletion
          // removes them later.
          String sql = "UPDATE RelatedContent SET dIsMarkedDelete = 1 WHERE dSource = 'CS' AND dID = " + toSqlNumber(docID);

          if (numLinkByID == 1)
          {
            String curTypeID = (String)linkByIDList.elementAt(0);
            sql += " AND NOT dLinkTypeID = " + toSqlNumber(curTypeID);
          }
          else if (numLinkByID > 0)
          {
            sql += " AND (";
            for (int i = 0; i < numLinkByName; ++i)
            {
              String curTypeID = (String)linkByNameList.elementAt(i);
              if (i > 0)
              {
                sql += " OR ";
              }
              sql += "dLinkTypeID = " + toSqlNumber(curTypeID);
            }
            sql += ")";
          }

          ws.executeSQL(sql);
        }

        // fix up number linked and delete rows for link by id relations
        if (numLinkByID > 0)
        {
          // get all link keys for all link by id relations
          String linkKey;
          String sql = "SELECT dLinkKey FROM RelatedContent WHERE dSource = 'CS' AND dID = " + toSqlNumber(docID);
          String extraSql = "";
          if (numLinkByName == 1)
          {
            String curTypeID = (String)linkByNameList.elementAt(0);
            extraSql = " AND NOT dLinkTypeID = " + toSqlNumber(curTypeID);
          }
          else if (numLinkByName > 0)
          {
            extraSql = " AND (";
            for (int i = 0; i < numLinkByID; ++i)
            {
              String curTypeID = (String)linkByIDList.elementAt(i);
              if (i > 0)
              {
                extraSql += " OR ";
              }
              extraSql += "dLinkTypeID = " + toSqlNumber(curTypeID);
            }
            extraSql += ")";
          }

          sql += extraSql;
          ResultSet rset = ws.createResultSetSQL(sql);
          DataResultSet drset = new DataResultSet();
          drset.copy(rset);
          drset.first();
          while (drset.isRowPresent())
          {
            // step 2:
            // set number linked for all children - 1
            linkKey = ResultSetUtils.getValue(drset, "dLinkKey");
            binder.putLocal("dLinkKey", linkKey);
            ws.execute("UrelatedContentDecrementNumberLinked2", binder);
            drset.next();
          }

          // step 3:
          // delete all rows for these relations
          sql = "DELETE FROM RelatedContent WHERE dSource = 'CS' AND dID = " + toSqlNumber(docID) + extraSql;
          // The delete reuses extraSql, so it hits the same type filter as the select that
          // decremented the counts.
          ws.executeSQL(sql);
        }
      }
    }

    // step 4:
    // delete the parent, or all rows for which the number linked is 0
    ws.execute("DrelatedContentByNumberLinked", null);
  }

  // remove all marked for deletion rows of the given type
  public static void removeMarkedForDeletion(Workspace ws, String typeID) throws DataException
  {
    // step 1:
    // set number linked for all children - 1
    DataBinder binder = new DataBinder();
    binder.putLocal("dLinkTypeID", typeID);
    // Counts are decremented while the marked rows still exist, before they are deleted and before
    // the zero-count sweep.
    ws.execute("UrelatedContentDecrementNumberLinked3", binder);

    // step 2:
    // delete from primary table
    ws.execute("DrelatedContentMarkedDelete", binder);

    // step 3:
    // delete the parent, or all rows for which the number linked is 0
    ws.execute("DrelatedContentByNumberLinked", binder);
  }

  // delete all the relevant table rows based on the select and delete queries,
  // recording the deleted rows in the table modification history
  public static void deleteRelatedRows(Workspace ws, DataBinder binder,
                                       String selectQuery, String deleteQuery)
    throws DataException
  {
    // The select must run before the delete, since the history entry is built from the rows while
    // they still exist; reversing the two calls would record nothing.
    ResultSet rset = ws.createResultSet(selectQuery, binder);
    DataResultSet drset = new DataResultSet();
    drset.copy(rset);

    // record the rows in the table modification history
    TableModHistoryUtils.insertEntry(ws, "RelatedContent", drset, "dID,dLinkKey,dSource", true, false);

    // do the actual delete
    ws.execute(deleteQuery, binder);
  }

}
