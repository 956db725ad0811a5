package relatedcontent;

import intradoc.common.FileUtils;
import intradoc.common.NumberUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.PropParameters;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.server.DirectoryLocator;
import intradoc.server.ServiceHandler;
import intradoc.server.utils.ComponentListEditor;
import intradoc.shared.SharedObjects;
import intradoc.shared.UserData;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

public class
RelatedServiceHandler extends ServiceHandler
{
	//RIGHTS METHODS
	//checking if rights for the associated action will be checked
	public void
	hasRelatedContentRights()
		throws DataException,ServiceException
	{
		if( RelatedRMUtils.isInstalled() ){
			RelatedRMUtils.hasRights( m_service );
		}else{
			// Without the records module, only actions whose first parameter starts with "admin"
			// require sub-admin rights. Other actions are not checked here.
			String action = m_currentAction.getParamAt( 0 );
			if( action.startsWith( "admin" ) ){
				m_service.checkSubAdmin();
			}
		}
	}

	//audits "Related Content Success" action
	public void
	auditRelatedContentSuccess()
		throws DataException,ServiceException
	{
		if( RelatedRMUtils.isInstalled() ){
			RelatedRMUtils.auditSuccess( m_service );
		}
	}

	//ADMIN METHODS
	//gets all of the related content types
	public void
	getRelatedTypes()
		throws DataException
	{
		DataResultSet drset = RelatedTypeUtils.getTypes( m_workspace, true );
		String rsetName = m_currentAction.getParamAt( 0 );
		m_binder.addResultSet( rsetName, drset );
	}

	//gets all of the related type classes
	public void
	getRelatedTypeClasses()
		throws DataException
	{
		DataResultSet drset = RelatedTypeUtils.getClasses();
		String rsetName = m_currentAction.getParamAt( 0 );
		m_binder.addResultSet( rsetName, drset );
	}

	//adds a related type to the system
	public void
	addRelatedType()
		throws DataException
	{
		//trimming the id values
		RelatedCommonUtils.trimValues(
			m_binder,
			"dLinkClassID,dLinkTypeName,dLinkTypeDestName" );

		//getting the parameter values
		String classID = m_binder.getLocal( "dLinkClassID" );
		String name = m_binder.getLocal( "dLinkTypeName" );
		String destName = m_binder.getLocal( "dLinkTypeDestName" );
		boolean isLinkByName =
			RelatedCommonUtils.getBoolValue( m_binder, "dIsLinkByName", false );

		//adding the new related content type to the database
		String typeID = RelatedTypeUtils.addType(
			m_workspace,
			classID,
			name,
			destName,
			isLinkByName );

		//putting the resulting id in the binder
		m_binder.putLocal( "dLinkTypeID", typeID );
	}

	//gets information about the specified content type
	public void
	getRelatedTypeInfo()
		throws DataException
	{
		//checking if the name should be check
		if( m_currentAction.getNumParams() > 1 ){
			String param = m_currentAction.getParamAt( 1 );
			if( param.equals( "isCheckName" ) ){
				//getting a link type id by its name
				String name = m_binder.getLocal( "dLinkTypeName" );
				if( name != null && !name.trim().equals( "" ) ){
					DataResultSet drset = RelatedTypeUtils.getTypeInfoByName(
						m_workspace,
						name,
						true );

					// dLinkTypeID is replaced only when a type with this name exists. Otherwise
					// whatever dLinkTypeID the request carried is used below.
					if( !drset.isEmpty() ){
						String typeID = ResultSetUtils.getValue( drset, "dLinkTypeID" );
						m_binder.putLocal( "dLinkTypeID", typeID );
					}
				}
			}
		}

		//getting info about the related type
		String typeID = m_binder.getLocal( "dLinkTypeID" );
		DataResultSet drset = RelatedTypeUtils.getTypeInfo( m_workspace, typeID );
		String rsetName = m_currentAction.getParamAt( 0 );
		m_binder.addResultSet( rsetName, drset );
	}

	//edits info about a related content type
	public void
	editRelatedType()
		throws DataException
	{
		//trimming the id values
		RelatedCommonUtils.trimValues(
			m_binder,
			"dLinkTypeName,dLinkTypeDestName" );

		//getting the parameter values
		String typeID = m_binder.getLocal( "dLinkTypeID" );
		String name = m_binder.getLocal( "dLinkTypeName" );
		String destName = m_binder.getLocal( "dLinkTypeDestName" );
		boolean isLinkByName =
			RelatedCommonUtils.getBoolValue( m_binder, "dIsLinkByName", false );

		//editing the info about the related content type in the database
		DataResultSet oldTypeInfoSet = RelatedTypeUtils.editType(
			m_workspace,
			typeID,
			name,
			destName,
			isLinkByName );

		//putting the old info in the binder
		m_binder.addResultSet( "OldRelatedTypeInfo", oldTypeInfoSet );
	}

	//sets the audit details for an EditRelatedType action
	public void
	setEditRelatedTypeAuditDetails()
	{
		//getting the new value data
		Properties valueProps = m_binder.m_localData;

		//getting the old value data
		DataResultSet oldTypeInfoSet =
			(DataResultSet)m_binder.getResultSet( "OldRelatedTypeInfo" );
		// This relies on editRelatedType having put OldRelatedTypeInfo in the binder earlier in
		// the same request.
		Properties oldValueProps = oldTypeInfoSet.getCurrentRowProps();

		//getting the list of the audit details
		String auditDetails = RelatedAuditUtils.getEditTypeAuditDetails(
			valueProps,
			oldValueProps );

		//putting the audit details in the binder
		m_binder.putLocal( "auditDetails", auditDetails );
	}

	//deletes a related content type from the system
	public void
	deleteRelatedType()
		throws DataException
	{
		//deleting the type from the system
		String typeID = m_binder.getLocal( "dLinkTypeID" );
		DataResultSet oldTypeInfoSet = RelatedTypeUtils.deleteType( m_workspace, typeID );

		//putting the old type name in the binder
		String name = ResultSetUtils.getValue( oldTypeInfoSet, "dLinkTypeName" );
		// The deleted type's name is put back in the binder, since the type row is gone after the
		// delete.
		m_binder.putLocal( "dLinkTypeName", name );
	}

	//CONTENT METHODS
	//gets document information from a given document reference pair
	public void
	getRelatedContentDocInfo()
		throws DataException,ServiceException
	{
		//getting the parameter information
		String source = m_binder.getLocal( "dSource" );
		String docID = m_binder.getLocal( "dID" );

		//getting the document information
		DataResultSet drset = RelatedDocUtils.getDocInfo( m_workspace, source, docID );

		//making sure the user has the right the view the document
		int desiredPriv = 1;
		// An optional second action parameter sets the required privilege. It defaults to 1
		// (read), and that default is kept when the parameter does not parse.
		if( m_currentAction.getNumParams() > 1 ){
			String param = m_currentAction.getParamAt( 1 );
			desiredPriv = NumberUtils.parseInteger( param, desiredPriv );
		}
		// The security check runs before the result set is added to the binder.
		RelatedDocUtils.checkDocSecurity( m_service, drset, desiredPriv, false );

		//adding the doc info in the binder
		String rsetName = m_currentAction.getParamAt( 0 );
		m_binder.addResultSet( rsetName, drset );
	}

	//gets all of the content related to the specified document
	public void
	getRelatedContent()
		throws DataException,ServiceException
	{
		//getting the related type resultset
		String typeSetName = m_currentAction.getParamAt( 1 );
		DataResultSet typeInfoSet = (DataResultSet)m_binder.getResultSet( typeSetName );

		//getting the doc info resultset
		String docSetName = m_currentAction.getParamAt( 2 );
		DataResultSet docInfoSet = (DataResultSet)m_binder.getResultSet( docSetName );

		//getting the get parents info
		boolean isGetParents =
			RelatedCommonUtils.getBoolValue( m_binder, "isGetParents", false );

		//getting all of the related content
		DataResultSet drset = RelatedContentUtils.getRelatedContent(
			m_workspace,
			typeInfoSet,
			docInfoSet,
			isGetParents );

		// When no related content is found, no result set is added under the target name.
		if( drset != null ){
			//iterating through all of the docs obtained
			//and making sure all of the rows returned have read priv
			drset = RelatedDocUtils.filterSecurityOnSet(
				m_service,
				drset,
				1 );

			String relatedRsetName = m_currentAction.getParamAt( 0 );
			m_binder.addResultSet( relatedRsetName, drset );
		}
	}

	//caching information about a new related item
	public void
	cacheRelatedNewItemInfo()
	{
		//checking if the current checkin is for a new related item
		boolean isNewItem = m_service.isConditionVarTrue( "IsNewRelatedItem" );
		if( isNewItem ){
			//caching the checking information
			Properties oldLocalData = (Properties)m_binder.m_localData.clone();
			m_service.setCachedObject( "CheckInNewData", oldLocalData );

			//setting the values for the related item
			String createSource = null;
			String createID = null;
			String originalSource = m_binder.getLocal( "originalSource" );
			String originalID = m_binder.getLocal( "originalID" );
			createSource = m_binder.getLocal( "dSource" );

			// A missing dSource defaults to "CS", so a new item with dID 123 gives addLinkID
			// "CS:123".
			if( createSource == null ){
				createSource = "CS";
			}
			createID = m_binder.getLocal( "dID" );
			String addLinkID = createSource+":"+createID;

			//setting the data for the related item
			m_binder.putLocal( "dSource", originalSource );
			m_binder.putLocal( "dID", originalID );
			m_binder.putLocal( "addLinkID", addLinkID );
		}
	}

	//resets the binder back to what it originally was
	public void
	resetRelatedNewItemInfo()
	{
		//checking if the current checkin is for a new related item
		boolean isNewItem = m_service.isConditionVarTrue( "IsNewRelatedItem" );
		if( isNewItem ){
			//restoring the cached binder information
			Properties oldLocalData =
				(Properties)m_service.getCachedObject( "CheckInNewData" );
			// This replaces the working local data with the copy cached by
			// cacheRelatedNewItemInfo.
			m_binder.setLocalData( oldLocalData );

			//removing working data that was placed in the binder
			//from the checkin for the related item
			m_binder.removeResultSet( "DOC_INFO" );
			m_binder.removeResultSet( "AddDocInfo" );
			m_binder.removeResultSet( "RelatedTypeInfo" );
		}
	}

	//gets information about which external documents are to be added
	//to the related item
	public void
	getAddDeleteRelatedContentDocInfo()
		throws DataException,ServiceException
	{
		//getting the reciprocal info
		boolean isReciprocal =
			RelatedCommonUtils.getBoolValue( m_binder, "isReciprocal", false );
		int desiredPriv = 1;
		// A reciprocal link also writes a link on the target documents, so write privilege (2) is
		// required instead of read (1).
		if( isReciprocal ){
			desiredPriv = 2;
		}

		//checking the delete status
		boolean isDelete = false;
		if( m_currentAction.getNumParams() > 1 ){
			String param = m_currentAction.getParamAt( 1 );
			if( param.equals( "isDelete" ) ){
				//indicating that this is a delete
				isDelete = true;

				//need to be reset because the reciprocal may
				//overwritten the value
				desiredPriv = 2;
			}
		}

		//creating a resultset to store the doc information
		String docFields[] =
		{
			"dSource",
			"dID",
			"dDocName",
			"dDocTitle"
		};
		DataResultSet docInfoSet = new DataResultSet( docFields );

		//checking whether or not the new document checkin information
		//must be examined
		boolean isNewItem = m_service.isConditionVarTrue( "IsNewRelatedItem" );

		//getting the information about the external documents that are being added
		if( !isNewItem ){
			//getting the list of external source id pairs
			String addLinkIDs = null;
			if( isDelete ){
				addLinkIDs = m_binder.getLocal( "deleteLinkID" );
			}else{
				addLinkIDs = m_binder.getLocal( "addLinkID" );
			}
			String addLinkList[][] = RelatedCommonUtils.parseValuePairs(
				addLinkIDs,
				',',
				':',
				"CS",
				"" );

			//retrieving all of the doc info pairs
			for( int i = 0, numItems = addLinkList.length; i < numItems; i++ ){
				//getting the external document info
				String source = addLinkList[ i ][ 0 ];
				String docID = addLinkList[ i ][ 1 ];
				DataResultSet drset =
					RelatedDocUtils.getDocInfo( m_workspace, source, docID );

				//making sure the user has the required rights to the document
				RelatedDocUtils.checkDocSecurity( m_service, drset, desiredPriv, false );

				//creating a row to add to the doc info resultset
				String docName = ResultSetUtils.getValue( drset, "dDocName" );
				String docTitle = ResultSetUtils.getValue( drset, "dDocTitle" );
				Vector row = new Vector();
				row.addElement( source );
				row.addElement( docID );
				row.addElement( docName );
				row.addElement( docTitle );

				//adding the row to the doc info resultset
				docInfoSet.addRow( row );

				//breaking from this loop if a delete is being done.
				//only one delete occurs at its time
				if( isDelete ){
					break;
				}
			}
		}else{
			//getting the old checkin information
			Properties oldLocalData =
				(Properties)m_service.getCachedObject( "CheckInNewData" );

			//creating a row to add to the doc info resultset
			String source = oldLocalData.getProperty( "dSource" );
			source = RelatedExternalUtils.normalizeSource( source );

			String docID = oldLocalData.getProperty( "dID" );
			String docName = oldLocalData.getProperty( "dDocName" );
			String docTitle = oldLocalData.getProperty( "dDocTitle" );
			Vector row = new Vector();
			row.addElement( source );
			row.addElement( docID );
			row.addElement( docName );
			row.addElement( docTitle );

			//adding the row to the doc info resultset
			docInfoSet.addRow( row );
		}

		//adding the doc info resultset to the binder
		String rsetName = m_currentAction.getParamAt( 0 );
		m_binder.addResultSet( rsetName, docInfoSet );
	}

	//adds a related content relationship to the system
	public void
	addRelatedContent()
		throws DataException,ServiceException
	{
		//getting the related type resultset
		String typeSetName = m_currentAction.getParamAt( 0 );
		DataResultSet typeInfoSet = (DataResultSet)m_binder.getResultSet( typeSetName );

		//getting the doc info resultset
		String docSetName = m_currentAction.getParamAt( 1 );
		DataResultSet docInfoSet = (DataResultSet)m_binder.getResultSet( docSetName );

		//getting the add doc info resultset
		String addSetName = m_currentAction.getParamAt( 2 );
		DataResultSet addDocInfoSet = (DataResultSet)m_binder.getResultSet( addSetName );

		//checking the count of the add doc info
		if( addDocInfoSet.getNumRows() == 0 ){
			return;
		}

		//adding the related content relationship to the database
		UserData userData = m_service.getUserData();
		RelatedContentUtils.addRelatedContent(
			m_workspace,
			typeInfoSet,
			docInfoSet,
			addDocInfoSet,
			userData.m_name );

		//checking whether or not a reciprocal link should also be added
		boolean isReciprocal =
			RelatedCommonUtils.getBoolValue( m_binder, "isReciprocal", false );
		String classID = ResultSetUtils.getValue( typeInfoSet, "dLinkClassID" );
		if( isReciprocal && RelatedTypeUtils.isCrossReferenceClass( classID ) ){
			//adding a reciprocal link for all of the added content
			//only if this type is cross-referencable
			addDocInfoSet.first();
			while( addDocInfoSet.isRowPresent() ){
				RelatedContentUtils.addRelatedContent(
					m_workspace,
					typeInfoSet,
					addDocInfoSet,
					docInfoSet,
					userData.m_name );
				addDocInfoSet.next();
			}
		}else{
			//indicating that there is no reciprocal
			isReciprocal = false;
		}

		//editing the record process state of the docs
		RelatedRMUtils.editRecordProcessState( m_service, docInfoSet );
		RelatedRMUtils.editRecordProcessState( m_service, addDocInfoSet );

		//getting the doc info to log in the audit trail
		docInfoSet.first();
		String docName = ResultSetUtils.getValue( docInfoSet, "dDocName" );
		m_binder.putLocal( "originalName", docName );
		String docTitle = ResultSetUtils.getValue( docInfoSet, "dDocTitle" );
		m_binder.putLocal( "originalTitle", docTitle );

		//getting the audit details list
		String typeName = ResultSetUtils.getValue( typeInfoSet, "dLinkTypeName" );
		String auditDetails = RelatedAuditUtils.getAddRelatedContentAuditDetails(
			typeName,
			addDocInfoSet );
		m_binder.putLocal( "auditDetails", auditDetails );

		//putting in the audit comments about if its reciprocal
		if( isReciprocal ){
			m_binder.putLocal( "auditComments", "Is Reciprocal" );
		}

		//removing the un-necessary resultsets
		m_binder.removeResultSet( typeSetName );
		m_binder.removeResultSet( docSetName );
		m_binder.removeResultSet( addSetName );
	}

	//deletes a related content relationship from the system
	public void
	deleteRelatedContent()
		throws DataException,ServiceException
	{
		//getting the related type resultset
		String typeSetName = m_currentAction.getParamAt( 0 );
		DataResultSet typeInfoSet = (DataResultSet)m_binder.getResultSet( typeSetName );

		//getting the doc info resultset
		String docSetName = m_currentAction.getParamAt( 1 );
		DataResultSet docInfoSet = (DataResultSet)m_binder.getResultSet( docSetName );

		//getting the delete doc info resultset
		String deleteSetName = m_currentAction.getParamAt( 2 );
		DataResultSet deleteDocInfoSet = (DataResultSet)m_binder.getResultSet( deleteSetName );

		//deleting the related content relationship from the database
		UserData userData = m_service.getUserData();
		// The delete runs before the empty-set check, so the method returns afterwards when
		// nothing was listed to delete.
		RelatedContentUtils.deleteRelatedContent(
			m_workspace,
			typeInfoSet,
			docInfoSet,
			deleteDocInfoSet,
			userData.m_name );

		//making sure that there was a delete before proceeding
		if( deleteDocInfoSet.getNumRows() == 0 ){
			return;
		}

		//checking whether or not a reciprocal link should also be deleted
		boolean isReciprocal =
			RelatedCommonUtils.getBoolValue( m_binder, "isReciprocal", false );
		String classID = ResultSetUtils.getValue( typeInfoSet, "dLinkClassID" );
		if( isReciprocal && RelatedTypeUtils.isCrossReferenceClass( classID ) ){
			//deleting the related content in the reciprocal direction
			RelatedContentUtils.deleteRelatedContent(
				m_workspace,
				typeInfoSet,
				deleteDocInfoSet,
				docInfoSet,
				userData.m_name );
		}else{
			//isReciprocal cannot be trusted after this point.
			//isReciprocal gets in here if its set to true, but
			//its not a cross reference class.
			isReciprocal = false;
		}

		//editing the record process state of the docs
		RelatedRMUtils.editRecordProcessState( m_service, docInfoSet );
		RelatedRMUtils.editRecordProcessState( m_service, deleteDocInfoSet );

		//getting the doc info to log in the audit trail
		docInfoSet.first();
		deleteDocInfoSet.first();
		String docName = ResultSetUtils.getValue( docInfoSet, "dDocName" );
		m_binder.putLocal( "originalName", docName );
		String docTitle = ResultSetUtils.getValue( docInfoSet, "dDocTitle" );
		m_binder.putLocal( "originalTitle", docTitle );

		//getting the audit details list
		String typeName = ResultSetUtils.getValue( typeInfoSet, "dLinkTypeName" );
		String auditDetails = RelatedAuditUtils.getDeleteRelatedContentAuditDetails(
			typeName,
			deleteDocInfoSet );
		m_binder.putLocal( "auditDetails", auditDetails );

		//putting in the audit comments about if its reciprocal
		if( isReciprocal ){
			m_binder.putLocal( "auditComments", "Is Reciprocal" );
		}
	}

	//SUPERSEDING
	//setting the new dDocName to indicate it superseded the old name
	public void
	setSupersedingContentID()
		throws DataException
	{
		//getting the old content id
		DataResultSet drset = (DataResultSet)m_binder.getResultSet( "OLD_DOC_INFO" );
		if( drset == null ){
			return;
		}
		// The column's maximum length caps the generated name so it still fits the dDocName field.
		FieldInfo fi = new FieldInfo();
		drset.getFieldInfo( "dDocName", fi );
		int maxLength = fi.m_maxLen;

		//getting the prefix and postfix (if an older supersedence existed)
		String oldDocName = ResultSetUtils.getValue( drset, "dDocName" );
		String prefix = null;
		String postfix = null;
		int index = oldDocName.lastIndexOf( "_" );
		// The index must be greater than 0, so a name whose only underscore is its first character
		// is not split.
		if( index > 0 ){
			prefix = oldDocName.substring( 0, index );
			postfix = oldDocName.substring( index+1 );
		}else{
			//old doc name data was not in the format: <prefix>_<postfix>
			prefix = oldDocName;
			postfix = "";
		}

		//counting the supersedence count
		long counter = 0;
		if( !postfix.equals( "" ) && postfix.startsWith( "S" ) ){
			//getting just the portion of the postfix that
			//indicates what the counter is at
			postfix = postfix.substring( 1 );

			//trying to format this portion
			counter = parseSupersedeCounter( postfix );
		}

		//if the doc name was not in the format: <prefix>_S<counter>,
		//than just chop off the supersedence suffix since it is not
		//the correct format.
		if( counter <= 0l ){
			//reverting to the initial doc name
			prefix = oldDocName;
		}

		//finding a new superseded ID
		Properties props = new Properties();
		PropParameters args = new PropParameters( props );
		String newDocName;
		ResultSet rset;
		// The counter is bumped before each try, so the old name's own counter is never reused.
		// The loop runs until QdocName finds no existing item with the candidate name.
		do
		{
			++counter;
			newDocName = formatSupersedeDocName( prefix, counter, maxLength );

			//trying to get the doc name from the database
			props.put( "dDocName", newDocName );
			rset = m_workspace.createResultSet( "QdocName", args );
		} while( !rset.isEmpty() );

		m_binder.putLocal( "dDocName", newDocName );
	}

	//getting the count of the supersedence from the given doc name substring
	public long
	parseSupersedeCounter( String str )
	{
		//making sure the string is long enough to have a counter in it
		if( str.length() < 3 ){
			return 0;
		}

		//trimming any leading zeros
		int curChar = 0;
		while( curChar < str.length() && str.charAt( curChar ) == '0' ){
			++curChar;
		}
		str = str.substring( curChar );

		//parsing this string to get the acctual number
		long counter = NumberUtils.parseInteger( str, 0 );
		return counter;
	}

	//formats the counter to add to the supersedence doc name
	public String
	formatSupersedeDocName( String prefix, long counter, int maxLength )
	{
		//formatting the counter number in the consistent format
		String postfix = null;
		// Counters are zero-padded to at least three digits: 7 becomes "_S007", 42 "_S042", 1234
		// "_S1234".
		if( counter < 10l ){
			postfix = "00" + counter;
		}else if( counter < 100l ){
			postfix = "0" + counter;
		}else{
			postfix = ""+counter;
		}
		postfix = "_S"+postfix;
		int postFixLength = postfix.length();
		// The postfix length is taken before this trim, so the prefix room below is computed from
		// the untrimmed length. Worked example: prefix "REPORT", counter 12, maxLength 8 gives
		// postfix "_S012" (length 5), prefix room 3, result "REP_S012".
		if( postFixLength >= maxLength - 1 ){
			postfix = postfix.substring( 0, postFixLength - 1 );
		}
		int maxPrefixLength = maxLength - postFixLength;
		if (maxPrefixLength < prefix.length()) {
			prefix = prefix.substring( 0, maxPrefixLength );
		}
		String docName = prefix + postfix;
		return docName;
	}

	//setting the new values necessary for the file
	public void
	setSupersedingFileValues()
		throws DataException,ServiceException
	{
		//getting the old document information
		DataResultSet infoSet = (DataResultSet)m_binder.getResultSet( "OLD_DOC_INFO" );
		if( infoSet == null ){
			return;
		}

		//getting the renditions and formats of the document
		String docID = ResultSetUtils.getValue( infoSet, "dID" );
		Properties props = new Properties();
		props.put( "dID", docID );
		PropParameters args = new PropParameters( props );
		ResultSet rset = m_workspace.createResultSet( "Qdocuments", args );
		DataResultSet drset = new DataResultSet();
		drset.copy( rset );
		String docFields[] =
		{
			"dIsPrimary",
			"dIsWebFormat",
			"dOriginalName",
			"dExtension"
		};
		FieldInfo fi[] = ResultSetUtils.createInfoList( drset, docFields, true );
		for( drset.first(); drset.isRowPresent(); drset.next() ){
			//getting the extension and rendition info
			String isPrimaryStr = drset.getStringValue( fi[ 0 ].m_index );
			String isWebFormatStr = drset.getStringValue( fi[ 1 ].m_index );
			String extension = drset.getStringValue( fi[3].m_index );
			if( extension != null ){
				// Lowercasing keeps the extension consistent between the vault path and the temp
				// file name.
				extension = extension.toLowerCase();
			}
			boolean isPrimary = StringUtils.convertToBool( isPrimaryStr, false );
			boolean isWebFormat = StringUtils.convertToBool( isWebFormatStr, false );

			//checking if there is a new file to check in as a secondary file
			if( !isWebFormat ){
				//checking the path to this file
				String fileName = docID;
				if( !extension.equals( "" ) ){
					fileName += "."+extension;
				}
				String vaultFilePath = DirectoryLocator.computeVaultPath( fileName, m_binder );
				File vaultFile = new File( vaultFilePath );

				//setting the temp file where the given file has to exist to be used to
				//recreate the file for a new content id
				String tempDir = DataBinder.getTemporaryDirectory();
				String tempFilePath = tempDir+DataBinder.getNextFileCounter();
				if( !extension.equals( "" ) ){
					tempFilePath += "."+extension;
				}
				// The temp path is registered with the binder as a temp file.
				m_binder.addTempFile( tempFilePath );
				File tempFile = new File( tempFilePath );
				FileUtils.copyFile( vaultFile, tempFile, true );

				//setting the primary file path for the checkin
				String fileKey = null;
				// The primary rendition feeds primaryFile:path and every other one feeds
				// alternateFile:path. If several alternates exist, the last one in the result set
				// wins.
				if( isPrimary ){
					fileKey = "primaryFile:path";
				}else{
					fileKey = "alternateFile:path";
				}
				m_binder.putLocal( fileKey, tempFilePath );
			}
		}
	}

	//setting the values that need to be inherited from the old content item
	public void
	setSupersedingInheritedValues()
		throws DataException,ServiceException
	{
		//getting the class label name meta definitions
		int classNameIndex = -1;
		DataResultSet classMetaSet =
			SharedObjects.getTable( "ClassifiedEnhancementsMeta" );
		if( classMetaSet != null ){
			classNameIndex =
				ResultSetUtils.getIndexMustExist( classMetaSet, "dName" );
		}

		//getting the records meta definitions
		int recordNameIndex = -1;
		DataResultSet recordMetaSet =
			SharedObjects.getTable( "RecordsMetaDefinition" );
		if( recordMetaSet != null ){
			recordNameIndex =
				ResultSetUtils.getIndexMustExist( recordMetaSet, "dName" );
		}

		//getting the list of meta fields to inherit
		String inheritedListStr =
			SharedObjects.getEnvironmentValue( "RmaInheritedSupersedeFields" );
		Vector inheritedList = StringUtils.parseArrayEx(
			inheritedListStr,
			',',
			'^',
			true );
		// xIsRecord is always added, so it is inherited whatever the configured list holds.
		inheritedList.addElement( "xIsRecord" );
		int numInherited = inheritedList.size();
		Properties inheritedMap = new Properties();
		for( int i = 0; i < numInherited; ++i ){
			String field = (String)inheritedList.elementAt( i );
			inheritedMap.put( field, "1" );
		}

		//setting the new values in the binder
		DataResultSet infoSet = (DataResultSet)m_binder.getResultSet( "OLD_DOC_INFO" );
		if( infoSet == null ){
			return;
		}
		int numFields = infoSet.getNumFields();
		for( int i = 0; i < numFields; ++i ){
			String fieldName = infoSet.getFieldName( i );
			String fieldValue = infoSet.getStringValue( i );

			//skipping the dDocName since it has already been set
			//by this time
			if( fieldName.equals( "dDocName" ) ){
				continue;
			}

			//inheriting only certain values and wiping the rest
			boolean isInherit = false;
			// A field listed in ClassifiedEnhancementsMeta is always inherited, even if it is also
			// a records field. A records field is inherited only when it is named in
			// RmaInheritedSupersedeFields or is xIsRecord. Any other field is inherited.
			if( classMetaSet != null
				&& classMetaSet.findRow( classNameIndex, fieldName ) != null ){
				//inheriting this class name field
				isInherit = true;
			}else if( recordMetaSet != null
				&& recordMetaSet.findRow( recordNameIndex, fieldName ) != null ){
				//checking if this field must be inherited from the list
				if( inheritedMap.getProperty( fieldName ) != null ){
					isInherit = true;
				}
			}else{
				//inheriting the generic meta fields
				isInherit = true;
			}

			//making the field value empty if it should not inherit its value
			if( isInherit ){
				m_binder.putLocal( fieldName, fieldValue );
			}else{
				m_binder.putLocal( fieldName, "" );
			}
		}

		//removing certain fields that should never be forwarded
		//such as checkin / checkout dates
		m_binder.putLocal( "dInDate", "" );
		m_binder.putLocal( "dOutDate", "" );
		m_binder.putLocal( "dCreateDate", "" );
		m_binder.putLocal( "dReleaseDate", "" );
		m_binder.putLocal( "xDeclassifyOnDate", "" );
		m_binder.putLocal( "xDowngradeOnDate", "" );

		//setting the barcode value
		String docName = m_binder.getLocal( "dDocName" );
		// The barcode is derived from the new name: "doc_S013" becomes "DOC%S013".
		String barcode = docName.toUpperCase();
		barcode = barcode.replace( '_', '%' );
		m_binder.putLocal( "dBarcode", barcode );

		ComponentListEditor cle = new ComponentListEditor();
		cle.init();
		if( cle.isComponentEnabled( "Folders" ) ){
			String collectionID = ResultSetUtils.getValue( infoSet, "xCollectionID" );
			// With Folders enabled and the old item in a collection, the new name is used as
			// dOriginalName.
			if( (collectionID != null) && !collectionID.equals( "" ) ){
					m_binder.putLocal( "dOriginalName", docName );
			}
		}

		//caching the old content information
		m_service.setCachedObject( "SupersededDocInfo", infoSet );
	}

	//creating a related content relationship between the new and the old content
	public void
	setSupersedingRelatedContent()
		throws DataException,ServiceException
	{
		//caching the current local data
		Properties oldLocalData = (Properties)m_binder.m_localData.clone();

		//getting the infoset of the old document
		DataResultSet oldDocInfoSet = (DataResultSet)m_binder.getResultSet( "OLD_DOC_INFO" );
		if( oldDocInfoSet == null ){
			return;
		}
		String callingDocID = ResultSetUtils.getValue( oldDocInfoSet, "dID" );

		//getting the doc id of the newly superseding doc
		String docID = m_binder.getLocal( "dID" );

		//putting in the type name
		m_binder.putLocal( "dLinkTypeName", "Supersedes" );
		// The link type is fixed here, not looked up by name.
		m_binder.putLocal( "dLinkTypeID", "2" );

		//putting in the doc name pair information
		m_binder.putLocal( "dSource", "" );
		// The old item is the subject and the new item is the added link, so the relationship
		// reads old to new.
		m_binder.putLocal( "dID", callingDocID );
		m_binder.putLocal( "addLinkID", docID );

		//executing the sub service for adding the related content
		m_service.executeService( "ADD_RELATED_CONTENT_SUB" );

		//restoring the local data to its original state
		m_binder.m_localData = oldLocalData;
	}
}
