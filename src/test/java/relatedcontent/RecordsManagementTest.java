/*
 * Exercises external items and the Records Management hooks of related content. Tests restart the
 * host with both components enabled, create external items through CREATE_EXTERNAL_ITEM and link
 * them with link IDs of the form source:dID. Results are checked through services and by reading
 * ExternalItems, RecordsAudit, RecordsProcessingSteps, ExternalItemsPS and RecordsAuditMetadata
 * straight from the workspace. Items checked in before a restart are still there after it, since
 * restart reuses the same data directory.
 */
package relatedcontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSetUtils;

import org.junit.Test;

/**
 * Jobs 10 and 11: external items and the Records Management integration (with its stand-in).
 */
public class RecordsManagementTest extends HostTestCase
{
  /** config.cfg that enables the Records Management stand-in */
  protected static final String m_rmConfig = "EnabledComponents=RecordsManagement,RelatedContent\n";

  /** The link type the tests use */
  protected static final String m_typeParam = "dLinkTypeName=Supporting Content";

  @Test
  public void linksExternalItems() throws Exception
  {
    // Without this config no external source exists, and an EXT link ID is refused, as the last
    // test shows.
    restart(m_rmConfig);
    String a = checkin("A", "Public");
    // isRelatedContent=1 with originalID makes the new external item a Supporting Content child of
    // A when it is created; Y below is created without them and is linked only afterwards.
    String x = ok("CREATE_EXTERNAL_ITEM", "dSource=EXT", "dDocName=X", "dDocTitle=Drawing X", "dSecurityGroup=Public",
      "isRelatedContent=1", "originalID=" + a, m_typeParam).getLocal("dID");
    String y = ok("CREATE_EXTERNAL_ITEM", "dSource=EXT", "dDocName=Y", "dDocTitle=Drawing Y", "dSecurityGroup=Public").getLocal("dID");
    ok("ADD_RELATED_CONTENT", "dID=" + a, m_typeParam, "addLinkID=EXT:" + y);
    // Both external items are listed, X then Y, with the titles given when they were created.
    assertEquals("EXT:" + x + ":Drawing X,EXT:" + y + ":Drawing Y", related(a));

    DataBinder info = ok("GET_EXTERNAL_ITEM_INFO", "dSource=EXT", "dID=" + y);
    assertEquals("Y", ResultSetUtils.getValue(info.getResultSet("EXTERNAL_ITEM_INFO"), "dDocName"));
    DataResultSet types = (DataResultSet)info.getResultSet("DocInfoRelatedTypes");
    // findRow moves the cursor to the row of link type 3, so the next getValue reads that row; Y
    // is a child there, hence dIsParentLinked 1.
    types.findRow(ResultSetUtils.getIndexMustExist(types, "dLinkTypeID"), "3");
    assertEquals("1", ResultSetUtils.getValue(types, "dIsParentLinked"));

    ok("DELETE_EXTERNAL_ITEM", "dSource=EXT", "dID=" + y);
    // Deleting the item leaves no dDocName for it in ExternalItems and no RelatedContent row of
    // source EXT with its dID, so A is related to X only.
    assertNull(value("SELECT dDocName FROM ExternalItems WHERE dID = " + y));
    assertEquals("0", value("SELECT COUNT(*) FROM RelatedContent WHERE dSource = 'EXT' AND dID = " + y));
    assertEquals("EXT:" + x + ":Drawing X", related(a));
  }

  @Test
  public void recordsManagementFollowsLinksAndSupersedes() throws Exception
  {
    restart(m_rmConfig);
    String a = checkin("A", "Public");
    String x = ok("CREATE_EXTERNAL_ITEM", "dSource=EXT", "dDocName=X", "dDocTitle=Drawing X", "dSecurityGroup=Public").getLocal("dID");

    // rights through hasRmaRights, audit through rmaAuditSuccess
    ok("ADD_RELATED_TYPE", "dLinkClassID=PP", "dLinkTypeName=Copies");
    // The auditDetails the service puts in its binder must match the text stored in RecordsAudit
    // for that service.
    String details = ok("ADD_RELATED_CONTENT", "dID=" + a, m_typeParam, "addLinkID=EXT:" + x).getLocal("auditDetails");
    assertEquals("sysadmin", value("SELECT dUser FROM RecordsAudit WHERE dService = 'ADD_RELATED_TYPE'"));
    assertEquals(details, value("SELECT dAuditDetails FROM RecordsAudit WHERE dService = 'ADD_RELATED_CONTENT'"));
    // Linking sets both the processing and the vital state to O, for the content item in
    // RecordsProcessingSteps and for the external item in ExternalItemsPS.
    assertEquals("O,O", value("SELECT dRmaProcessState || ',' || dVitalState FROM RecordsProcessingSteps WHERE dID = " + a));
    assertEquals("O,O", value("SELECT dRmaProcessState || ',' || dVitalState FROM ExternalItemsPS WHERE dID = " + x));

    // Clearing the states first proves that the unlink sets them again, rather than leaving the
    // values from the link.
    m_ws.executeSQL("UPDATE RecordsProcessingSteps SET dRmaProcessState = NULL, dVitalState = NULL");
    m_ws.executeSQL("UPDATE ExternalItemsPS SET dRmaProcessState = NULL, dVitalState = NULL");
    details = ok("DELETE_RELATED_CONTENT", "dID=" + a, m_typeParam, "deleteLinkID=EXT:" + x).getLocal("auditDetails");
    assertEquals(details, value("SELECT dAuditDetails FROM RecordsAudit WHERE dService = 'DELETE_RELATED_CONTENT'"));
    assertEquals("O,O", value("SELECT dRmaProcessState || ',' || dVitalState FROM RecordsProcessingSteps WHERE dID = " + a));
    assertEquals("O,O", value("SELECT dRmaProcessState || ',' || dVitalState FROM ExternalItemsPS WHERE dID = " + x));

    // supersede: the date change is audited, the RM fields are not inherited unless configured
    ok("CHECKIN_SUPERSEDING_CONTENT", "dID=" + a);
    // The first supersede records one metadata audit row: field xRecordSupersededDate, object A,
    // user sysadmin.
    assertEquals("xRecordSupersededDate," + a + ",sysadmin",
      value("SELECT dMetaDataField || ',' || dObjectID || ',' || dUser FROM RecordsAuditMetadata"));
    String date = value("SELECT xRecordSupersededDate FROM DocMeta WHERE dID = " + a);
    assertTrue(date.startsWith("{ts '"));
    // A later revision does not inherit the date unless RmaInheritedSupersedeFields names it, so
    // s2 has an empty value and s3, after the restart, carries A's date.
    String s2 = ok("CHECKIN_SUPERSEDING_CONTENT", "dID=" + a).getLocal("dID");
    assertEquals("", value("SELECT xRecordSupersededDate FROM DocMeta WHERE dID = " + s2));
    restart(m_rmConfig + "RmaInheritedSupersedeFields=xRecordSupersededDate\n");
    String s3 = ok("CHECKIN_SUPERSEDING_CONTENT", "dID=" + a).getLocal("dID");
    assertEquals(date, value("SELECT xRecordSupersededDate FROM DocMeta WHERE dID = " + s3));

    // clearing a date audits the date removed
    ok("DELETE_RELATED_CONTENT", "dLinkTypeID=2", "dID=" + a, "deleteLinkID=CS:" + s3);
    // Removing the type 2 link to s3 clears its date and audits the old value with an empty new
    // value.
    assertEquals("xRecordSupersededDate," + date,
      value("SELECT dMetaDataField || ',' || dOldValue FROM RecordsAuditMetadata WHERE dNewValue = '' AND dObjectID = '" + s3 + "'"));
  }

