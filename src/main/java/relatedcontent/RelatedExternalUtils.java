/*
 * Resolves an external content source name against the shared ExternalSource table and loads one
 * item's info from that source. normalizeSource turns a blank source into the default.
 * getTableName checks that the source is registered and returns its table name. getDocInfo runs
 * that check before building a source-specific query name and copying the result rows.
 */
package relatedcontent;

import intradoc.common.LocaleResources;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.shared.SharedObjects;

import java.util.Vector;

public class RelatedExternalUtils 
{
    /**
     * @return source
     */
    static public String normalizeSource( String source )
    {
        // Null, empty and whitespace-only values all become "CS"; any other value is returned as
        // given and untrimmed, so " X " stays " X ".
        if ( ( source == null ) || source.trim().equals( "" ) )
        {
            // default
            source = "CS";
        }
        return source;
    }

    /**
     * @return tableName
     * @throws DataException
     */
    static public String getTableName( String source )
        throws DataException
    {
        DataResultSet drset = SharedObjects.getTable( "ExternalSource" );
        if ( drset == null )
        {
            String errorMsg = LocaleResources.getString( "csRelatedContentNoExternalSources", null );
            throw new DataException( errorMsg );            
        }
        int sourceIndex;
        sourceIndex = ResultSetUtils.getIndexMustExist( drset, "sourceName" );
        Vector row = drset.findRow( sourceIndex, source );
        if ( row == null )
        {
            String errorMsg = LocaleResources.getString( "csRelatedContentExternalSourceNotExists", null, source );
            throw new DataException( errorMsg );            
        }
        // getValue reads the result set's current row, so the returned table name depends on
        // findRow leaving drset on the matched row.
        String tableName = ResultSetUtils.getValue( drset, "tableName" );
        return tableName;
    }

    /**
     * @return drset
     * @throws DataException
     */
    static public DataResultSet getDocInfo( Workspace ws, String source, String docID )
        throws DataException
    {
        // fails if the source is not registered
        getTableName( source );
        
        // The query name is the source plus a fixed suffix, so source "CS" gives
        // "CSQexternalDocInfo".
        String query = source + "QexternalDocInfo";
        DataBinder binder = new DataBinder();
        binder.putLocal( "dID", docID );        
        ResultSet rset = ws.createResultSet( query, binder );
        if ( rset.isEmpty() )
        {
            String errorMsg = LocaleResources.getString( "csRelatedContentExternalItemNotExists", null, source, docID );
            throw new DataException( errorMsg );            
        }
        DataResultSet drset = new DataResultSet();
        // Copying gives the caller an in-memory DataResultSet rather than the workspace result
        // set.
        drset.copy( rset );
        return drset;
    }
}
