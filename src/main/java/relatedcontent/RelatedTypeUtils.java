package relatedcontent;

import intradoc.common.LocaleResources;
import intradoc.common.NumberUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;

import java.util.Properties;
import java.util.Vector;

/**
 * This class contains utilities for related content type.
 */
public class RelatedTypeUtils
{
  /** All link classes*/
  public static String[][] m_classValues =
  {
    { "PP", "Peer-to-Peer" },
    { "CL", "Chained List" }, { "PC", "Parent-Child" },
    { "CR", "Cross-Reference" }
  };

  /** Class result set */
  protected static DataResultSet m_classSet = null;

  /** Class ID to name map */
  protected static Properties m_classIDNameMap = null;

  /**
   * Get the list of link classes.
   *
   * @return DataResultSet of class info
   */
  static public DataResultSet getClasses()
  {
    // return cached copy if exists
    if (m_classSet != null)
    {
      // The same cached instance is returned to every caller, so changes a caller makes to it are
      // seen by later callers.
      return m_classSet;
    }

    // create map
    Properties classIDNameMap = new Properties();

    // create result set
    String[] fields = new String[] { "dLinkClassID", "dLinkClassName" };
    DataResultSet drset = new DataResultSet(fields);
    int numClasses = m_classValues.length;
    for (int i = 0; i < numClasses; ++i)
    {
      String classID = m_classValues[i][0];
      String className = m_classValues[i][1];
      Vector row = new Vector();
      row.addElement(classID);
      row.addElement(className);
      drset.addRow(row);

      // add to map
      classIDNameMap.put(classID, className);
    }
    // The map is assigned before m_classSet, so whenever the cached set is non-null the map is
    // also set.
    m_classIDNameMap = classIDNameMap;

    // cache and return result set
    m_classSet = drset;
    return drset;
  }

  /**
   * Get the link class name for the supplied link class ID.
   *
   * @param classID class ID
   * @return class name or null if not found
   */
  public static String getClassName(String classID)
  {
    // must have map
    if (m_classIDNameMap == null)
    {
      // getClasses fills the map as a side effect, even when it builds nothing else.
      getClasses();
    }
    // An unknown ID returns null, which addType treats as invalid and mergeClassName skips.
    String className = m_classIDNameMap.getProperty(classID);
    return className;
  }

  /**
   * Add the link class name to each row of the supplied result set.
   *
   * @param drset result set (in/out)
   * @throws DataException
   */
  public static void mergeClassName(DataResultSet drset) throws DataException
  {
    // get class id index
    int classIDIndex = ResultSetUtils.getIndexMustExist(drset, "dLinkClassID");

    // add the field if not already
    FieldInfo fi = new FieldInfo();
    // The column is appended only if it is missing, so repeated merges do not duplicate it.
    if (!drset.getFieldInfo("dLinkClassName", fi))
    {
      fi.m_name = "dLinkClassName";
      fi.m_type = 6;
      Vector fieldList = new Vector();
      fieldList.add(fi);
      drset.appendFields(fieldList);
    }
    int classNameIndex = ResultSetUtils.getIndexMustExist(drset, "dLinkClassName");

    // for each row add the class name
    int currentRow = drset.getCurrentRow();
    for (drset.first(); drset.isRowPresent(); drset.next())
    {
      // get class ID of current row
      String classID = drset.getStringValue(classIDIndex);
      String className = RelatedTypeUtils.getClassName(classID);
      // Rows with an unknown class ID keep whatever value the column already held.
      if (className != null)
      {
        drset.setCurrentValue(classNameIndex, className);
      }
    }
    drset.setCurrentRow(currentRow);
  }

  /**
   * Is class a Peer-to-Peer type?
   */
  public static boolean isPeerToPeerClass(String classID)
  {
    // classID must be non-null in all of these checks, because equals is called on it.
    return classID.equals("PP");
  }

  /**
   * Is class a Chained-list type?
   */
  public static boolean isChainedListClass(String classID)
  {
    return classID.equals("CL");
  }

  /**
   * Is class a Parent-Child type?
   */
  public static boolean isParentChildClass(String classID)
  {
    return classID.equals("PC");
  }

  /**
   * Is class a Cross-reference type?
   */
  public static boolean isCrossReferenceClass(String classID)
  {
    return classID.equals("CR");
  }

