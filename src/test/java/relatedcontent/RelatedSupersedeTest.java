/*
 * Tests CHECKIN_SUPERSEDING_CONTENT and the Supersedes link type, whose ID is 2. Superseding an
 * item checks in a new item under a derived name with the old item's metadata and file. It links
 * both items under type 2, sets the supersede dates, and changes the old item's release state.
 * Further tests cover the naming rule, how dates follow a chain and are cleared when a link is
 * deleted, and the refusals for superseding several items, switching the type to link-by-name once
 * links exist, and callers without access.
 */
package relatedcontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import intradoc.data.DataBinder;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Job 9: supersede an item.
 */
public class RelatedSupersedeTest extends HostTestCase
{
  @Test
  public void supersedesAnItem() throws Exception
  {
    String a = checkin("DOC", "Public", "xComments=kept");
    DataBinder binder = ok("CHECKIN_SUPERSEDING_CONTENT", "dID=" + a);
    String n = binder.getLocal("dID");
    assertEquals("DOC_S001", binder.getLocal("dDocName"));
    // Title, security group and xComments are copied from the old item; the trailing blank shows
    // that the new item's own xRecordSupersededDate stays null.
    assertEquals("[[Title of DOC, Public, kept, ]]",
      rows("SELECT dDocTitle, dSecurityGroup, xComments, xRecordSupersededDate FROM Revisions, DocMeta WHERE Revisions.dID = DocMeta.dID AND Revisions.dID = " + n).getRows().toString());
    // The new revision's vault file holds the old item's content.
    assertEquals("content of DOC", Files.readString(new File(m_dataDir, "vault/" + n + ".txt").toPath()));
    // Both items are linked under type 2, with the old item at order 1 and the new one at order 2.
    assertEquals("[[2, " + a + ", 1], [2, " + n + ", 2]]",
      rows("SELECT dLinkTypeID, dID, dOrderID FROM RelatedContent ORDER BY dOrderID").getRows().toString());
    assertNotEquals("", supersedeDates(a));
    assertEquals("U", value("SELECT dReleaseState FROM Revisions WHERE dID = " + a));
  }

  @Test
  public void namesCountUpAndAreCutToTheColumnLength() throws Exception
  {
    // X_S001 is already taken, so superseding X has to count past it to X_S002.
    checkin("X_S001", "Public");
    assertEquals("X_S002", ok("CHECKIN_SUPERSEDING_CONTENT", "dID=" + checkin("X", "Public")).getLocal("dDocName"));
    // A name that already ends in a counter has that counter raised: Y_S002 becomes Y_S003 rather
    // than Y_S002_S001.
    String s2 = ok("CHECKIN_SUPERSEDING_CONTENT", "dID=" + checkin("Y_S002", "Public")).getLocal("dID");
    assertEquals("Y_S003", value("SELECT dDocName FROM Revisions WHERE dID = " + s2));
    // _SX is not followed by digits, so it is not read as a counter and _S001 is appended.
    assertEquals("NAME_WITH_NO_COUNTER_SX_S001", ok("CHECKIN_SUPERSEDING_CONTENT", "dID=" + checkin("NAME_WITH_NO_COUNTER_SX", "Public")).getLocal("dDocName"));
    // The 30-character name is cut to its first 25 characters so that adding _S001 gives exactly
    // 30.
    assertEquals("L234567890123456789012345_S001",
      ok("CHECKIN_SUPERSEDING_CONTENT", "dID=" + checkin("L23456789012345678901234567890", "Public")).getLocal("dDocName"));
  }

  @Test
  public void supersedeDatesFollowTheChain() throws Exception
  {
    String a = checkin("DOC", "Public");
    String n1 = ok("CHECKIN_SUPERSEDING_CONTENT", "dID=" + a).getLocal("dID");
    String n2 = ok("CHECKIN_SUPERSEDING_CONTENT", "dID=" + n1).getLocal("dID");
    assertEquals("DOC_S002", value("SELECT dDocName FROM Revisions WHERE dID = " + n2));
    // In the chain a to n1 to n2, a gets both dates because its successor was itself superseded,
    // while n1 gets only its record date.
    assertEquals("set,set", supersedeDates(a));
    assertEquals("set,", supersedeDates(n1));

    // Deleting the n1 to n2 link clears the dates that link set: a's xSuperSupersededDate and n1's
    // xRecordSupersededDate.
    ok("DELETE_RELATED_CONTENT", "dLinkTypeID=2", "dID=" + n1, "deleteLinkID=CS:" + n2);
    assertEquals("set,", supersedeDates(a));
    assertEquals(",", supersedeDates(n1));
  }

  @Test
  public void supersedeRulesAreEnforced() throws Exception
  {
    String a = checkin("A", "Public");
    String b = checkin("B", "Public");
    String c = checkin("C", "Public");
    // One item may not supersede two items in a single request.
    assertEquals(msg("csRelatedContentCannotSupersedeMultiple"),
      fails("sysadmin", "ADD_RELATED_CONTENT", "dLinkTypeID=2", "dID=" + a, "addLinkID=CS:" + b + ",CS:" + c));
    // Toggling link-by-name is allowed while type 2 has no links.
    ok("EDIT_RELATED_TYPE", "dLinkTypeID=2", "dIsLinkByName=1");
    ok("EDIT_RELATED_TYPE", "dLinkTypeID=2", "dIsLinkByName=0");
    ok("ADD_RELATED_CONTENT", "dLinkTypeID=2", "dID=" + a, "addLinkID=CS:" + b);
    // Once a Supersedes link exists, the type can no longer be switched to link-by-name.
    assertEquals(msg("csRelatedTypeCannotEditSupersede"), fails("sysadmin", "EDIT_RELATED_TYPE", "dLinkTypeID=2", "dIsLinkByName=1"));
    assertEquals(msg("csUserInsufficientAccess", "guest"), fails("guest", "CHECKIN_SUPERSEDING_CONTENT", "dID=" + c));
  }

  /**
   * "set" or "" for xRecordSupersededDate and xSuperSupersededDate of an item.
   */
  protected String supersedeDates(String docID) throws Exception
  {
    // CASEWHEN maps each date to "set" or "", so the result reads, for example, "set," when only
    // the record date is set.
    return value("SELECT CASEWHEN(xRecordSupersededDate IS NULL, '', 'set') || ',' || CASEWHEN(xSuperSupersededDate IS NULL, '', 'set') FROM DocMeta WHERE dID = " + docID);
  }
}