  @Test
  public void refusesFrozenItemsMissingRightsAndUnknownSources() throws Exception
  {
    String a = checkin("A", "Public");
    assertEquals(msg("csRelatedContentNoExternalSources"), fails("sysadmin", "ADD_RELATED_CONTENT", "dID=" + a, m_typeParam, "addLinkID=EXT:1"));

    restart(m_rmConfig);
    // With sources enabled, an unknown prefix is named in the error.
    assertEquals(msg("csRelatedContentExternalSourceNotExists", "XYZ"),
      fails("sysadmin", "ADD_RELATED_CONTENT", "dID=" + a, m_typeParam, "addLinkID=XYZ:1"));
    // The right to add a type is checked for the user, and contributor lacks it.
    assertEquals(msg("csUserInsufficientAccess", "contributor"),
      fails("contributor", "ADD_RELATED_TYPE", "dLinkClassID=PP", "dLinkTypeName=Copies"));

    String b = checkin("B", "Public");
    String x = ok("CREATE_EXTERNAL_ITEM", "dSource=EXT", "dDocName=X", "dDocTitle=Drawing X", "dSecurityGroup=Public").getLocal("dID");
    // contributor may link, and one addLinkID can mix CS and EXT items; run is used because ok
    // always runs as sysadmin.
    assertEquals("0", run("contributor", "ADD_RELATED_CONTENT", "dID=" + a, m_typeParam, "addLinkID=CS:" + b + ",EXT:" + x).getLocal("StatusCode"));
    ok("FREEZE_ITEM", "dID=" + b);
    ok("FREEZE_ITEM", "dSource=EXT", "dID=" + x);
    // Unlinking a frozen item of either source fails with a message naming its dDocName.
    assertEquals(msg("csRelatedContentCannotUnlinkFrozenContent", "B"),
      fails("sysadmin", "DELETE_RELATED_CONTENT", "dID=" + a, m_typeParam, "deleteLinkID=CS:" + b));
    assertEquals(msg("csRelatedContentCannotUnlinkFrozenContent", "X"),
      fails("sysadmin", "DELETE_RELATED_CONTENT", "dID=" + a, m_typeParam, "deleteLinkID=EXT:" + x));
    // A, B and X are still linked, so neither refused unlink removed a row.
    assertEquals("3", value("SELECT COUNT(*) FROM RelatedContent"));

    // a failed frozen check reports its error
    m_ws.executeSQL("ALTER TABLE ExternalItemsPS DROP COLUMN dIsFrozen");
    // Dropping the column makes the frozen check's query fail, and the service's message then
    // names the column.
    assertTrue(fails("sysadmin", "DELETE_RELATED_CONTENT", "dID=" + a, m_typeParam, "deleteLinkID=EXT:" + x).contains("dIsFrozen"));
  }

  /**
   * The related items of a content item as source:dID:title, in order.
   */
  protected String related(String docID) throws Exception
  {
    DataResultSet drset = (DataResultSet)ok("GET_RELATED_CONTENT", "dID=" + docID, m_typeParam).getResultSet("RelatedContent");
    String list = "";
    for (drset.first(); drset.isRowPresent(); drset.next())
    {
      // Rows keep the service's order, each shown as source:dID:title and joined by commas.
      list += (list.equals("") ? "" : ",") + ResultSetUtils.getValue(drset, "dSource") + ":"
        + ResultSetUtils.getValue(drset, "dID") + ":" + ResultSetUtils.getValue(drset, "dDocTitle");
    }
    return list;
  }
}