  /**
   * Is class a parent type(something-Child)?
   */
  public static boolean isParentClass(String classID)
  {
    // Both Parent-Child and Cross-Reference count as parent classes, so both receive a destination
    // name.
    boolean isParentChild = isParentChildClass(classID);
    boolean isCrossRef = isCrossReferenceClass(classID);
    if (!isParentChild && !isCrossRef)
    {
      return false;
    }
    return true;
  }

  /**
   * Is type supersede? Only if class is chained-list type and is system type.
   */
  public static boolean isSupersedeClass(String classID, boolean isSystem)
  {
    // A user-defined chained-list type is not a supersede type, because only the system one is.
    boolean isChainedList = isChainedListClass(classID);
    if (isChainedList && isSystem)
    {
      return true;
    }
    return false;
  }

  /**
   * Get list of types.
   *
   * @param ws workspace
   * @return DataResultSet of types
   * @throws DataException
   */
  static public DataResultSet getTypes(Workspace ws) throws DataException
  {
    return getTypes(ws, false);
  }

  /**
   * Get list of types.
   *
   * @param ws workspace
   * @param isIncludeClassName is link class name needed in returned result set?
   * @return DataResultSet of types
   * @throws DataException
   */
  static public DataResultSet getTypes(Workspace ws, boolean isIncludeClassName)
    throws DataException
  {
    ResultSet rset = ws.createResultSet("QrelatedTypes", null);
    DataResultSet drset = new DataResultSet();
    drset.copy(rset);

    // add the class name if requested
    if (isIncludeClassName)
    {
      RelatedTypeUtils.mergeClassName(drset);
    }
    return drset;
  }

  /**
   * Get info about type based on supplied typeID. Link class name is included.
   *
   * @param ws workspace
   * @param typeID type ID
   * @return DataResultSet of all type info
   * @throws DataException
   */
  static public DataResultSet getTypeInfo(Workspace ws, String typeID)
    throws DataException
  {
    // check for type ID
    if (typeID == null || typeID.equals(""))
    {
      String errorMsg =
        LocaleResources.getString("csRelatedTypeIDMissing", null);
      throw new DataException(errorMsg);
    }

    // execute query
    DataBinder binder = new DataBinder();
    binder.putLocal("dLinkTypeID", typeID);
    ResultSet rset = ws.createResultSet("QrelatedTypesByID", binder);
    // An empty result means the type ID does not exist.
    if (rset.isEmpty())
    {
      String errorMsg =
        LocaleResources.getString("csRelatedTypeIDNotExists", null, typeID);
      throw new DataException(errorMsg);
    }

    // return result set with link class name included
    DataResultSet drset = new DataResultSet();
    drset.copy(rset);
    RelatedTypeUtils.mergeClassName(drset);
    return drset;
  }

  /**
   * Get info about type based on supplied name.
   *
   * @param ws workspace
   * @param name type name to check
   * @param isAllowMissing is missing type allowed
   * @return DataResultSet of all type info
   * @throws DataException
   */
  static public DataResultSet getTypeInfoByName(Workspace ws, String name,
    boolean isAllowMissing) throws DataException
  {
    // check for type name
    if (name == null || name.equals(""))
    {
      String errorMsg =
        LocaleResources.getString("csRelatedTypeNameMissing", null);
      throw new DataException(errorMsg);
    }

    // execute query
    DataBinder binder = new DataBinder();
    binder.putLocal("dLinkTypeName", name);
    ResultSet rset = ws.createResultSet("QrelatedTypesByName", binder);
    // With isAllowMissing set, an empty set is returned instead of an error, and the merge on it
    // changes nothing.
    if (rset.isEmpty() && !isAllowMissing)
    {
      String errorMsg =
        LocaleResources.getString("csRelatedTypeNameNotExists", null, name);
      throw new DataException(errorMsg);
    }

    // return result set with link class name included
    DataResultSet drset = new DataResultSet();
    drset.copy(rset);
    RelatedTypeUtils.mergeClassName(drset);
    return drset;
  }

