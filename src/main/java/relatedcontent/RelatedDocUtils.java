package relatedcontent;

import intradoc.common.LocaleResources;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.server.Service;
import intradoc.server.SubjectManager;
import intradoc.shared.UserData;

import java.util.Vector;

public class RelatedDocUtils
{
  /* Get the information on a doc given a source and ID (external and CS) */
  public static DataResultSet
    getDocInfo( Workspace workspace, String source, String docID ) throws DataException
  {
    /* Check parameters */
    if( ( docID == null ) || ( docID.equals( "" ) == true ) )
    {
      String errorMsg = LocaleResources.getString( "csRelatedContentDocIDMissing", null );
      throw new DataException( errorMsg );
    }

    /* Normalize the source */
    DataResultSet drset = null;
    source = RelatedExternalUtils.normalizeSource( source );
    if( source.equals( "CS" ) == true )
      drset = getDocInfo( workspace, docID );
    else
      drset = RelatedExternalUtils.getDocInfo( workspace, source, docID );

    /* Add the data source column to the result set */
    FieldInfo fi = new FieldInfo();
    if( drset.getFieldInfo( "dSource", fi ) == false )
    {
      fi.m_name = "dSource";
      fi.m_type = 6;
      Vector fieldList = new Vector();
      fieldList.addElement( fi );
      drset.appendFields( fieldList);
    }
    int sourceIndex = ResultSetUtils.getIndexMustExist( drset, "dSource" );
    drset.setCurrentValue( sourceIndex, source );
    return drset;
  }

  /* Get the information on a doc given an ID (CS only) */
  public static DataResultSet
    getDocInfo( Workspace workspace, String docID ) throws DataException
  {
    DataBinder binder = new DataBinder();
    binder.putLocal( "dID", docID );

    /* Run the doc info query for the doc ID passed in. */
    ResultSet rset = workspace.createResultSet( "QdocInfo", binder);
    if( rset.isEmpty() == true )
    {
      String errorMsg = LocaleResources.getString( "csRelatedContentDocIDNotExists", null, docID );
      throw new DataException( errorMsg );
    }

    /* Copy into a DataResultSet that can be modified */
    DataResultSet drset = new DataResultSet();
    drset.copy( rset );
    return drset;
  }

  /* Checks the security of the opened recordset
   *    Returns true if the current user has the desired privilege.
   *    If isAllowNonAccess is true, returns false when the current user does not
   *    have the desired privilege; otherwise throws a DataException. */
  public static boolean
    checkDocSecurity( Service service, DataResultSet drset, int desiredPriv, boolean isAllowNonAccess ) throws DataException, ServiceException
  {
    DataBinder serviceBinder = service.getBinder();
    serviceBinder.addResultSet( "_TempSecuritySet", drset );
    serviceBinder.pushActiveResultSet( "_TempSecuritySet", drset );
    boolean hasAccess = service.checkAccess( serviceBinder, drset, desiredPriv);
    serviceBinder.popActiveResultSet();
    serviceBinder.removeResultSet( "_TempSecuritySet" );

    /* If the no access, and we do not allow no access, then error
       out, otherwise, if allowed, return true or false for access
       check result */
    if( hasAccess == false && isAllowNonAccess == false )
    {
      /* Build and throw an error */
      UserData userData = service.getUserData();
      String userName = "user";
      if( userData != null )
        userName = userData.m_name;
      String errorMsg = LocaleResources.getString( "csUserInsufficientAccess", service, userName );
      throw new DataException( errorMsg );
    }

    return hasAccess;
  }

  /* Go through the recordset, and remove all entries where the current
     user does not have access to the doc in that entry. */
  public static DataResultSet
    filterSecurityOnSet( Service service, DataResultSet drset, int desiredPriv ) throws DataException, ServiceException
  {
    if( drset.isEmpty() )
      return drset;

    /* Create our new recordset */
    DataResultSet filteredSet = new DataResultSet();
    filteredSet.copyFieldInfo( drset );

    /* Go through each entry, and move them into the new recordset. */
    for( drset.first(); drset.isRowPresent() == true; )
    {
      /* Check security of that single entry */
      if( checkDocSecurity( service, drset, desiredPriv, true ) )
      {
        /* We have desired access */
        Vector row = drset.getCurrentRowValues();
        filteredSet.addRow( row );
      }

      /* Goto next under drset */
      drset.next();
    }

    return filteredSet;
  }

  /* Update the revisionStates table to reflect the revisions for the passed
   * in doc ID. */
  public static void updateRevisionStates( Workspace workspace, String docID ) throws DataException
  {
    DataBinder binder = new DataBinder();
    binder.putLocal( "dID", docID );
    workspace.execute( "UrevisionStates", binder);

    /* Notify the indexer of the change */
    SubjectManager.notifyChanged( "indexerwork" );
  }

  /* Returns a recordset that contains the list of revisions for the passed in doc id. */
  public static DataResultSet getRevisionInfo( Workspace workspace, String docID ) throws DataException
  {
    /* We need to have the doc info on the ID being revised */
    DataResultSet docInfoSet = getDocInfo( workspace, docID );
    String revClassID = ResultSetUtils.getValue( docInfoSet, "dRevClassID" );

    /* We can query the doc using the revision class id */
    DataBinder binder = new DataBinder();
    binder.putLocal( "dRevClassID", revClassID );
    ResultSet rset = workspace.createResultSet( "Qrevisions", binder);

    /* Need to transfer result set */
    DataResultSet drset = new DataResultSet();
    drset.copy( rset );
    return drset;
  }
}
