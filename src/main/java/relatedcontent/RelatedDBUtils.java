package relatedcontent;

import intradoc.common.ExecutionContext;
import intradoc.common.FileUtils;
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
import intradoc.resource.ResourceUtils;
import intradoc.server.DirectoryLocator;
import intradoc.server.IdcExtendedLoader;
import intradoc.shared.SharedObjects;

import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class RelatedDBUtils
{
  /** The types used are STRING, INT, BOOLEAN, and DATE.
   *  The strings for each field are: [field name], [field type], [field length]. */
  public static final String[][] m_relatedTypeFields =
    { { "dLinkTypeID", "INT", "4" },
      { "dLinkClassID", "STRING", "2" },
      { "dLinkTypeName", "STRING", "50" },
      { "dLinkTypeDestName", "STRING", "50" },
      { "dIsLinkByName", "BOOLEAN", "1" },
      { "dIsSystemLink", "BOOLEAN", "1" } };
  public static final String[] m_relatedTypePrimaryFields = { "dLinkTypeID" };

  public static final String[][] m_relatedContentFields =
    { { "dLinkKey", "STRING", "50" },
      { "dLinkTypeID", "INT", "4" },
      { "dSource", "STRING", "40" },
      { "dID", "INT", "4" },
      { "dDocName", "STRING", "40" },
      { "dOrderID", "INT", "4" },
      { "dIsParent", "BOOLEAN", "1" },
      { "dParentSource", "STRING", "40" },
      { "dParentID", "INT", "4" },
      { "dParentName", "STRING", "40" },
      { "dIsMarkedDelete", "BOOLEAN", "1" },
      { "dNumberLinked", "INT", "4" },
      { "dLastModifiedDate", "DATE", "8" }
      /** Note, when new fields are incorporated, check the import row routines,
       *  to see if  the import datasets are the same for each table,
       *  and whether any new columns introduced to the export set should be added.
       */
    };
  public static final String[] m_relatedContentPrimaryFields = { "dLinkKey", "dSource", "dID" };

  /* Caches used while importing: doc ID to doc name, doc ID to link key, and doc ID to next order ID. */
  public static Properties m_docIDNameMap = new Properties();
  public static Properties m_docIDKeyMap = new Properties();
  public static Properties m_docIDOrderMap = new Properties();
  /* The following maps columns in the origin table to the destination columns -- the exported
   * column names are uppercase. We need to map those names to the ones we use elsewhere and
   * in the new DB schema. */
  public static Properties m_columnTranslationMap = null;

  public static void exportRmaLinkTables( Workspace workspace, IdcExtendedLoader idcExtendedLoader ) throws DataException, ServiceException
  {
    /* Export all related content RMA link cross ref types. */
    exportTable( workspace, idcExtendedLoader, "RmaLinkTypes" );
    exportTable( workspace, idcExtendedLoader, "RmaLinks" );
    exportTable( workspace, idcExtendedLoader, "RmaCrossRefs" );
  }

  /* Exports the rows of a database table into HDA files in the app data directory. */
  public static void exportTable( Workspace workspace, IdcExtendedLoader idcExtendedLoader, String tableName ) throws DataException, ServiceException
  {
    boolean isTableExists = idcExtendedLoader.doesDBTableExist( tableName);
    if( ! isTableExists )
      return;

    String exportDir = DirectoryLocator.getAppDataDirectory() + "relatedcontent/exports/" + tableName.toLowerCase() + "/";
    File exportFile = new File( exportDir );

    /* Create/clear the export directory. */
    FileUtils.checkOrCreateDirectory( exportDir, 4 );
    FileUtils.deleteDirectory( exportFile, false );

    int totalRows = getNumTableRows( workspace, tableName);
    String message = LocaleResources.getString( "csRelatedContentExportingTable", null, tableName, totalRows + "" );
    System.out.println( message );

    /* Read all rows of the table. */
    String sql = "SELECT * FROM " + tableName;
    ResultSet rset = workspace.createResultSetSQL( sql );
    int curFile = 0, curRow = 0, numRowsPerFile = 100;
    int numFields = rset.getNumFields();
    DataResultSet exportSet = null;

    /* Transport the values from the Result Set to the individual binders, 100 (numRowsPerFile) 
     * at a time for writing out to export files. */
    for( rset.first(); rset.isRowPresent() == true; )
    {
      /* Get a new result set to export. */
      if( curRow == 0 )
      {
        exportSet = new DataResultSet();
        /* Copy the field names etc. to the new result set. */
        exportSet.copyFieldInfo( rset );
      }

      curRow++;

      /* Copy the individual row contents. */
      Vector row = exportSet.createEmptyRow();
      for( int i = 0; i < numFields; i++ )
      {
        String fieldValue = rset.getStringValue( i );
        row.setElementAt( fieldValue, i );
      }
      exportSet.addRow( row);

      /* Write when we've hit the max number of rows per export bin. */
      if( curRow == numRowsPerFile )
      {
        /* Write the rows in the binder out to the export file. */
        curRow = 0;
        curFile++;
        exportResultSet( exportDir, tableName, exportSet, curFile);
      }

      /* Next row (will update isRowPresent accordingly). */
      rset.next();
    }

    /* Export remaining rows, if there are any. */
    if( curRow > 0 )
    {
      curFile++;
      exportResultSet( exportDir, tableName, exportSet, curFile);
    }

    /* Write out a HDA file to keep track of the number of export result sets, and the total
     * number of rows. */
    DataBinder binder = new DataBinder();
    binder.putLocal( "numExportFiles", curFile + "" ); // Cannot use an integer (only strings).
    binder.putLocal( "numExportRows", totalRows + "" ); // Cannot use an integer (only strings).
    ResourceUtils.serializeDataBinder( exportDir, "export.hda", binder, true, false );
  }

  /* Returns the row count for a table in the DB. */
  public static int getNumTableRows( Workspace workspace, String tableName) throws DataException
  {
    String sql = "SELECT COUNT(*) AS numRows FROM " + tableName;
    ResultSet rset = workspace.createResultSetSQL( sql );
    int totalRows = RelatedCommonUtils.getIntValue( rset, "numRows", 0 );
    return totalRows;
  }

  /* Exports the data bin to the file in the given directory. The name of
   * the file created is export[fileNumber].hda. */
  public static void
    exportResultSet( String exportDir, String tableName, DataResultSet drset, int fileNumber ) throws ServiceException
  {
    DataBinder binder = new DataBinder();
    binder.addResultSet( tableName, drset );
    String fileName = "export" + fileNumber + ".hda";
    ResourceUtils.serializeDataBinder( exportDir, fileName, binder, true, false );
  }

  public static void createRelatedContentTables( Workspace workspace, IdcExtendedLoader idcExtendedLoader ) throws DataException
  {
    /* Create the related table types. */
    createTable( workspace, idcExtendedLoader, "RelatedTypes", m_relatedTypeFields, m_relatedTypePrimaryFields );

    /* Creates the related content table in the database. */
    createTable( workspace, idcExtendedLoader, "RelatedContent", m_relatedContentFields, m_relatedContentPrimaryFields );
  }

  /* Generic utility to create a table with the given fields, unless it already exists. */
  public static void
    createTable( Workspace workspace, IdcExtendedLoader idcExtendedLoader, String tableName, String[][] fields, String[] primaryFields )
                                                                                                                                       throws DataException
  {
    /* Check for the existence of the table in the database. */
    boolean isTableExists = idcExtendedLoader.doesDBTableExist( tableName );
    if( isTableExists == true )
      return;

    /* Create the table. */
    String message = LocaleResources.getString( "csRelatedContentCreatingTable", null, tableName );
    System.out.println( message );

    int numFields = fields.length;
    FieldInfo[] fieldInfos = new FieldInfo[numFields];
    for( int i = 0; i < numFields; i++ )
    {
      /* Create the field info from various strings arrays, since all properties required for field info are there. */
      FieldInfo fi = createFieldInfo( fields[i] );
      fieldInfos[i] = fi;
    }

    /* Do the actual table creation now. */
    workspace.createTable( tableName, fieldInfos, primaryFields );
  }

  /* Create a FieldInfo object that is filled in with the properties of the field (to be created). */
  public static FieldInfo createFieldInfo( String[] fieldValues )
  {
    FieldInfo fi = new FieldInfo();

    /* The "name" will be the first field in the field array. */
    fi.m_name = fieldValues[0];

    /* All fields are fixed length. */
    fi.m_isFixedLen = true;

    /* All fields are specified with lengths; 30 is used if the length cannot be parsed. */
    fi.m_maxLen = NumberUtils.parseInteger( fieldValues[2], 30 );

    /* All non-default types are specified; default is STRING = 6. */
    String fieldTypeStr = fieldValues[1];
    if( fieldTypeStr.equals( "INT" ) )
      fi.m_type = 3;
    else if( fieldTypeStr.equals( "BOOLEAN" ) )
      fi.m_type = 1;
    else if( fieldTypeStr.equals( "DATE" ) )
      fi.m_type = 5;
    else
      fi.m_type = 6;

    return fi;
  }

  /* Checks to see if any rows are already in the tables, and imports the contents of the export files only if they are empty. */
  public static void importRmaLinkTables( Workspace workspace ) throws DataException, ServiceException
  {
    int numTypes = getNumTableRows( workspace, "RelatedTypes" );
    int numRelated = getNumTableRows( workspace, "RelatedContent" );

    /* If a table already has rows, assume that no import is required for it. */
    if( numTypes == 0 )
    {
      /* Imports the values from the export files into the database. */
      importTable( workspace, "RmaLinkTypes" );
    }
    if( numRelated == 0 )
    {
      /* Imports the values from the export files into the database. */
      importTable( workspace, "RmaLinks" );
      importTable( workspace, "RmaCrossRefs" );
    }
  }

  /* Generic import routine. */
  public static void importTable( Workspace workspace, String tableName ) throws DataException, ServiceException
  {
    /* Need to translate columns. */
    if( m_columnTranslationMap == null )
    {
      /* Create the map that translates the column names from the origin table, to the new one. */
      m_columnTranslationMap = new Properties();
      DataResultSet columnSet = SharedObjects.getTable( "RelatedContent_ColumnTranslation" );
      for( columnSet.first(); columnSet.isRowPresent() == true; )
      {
        String column = ResultSetUtils.getValue( columnSet, "column" );
        String alias = ResultSetUtils.getValue( columnSet, "alias" );
        m_columnTranslationMap.put( column, alias );

        /* Next row (will update isRowPresent accordingly). */
        columnSet.next();
      }
      /* Additional columns not covered by the translation table. */
      m_columnTranslationMap.put( "DLINKTYPESECONDNAME", "dLinkTypeSecondName" );
      m_columnTranslationMap.put( "DISSYSTEM", "dIsSystem" );
      m_columnTranslationMap.put( "DREFID", "dRefID" );
    }

    /* Perhaps the export files were not generated (since perhaps there were no rows in
     * the table). */
    String exportFilePath = DirectoryLocator.getAppDataDirectory() + "relatedcontent/exports/" + tableName.toLowerCase() + "/export.hda";
    File exportFile = new File( exportFilePath );
    if( exportFile.exists() == false )
      return;

    /* Load the export summary file. */
    String exportDir = FileUtils.getDirectory( exportFilePath );
    String exportFileName = "export.hda";
    DataBinder binder = new DataBinder();
    ResourceUtils.serializeDataBinder( exportDir, exportFileName, binder, false, false );

    int numFiles = RelatedCommonUtils.getIntValue( binder, "numExportFiles", 0 );
    int totalRows = RelatedCommonUtils.getIntValue( binder, "numExportRows", 0 );

    if( totalRows > 0 )
    {
      String message = LocaleResources.getString( "csRelatedContentImportingTable", null, tableName );
      System.out.println( message );
    }

    /* The export file names are: export[fileNumber].hda. */
    int curRow = 1;
    for( int i = 1; i <= numFiles; i++ )
    {
      String curFileName = "export" + i + ".hda";
      ResourceUtils.serializeDataBinder( exportDir, curFileName, binder, false, false );
      DataResultSet drset = (DataResultSet)binder.getResultSet( tableName );

      if( drset != null )
      {
        for( drset.first(); drset.isRowPresent() == true; )
        {
          /* Get the row values from the export file stored on disk. */
          Properties rowProps = drset.getCurrentRowProps();

          /* Do the actual DB importing of this row. */
          importRowValues( workspace, tableName, rowProps, curRow, totalRows );
          curRow++;

          /* Next row (will update isRowPresent accordingly). */
          drset.next();
        }
      }
    }
  }

  /* An individual import row routine. Will route the import to the specific table import function based on the table name. */
  public static void importRowValues( Workspace workspace, String tableName, Properties rowProps, int curRow, int totalRows )
                                                                                                                             throws DataException,
                                                                                                                               ServiceException
  {
    if( ( curRow - 1 ) % 500 == 0 )
    {
      int endRow = ( curRow - 1 + 500 );
      if( endRow > totalRows )
        endRow = totalRows;
      String[] msgStrings = new String[3];
      msgStrings[0] = "" + curRow;
      msgStrings[1] = "" + endRow;
      msgStrings[2] = "" + totalRows;
      String message = LocaleResources.getString( "csRelatedContentImportingRows", null, msgStrings );
      System.out.println( message );
    }

    /* Change the columns in the import row to match the columns in our related tables. */
    Properties mappedRowProps = new Properties();
    for( Enumeration en = rowProps.keys(); en.hasMoreElements(); )
    {
      String column = (String)en.nextElement();
      String value = rowProps.getProperty( column);

      String alias = m_columnTranslationMap.getProperty( column);
      if( alias != null )
        mappedRowProps.put( alias, value );
      else
        mappedRowProps.put( column, value );
    }
    rowProps = mappedRowProps;

    if( tableName.equals( "RmaLinkTypes" ) )
      importRmaLinkTypesRow( workspace, rowProps );
    else if( tableName.equals( "RmaLinks" ) )
      importRmaLinksRow( workspace, rowProps );
    else if( tableName.equals( "RmaCrossRefs" ) )
      importRmaCrossRefsRow( workspace, rowProps );
  }

  /* Function to import data into the RelatedTypes table from the RMALinkTypes table. */
  public static void importRmaLinkTypesRow( Workspace workspace, Properties rowProps ) throws DataException
  {
    DataBinder binder = new DataBinder();
    binder.m_localData = rowProps;

    /* The dLinkTypeSecondName in the Linktypes table corresponds to the dLinkTypeDestName in the RelatedTypes table. */
    String destName = rowProps.getProperty( "dLinkTypeSecondName" );
    binder.putLocal( "dLinkTypeDestName", destName );
    
    /* The dIsSystem in the Linktypes table corresponds to the dIsSystemLink in the RelatedTypes table. */
    String isSystem = rowProps.getProperty( "dIsSystem" );
    binder.putLocal( "dIsSystemLink", isSystem );

    /* Force the dIsLinkByName to false. */
    binder.putLocal( "dIsLinkByName", "0" );
    
    workspace.execute( "IrelatedType", binder );
  }

  /* Gets the related content values from a row in the RMALinks table. */
  public static void importRmaLinksRow( Workspace workspace, Properties rowProps ) throws DataException
  {
    DataBinder binder = new DataBinder();

    /* Put all fields from the row into the binder. */
    binder.m_localData = rowProps;

    binder.putLocal( "dSource", "CS" );
    binder.putLocal( "dIsMarkedDelete", "0" );

    String parentID = rowProps.getProperty( "dParentID" );
    if( parentID.equals( "" ) == true )
    {
      binder.putLocal( "dParentSource", "" );
      binder.putLocal( "dParentID", "-1" );
      binder.putLocal( "dParentName", "" );
    }
    else
    {
      binder.putLocal( "dParentSource", "CS" );
      binder.putLocal( "dParentID", parentID );

      /* The parent ID is mapped to a dDocName. If none is found the parent name is left empty. */
      String parentName = getDocNameFromID( workspace, parentID );
      binder.putLocal( "dParentName", parentName );
    }

    /* Not initialized by the migration. */
    binder.putLocal( "dNumberLinked", "0" );

    workspace.execute( "IrelatedContent", binder );
  }

  /* Gets the related content values from a row in the RMACrossRefs table. */
  public static void importRmaCrossRefsRow( Workspace workspace, Properties rowProps ) throws DataException, ServiceException
  {
    DataBinder binder = new DataBinder();

    /* Put all fields from the row into the binder. */
    binder.m_localData = rowProps;

    /* There will only be CS documents in the cross ref table. */
    binder.putLocal( "dSource", "CS" );
    binder.putLocal( "dParentSource", "CS" );
    binder.putLocal( "dIsMarkedDelete", "0" );
    binder.putLocal( "dNumberLinked", "0" );

    /* Map from dID of the table, to the dDocName of the RelatedContent table. */
    String docID = rowProps.getProperty( "dID" );
    String docName = getDocNameFromID( workspace, docID );

    /* If the mother doc was not found, it can not be linked (dead link). */
    if( docName.equals( "" ) == true )
      return;

    /* Get pre-existing parent key or a new one. */
    String linkKey = m_docIDKeyMap.getProperty( docID );
    if( linkKey == null )
    {
      linkKey = RelatedContentUtils.generateKey( workspace );

      /* If this is the first row for mother doc ID, create the parent info row for the link key. */
      m_docIDKeyMap.put( docID, linkKey );

      binder.putLocal( "dLinkKey", linkKey );
      binder.putLocal( "dDocName", docName );
      binder.putLocal( "dOrderID", "1" );
      binder.putLocal( "dIsParent", "1" );
      binder.putLocal( "dParentID", docID );
      binder.putLocal( "dParentName", docName );

      workspace.execute( "IrelatedContent", binder );
    }

    /* Map the child ID of the row to a pre-existing link key. */
    String refDocID = binder.getLocal( "dRefID" );
    String refDocName = getDocNameFromID( workspace, refDocID );

    /* If the referenced doc was not found, it can not be linked. */
    if( refDocName.equals( "" ) == true )
      return;

    binder.putLocal( "dLinkKey", linkKey );
    binder.putLocal( "dID", refDocID );
    binder.putLocal( "dDocName", refDocName );
    binder.putLocal( "dIsParent", "0" );
    binder.putLocal( "dParentID", docID );
    binder.putLocal( "dParentName", docName );

    /* Increment the order ID for the link key in question. */
    String orderID = getNextOrderID( docID );
    binder.putLocal( "dOrderID", orderID );

    workspace.execute( "IrelatedContent", binder );
  }

  /* Utility to map dIDs to dDocNames, utilizing a simple map to save on label to number queries. */
  public static String getDocNameFromID( Workspace workspace, String docID ) throws DataException
  {
    String docName = null;

    try
    {
      /* If not already in the map, look it up. */
      docName = m_docIDNameMap.getProperty( docID );
      if( docName == null )
      {
        /* The parent ID is mapped to a dDocName. */
        ResultSet rset = RelatedDocUtils.getDocInfo( workspace, docID );
        if( rset.isEmpty() == true )
          docName = "";
        else
          docName = ResultSetUtils.getValue( rset, "dDocName" );
        m_docIDNameMap.put( docID, docName );
      }
    }
    catch( DataException e )
    {
      /* Document may not exist. */
      docName = "";
    }
    return docName;
  }

  /* Returns the current order ID for the mother doc and stores the incremented one for the next pass through. */
  public static String getNextOrderID( String docID ) throws DataException
  {
    String orderID = m_docIDOrderMap.getProperty( docID );
    if( orderID == null )
      orderID = "2";

    /* Increment the order ID and save the map for the next pass through. */
    int nextOrderInt = NumberUtils.parseInteger( orderID, 1 );
    nextOrderInt++;
    String nextOrderID = nextOrderInt + "";
    m_docIDOrderMap.put( docID, nextOrderID );

    return orderID;
  }

  /* Adds the system related types if none exist in the related
   * types database table. */
  public static void addSystemRelatedTypes( Workspace workspace ) throws DataException
  {
    int numRows = getNumTableRows( workspace, "RelatedTypes" );
    if( numRows > 0 )
      return;

    DataBinder binder = new DataBinder();
    DataResultSet drset = SharedObjects.getTable( "RelatedSystemTypes" );
    for( drset.first(); drset.isRowPresent() == true; )
    {
      Properties rowProps = drset.getCurrentRowProps();
      binder.setLocalData( rowProps );
      workspace.execute( "IrelatedType", binder );

      /* Next row (will update isRowPresent accordingly). */
      drset.next();
    }
  }

  /* Adds the dNumberLinked field to the RelatedContent database table and initializes its values. */
  public static void addNumberLinkedField( Workspace workspace, IdcExtendedLoader idcExtendedLoader ) throws DataException
  {
    String message = LocaleResources.getString( "csRelatedContentInitNumberLinked", null );
    System.out.println( message );

    boolean isExists = false;
    FieldInfo[] fieldInfos = workspace.getColumnList( "RelatedContent" );
    int numFields = fieldInfos.length ;
    for( int i = 0; i < numFields; i++ )
    {
      if( fieldInfos[i].m_name.equals( "dNumberLinked") )
      {
        isExists = true;
        break;
      }
    }

    /* If no such place to save the "number linked" value, create the column. */
    if( ! isExists )
    {
      FieldInfo fi = new FieldInfo();
      fi.m_name = "dNumberLinked";
      fi.m_type = 3;
      fi.m_isFixedLen = true;
      fi.m_maxLen = 4;

      /* Add column to the database by using the alter table command. */
      fieldInfos = new FieldInfo[1];
      fieldInfos[0] = fi;
      workspace.alterTable( "RelatedContent", fieldInfos, null, null );
    }

    /* Initialize the number linked values in the DB table. */
    workspace.execute( "UrelatedContentInitNumLinked", null);

    /* Repeat until no rows with a zero number linked remain, giving up after 20 passes. */
    int numTries = 0;
    DataBinder binder = new DataBinder();
    for(;;)
    {
      numTries++;
      if( numTries > 20 )
        throw new DataException( "Error initializing the 'dNumberLinked' database field." );

      /* Query the database for all rows with numbers linked as zero. */
      ResultSet rset = workspace.createResultSet( "QrelatedContentNumLinkedZero", null );
      if( rset.isEmpty() )
        break;

      /* Traverse the resultSet, and compute the new number linked value, saving it to
       * the related content table in the database. */
      DataResultSet drset = new DataResultSet();
      drset.copy( rset );
      for( drset.first(); drset.isRowPresent() == true; )
      {
        /* Get the link key to calculate the number of rows in the database dedicated to the link key. */
        String linkKey = ResultSetUtils.getValue( drset, "dLinkKey" );
        binder.putLocal( "dLinkKey", linkKey );

        /* Get number of rows in the database for the link key. */
        rset = workspace.createResultSet( "QrelatedContentCountByKey", binder);
        int numRows = RelatedCommonUtils.getIntValue( rset, "numRows", 0 );

        /* Set the number linked field of the all rows pertaining to the link key, in the database. */
        binder.putLocal( "dNumberLinked", numRows + "" );
        workspace.execute( "UrelatedContentNumLinkedByKey", binder);
        drset.next();
      }
    }
  }
  
  public static void alterDocNameFields( Workspace workspace ) throws DataException
  {
    /* Widen the dDocName and dParentName columns of the RelatedContent table to 100 characters. */
    FieldInfo[] updateCols = new FieldInfo[2];
    updateCols[0] = new FieldInfo();
    updateCols[0].m_name = "dDocName";
    updateCols[0].m_isFixedLen = true;
    updateCols[0].m_maxLen = 100;
    updateCols[0].m_type = 6;
    updateCols[1] = new FieldInfo();
    updateCols[1].m_name = "dParentName";
    updateCols[1].m_isFixedLen = true;
    updateCols[1].m_maxLen = 100;
    updateCols[1].m_type = 6;
    workspace.alterTable( "RelatedContent", updateCols, null, m_relatedContentPrimaryFields );
  }

  public static void addLastModifiedDate( Workspace workspace, ExecutionContext cxt ) throws DataException
  {
    /* Check for the existence of the last modified date field. */
    boolean isExists = false;
    FieldInfo[] fieldInfos = workspace.getColumnList( "RelatedContent" );
    int numFields = fieldInfos.length ;
    for( int i = 0; i < numFields; i++ )
    {
      if( fieldInfos[i].m_name.equals( "dLastModifiedDate" ) )
      {
        isExists = true;
        break;
      }
    }

    /* If no such place to save the "last modified date" value, create the column. And set all of their values to the current date. */
    if( ! isExists )
    {
      FieldInfo fi = new FieldInfo();
      fi.m_name = "dLastModifiedDate";
      fi.m_type = 5;
      fi.m_isFixedLen = true;
      fi.m_maxLen = 8;

      /* Add column to the database by using the alter table command. */
      fieldInfos = new FieldInfo[1];
      fieldInfos[0] = fi;
      workspace.alterTable( "RelatedContent", fieldInfos, null, null );
      
      /* Get the current time as an ODBC formatted string. */
      Date currentDate = new Date();
      String currentDateStr = LocaleResources.m_odbcFormat.format( currentDate, null );
      
      /* Update the last modified date for every row. */
      String sql = "UPDATE RelatedContent SET dLastModifiedDate = " + currentDateStr;
      workspace.executeSQL( sql );
    }
  }
}