  /**
   * Add a new type.
   *
   * @param ws workspace
   * @param classID classID
   * @param name type name
   * @param destName destination name (optional)
   * @param isLinkByName is type used for linking by name?
   * @return new typeID
   * @throws DataException
   */
  public static String addType(Workspace ws, String classID, String name,
    String destName, boolean isLinkByName) throws DataException
  {
    // check for class ID
    if (classID == null || classID.equals(""))
    {
      String errorMsg =
        LocaleResources.getString("csRelatedTypeClassIDMissing", null);
      throw new DataException(errorMsg);
    }

    // check for valid link class
    String className = RelatedTypeUtils.getClassName(classID);
    if (className == null)
    {
      String errorMsg =
        LocaleResources.getString("csRelatedTypeClassIDNotExists", null,
          classID);
      throw new DataException(errorMsg);
    }

    // check that name is valid and not redundant
    checkNameExists(ws, name);

    // get destination name
    destName = generateDestinationName(classID, name, destName);

    // auto-number type ID
    ResultSet rset = ws.createResultSet("QrelatedTypesMaxID", null);
    // The new ID is the current maximum plus one. For example, a maximum of "7" gives "8". An
    // empty or non-numeric maximum parses as 0, so the first ID is "1".
    String typeID = ResultSetUtils.getValue(rset, "dLinkTypeID");
    int typeIDInt = NumberUtils.parseInteger(typeID, 0);
    ++typeIDInt;
    typeID = "" + typeIDInt;

    // create new type
    DataBinder binder = new DataBinder();
    binder.putLocal("dLinkTypeID", typeID);
    binder.putLocal("dLinkClassID", classID);
    binder.putLocal("dLinkTypeName", name);
    binder.putLocal("dLinkTypeDestName", destName);
    RelatedCommonUtils.putBoolValue(binder, "dIsLinkByName", isLinkByName,
      false);
    // Types created here are never system types.
    binder.putLocal("dIsSystemLink", "0");
    ws.execute("IrelatedType", binder);

    return typeID;
  }

  /**
   * Edit type.
   *
   * @param ws workspace
   * @param typeID type ID
   * @param name type name
   * @param destName destination name (optional)
   * @param isLinkByName is type used for linking by name?
   * @return DataResultSet of old type info
   * @throws DataException
   */
  public static DataResultSet editType(Workspace ws, String typeID,
    String name, String destName, boolean isLinkByName)
    throws DataException
  {
    // check for valid type
    DataResultSet drset = RelatedTypeUtils.getTypeInfo(ws, typeID);

    // handle supersede type
    boolean isSystem =
      RelatedCommonUtils.getBoolValue(drset, "dIsSystemLink", false);
    String classID = ResultSetUtils.getValue(drset, "dLinkClassID");
    if (isSupersedeClass(classID, isSystem))
    {
      // The supersede check runs before any update, so a rejected edit leaves the type unchanged.
      checkSupersedeTypeEdit(ws, drset, typeID, isLinkByName);
    }

    // check system type changes
    String oldName = ResultSetUtils.getValue(drset, "dLinkTypeName");
    // System types always keep their stored name and destination name, and blank input also keeps
    // the stored values. The name is checked only when it changes, so saving the same name does
    // not fail against the type's own row.
    if (isSystem || name == null || name.trim().equals(""))
    {
      name = oldName;
    }
    else if (!name.equals(oldName))
    {
      // check that name is valid and not redundant
      checkNameExists(ws, name);
    }

    // check destination name
    String oldDestName = ResultSetUtils.getValue(drset, "dLinkTypeDestName");
    if (isSystem || destName == null || destName.trim().equals(""))
    {
      destName = oldDestName;
    }
    else
    {
      // The destination name is regenerated from the possibly new type name. For non-parent
      // classes it becomes "".
      destName = generateDestinationName(classID, name, destName);
    }

    // edit type
    DataBinder binder = new DataBinder();
    binder.putLocal("dLinkTypeID", typeID);
    binder.putLocal("dLinkTypeName", name);
    binder.putLocal("dLinkTypeDestName", destName);
    RelatedCommonUtils.putBoolValue(binder, "dIsLinkByName", isLinkByName, false);
    ws.execute("UrelatedType", binder);

    // delete all marked for deletion entries
    if (!isLinkByName)
    {
      // With link-by-name off, entries of this type that are marked for deletion are removed.
      RelatedContentUtils.removeMarkedForDeletion(ws, typeID);
    }
    // The returned set holds the type info as it was before the edit.
    return drset;
  }

  /**
   * Delete type.
   *
   * @param ws workspace
   * @param typeID type ID
   * @return DataResultSet of deleted type info
   * @throws DataException
   */
  public static DataResultSet deleteType(Workspace ws, String typeID)
    throws DataException
  {
    // check for valid type id
    DataResultSet drset = RelatedTypeUtils.getTypeInfo(ws, typeID);
    String name = ResultSetUtils.getValue(drset, "dLinkTypeName");

    // check for system type
    boolean isSystem =
      RelatedCommonUtils.getBoolValue(drset, "dIsSystemLink", false);
    // System types cannot be deleted, and neither can types still used by links.
    if (isSystem)
    {
      String errorMsg =
        LocaleResources.getString("csRelatedTypeIsSystemType", null, name);
      throw new DataException(errorMsg);
    }

    // check for type in use
    if (isTypeInUse(ws, typeID))
    {
      String errorMsg =
        LocaleResources.getString("csRelatedTypeInUse", null, name);
      throw new DataException(errorMsg);
    }

    // delete the type
    DataBinder binder = new DataBinder();
    binder.putLocal("dLinkTypeID", typeID);
    ws.execute("DrelatedType", binder);

    return drset;
  }

  /**
   * Check if name exists, also checking for invalid names.
   *
   * @param ws workspace
   * @param name name to check
   * @throws DataException
   */
  protected static void checkNameExists(Workspace ws, String name)
    throws DataException
  {
    // check for existing name
    DataResultSet drset = getTypeInfoByName(ws, name, true);
    // A non-empty result means the name is already taken. Null or empty names are rejected by
    // getTypeInfoByName before the query runs.
    if (!drset.isEmpty())
    {
      String errorMsg =
        LocaleResources.getString("csRelatedTypeNameExists", null, name);
      throw new DataException(errorMsg);
    }
  }

  /**
   * Generate the destination name.
   *
   * @param classID classID
   * @param name type name
   * @param destName destination name
   * @return generated destination name
   */
  protected static String generateDestinationName(String classID, String name,
    String destName)
  {
    // check destination name
    if (RelatedTypeUtils.isParentClass(classID))
    {
      // When no destination name is given, a parent type gets a default, so type "Contract" gets
      // "Contract (Parents)".
      if (destName == null || destName.equals(""))
      {
        // default destination name from type name
        destName = name + " (Parents)";
      }
    }
    else
    {
      // set destination name to "" if not parent type
      destName = "";
    }
    // Non-parent classes always get "", even if a destination name was supplied.
    return destName;
  }

  /**
   * Is the type currently used in a Link record.
   *
   * @param ws workspace
   * @param typeID type ID
   * @return true if type is in use, false otherwise
   * @throws DataException
   */
  protected static boolean isTypeInUse(Workspace ws, String typeID)
    throws DataException
  {
    DataBinder binder = new DataBinder();
    binder.putLocal("dLinkTypeID", typeID);
    ResultSet rset = ws.createResultSet("QrelatedContentByTypeID", binder);
    if (!rset.isEmpty())
    {
      return true;
    }
    return false;
  }

  /**
   * Check that link-by-name setting of a supersede type in use is not changed.
   *
   * @param ws workspace
   * @param oldTypeInfoSet DataResultSet of old type info
   * @param typeID type ID
   * @param isLinkByName is type used for linking by name?
   * @throws DataException
   */
  protected static void checkSupersedeTypeEdit(Workspace ws,
    DataResultSet oldTypeInfoSet, String typeID, boolean isLinkByName)
    throws DataException
  {
    // check that significant field(s) has not changed
    boolean oldIsLinkByName = RelatedCommonUtils.getBoolValue(oldTypeInfoSet, "dIsLinkByName", false);
    // An unchanged link-by-name setting always passes. A change is rejected only while links of
    // this type exist.
    if (isLinkByName == oldIsLinkByName)
    {
      return;
    }

    // check for type in use
    if (isTypeInUse(ws, typeID))
    {
      String errorMsg =
        LocaleResources.getString("csRelatedTypeCannotEditSupersede", null);
      throw new DataException(errorMsg);
    }
  }
}
