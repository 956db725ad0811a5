/*
 * Covers linking, listing and unlinking of checked-in items through ADD_RELATED_CONTENT,
 * GET_RELATED_CONTENT and DELETE_RELATED_CONTENT, together with the related-type services. JUnit
 * runs the superclass @Before first, so every test begins on a fresh host holding A, B and C in
 * group Public. Link types 1 to 4 are the ones the installer creates, so the first type a test
 * adds gets ID 5. Results are read from RelatedContent and DeletedRows directly and through the
 * list helper.
 */
package relatedcontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSetUtils;

import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 3, 4 and 5: link existing items, list related items, unlink.
 */
public class RelatedContentTest extends HostTestCase
{
  /** Items A, B, C in group Public */
  protected String m_a, m_b, m_c;

  /**
   * Check in the items.
   */
  @Before
  public void checkinItems() throws Exception
  {
    m_a = checkin("A", "Public");
    m_b = checkin("B", "Public");
    m_c = checkin("C", "Public");
  }

  @Test
  public void linksItems() throws Exception
  {
    // Linking two children builds one relation: A is the parent with order 1, B and C follow in
    // the order given, each row points at A, and each counts all three rows in dNumberLinked.
    DataBinder binder = ok("ADD_RELATED_CONTENT", "dLinkTypeName=Supporting Content", "dID=" + m_a, "addLinkID=CS:" + m_b + ",CS:" + m_c);
    assertEquals("Added related items:  B, C.", binder.getLocal("auditDetails"));
    assertEquals("[[A, 1, 1, " + m_a + ", 3], [B, 2, 0, " + m_a + ", 3], [C, 3, 0, " + m_a + ", 3]]",
      rows("SELECT dDocName, dOrderID, dIsParent, dParentID, dNumberLinked FROM RelatedContent ORDER BY dOrderID").getRows().toString());
    // All rows share one link key and get a modification date.
    assertEquals("1", value("SELECT COUNT(DISTINCT dLinkKey) FROM RelatedContent WHERE dLastModifiedDate IS NOT NULL AND dParentName = 'A'"));
  }

  @Test
  public void listsRelatedItems() throws Exception
  {
    // The given order C, B is kept in dOrderID, not the check-in order.
    ok("ADD_RELATED_CONTENT", "dLinkTypeID=3", "dID=" + m_a, "addLinkID=CS:" + m_c + ",CS:" + m_b);
    assertEquals("C,B", list("dLinkTypeID=3", "dID=" + m_a));
    DataResultSet related = (DataResultSet)ok("GET_RELATED_CONTENT", "dLinkTypeID=3", "dID=" + m_a).getResultSet("RelatedContent");
    assertEquals("Title of C", ResultSetUtils.getValue(related, "dDocTitle"));
    // isGetParents asks from the child's side, so B yields its parent A.
    assertEquals("A", list("dLinkTypeID=3", "dID=" + m_b, "isGetParents=1"));
    // With no links of the type, the result set is absent rather than empty.
    assertNull(ok("GET_RELATED_CONTENT", "dLinkTypeID=4", "dID=" + m_a).getResultSet("RelatedContent"));

    // a chained list lists all of its items, newest first
    ok("ADD_RELATED_TYPE", "dLinkClassID=CL", "dLinkTypeName=Versions");
    // Link IDs without a source prefix are accepted here.
    ok("ADD_RELATED_CONTENT", "dLinkTypeName=Versions", "dID=" + m_a, "addLinkID=" + m_b + "," + m_c);
    // A chained list answers from any member with all its items, newest first, the asking item
    // included.
    assertEquals("C,B,A", list("dLinkTypeName=Versions", "dID=" + m_b));

    // Parents exist only for a parent class, so the chained type is refused.
    assertEquals(msg("csRelatedContentTypeNotParentClass", "Versions"), fails("sysadmin", "GET_RELATED_CONTENT", "dLinkTypeName=Versions", "dID=" + m_a, "isGetParents=1"));
    assertEquals(msg("csRelatedContentDocIDMissing"), fails("sysadmin", "GET_RELATED_CONTENT", "dLinkTypeID=3"));
  }

  @Test
  public void unlinksItems() throws Exception
  {
    ok("ADD_RELATED_TYPE", "dLinkClassID=PC", "dLinkTypeName=Parts");
    ok("ADD_RELATED_CONTENT", "dLinkTypeID=5", "dID=" + m_a, "addLinkID=CS:" + m_b + ",CS:" + m_c);
    // A type that still has links cannot be deleted.
    assertEquals(msg("csRelatedTypeInUse", "Parts"), fails("sysadmin", "DELETE_RELATED_TYPE", "dLinkTypeID=5"));

    DataBinder binder = ok("DELETE_RELATED_CONTENT", "dLinkTypeID=5", "dID=" + m_a, "deleteLinkID=CS:" + m_c);
    assertEquals("Deleted related items:   C.", binder.getLocal("auditDetails"));
    // Removing C recounts the remaining rows to 2.
    assertEquals("[[A, 2], [B, 2]]", rows("SELECT dDocName, dNumberLinked FROM RelatedContent ORDER BY dOrderID").getRows().toString());
    String key = value("SELECT dLinkKey FROM RelatedContent WHERE dDocName = 'A'");
    // DeletedRows keeps the primary key column names and C's values in the same order: dID, link
    // key, source.
    assertEquals("[[dID,dLinkKey,dSource, " + m_c + "," + key + ",CS]]", rows("SELECT dPKColumns, dPrimaryKeys FROM DeletedRows").getRows().toString());

    // a relation left with fewer than two items is removed
    ok("DELETE_RELATED_CONTENT", "dLinkTypeID=5", "dID=" + m_a, "deleteLinkID=CS:" + m_b);
    assertEquals("0", value("SELECT COUNT(*) FROM RelatedContent"));
    // Removing B left A alone, so A's row went too; DeletedRows then holds rows for C, B and A.
    assertEquals("3", value("SELECT COUNT(*) FROM DeletedRows"));
    // With no links left, the type can be deleted.
    ok("DELETE_RELATED_TYPE", "dLinkTypeID=5");
  }

  @Test
  public void chainedListRefusesAnItemOfAnotherChain() throws Exception
  {
    ok("ADD_RELATED_TYPE", "dLinkClassID=CL", "dLinkTypeName=Versions");
    ok("ADD_RELATED_CONTENT", "dLinkTypeName=Versions", "dID=" + m_a, "addLinkID=CS:" + m_b);
    // B already belongs to A's chain, so it cannot join a chain started from C.
    assertEquals(msg("csRelatedContentItemAlreadyAlreadyExists", "B"),
      fails("sysadmin", "ADD_RELATED_CONTENT", "dLinkTypeName=Versions", "dID=" + m_c, "addLinkID=CS:" + m_b));
    // The refused request leaves no row for C behind.
    assertEquals("0", value("SELECT COUNT(*) FROM RelatedContent WHERE dDocName = 'C'"));
  }

  @Test
  public void peerToPeerMergesRelations() throws Exception
  {
    String d = checkin("D", "Public");
    ok("ADD_RELATED_CONTENT", "dLinkTypeID=1", "dID=" + m_a, "addLinkID=CS:" + m_b);
    ok("ADD_RELATED_CONTENT", "dLinkTypeID=1", "dID=" + m_c, "addLinkID=CS:" + d);
    // Linking A with C joins the relations A-B and C-D into one: a single key, orders 1 to 4, and
    // dNumberLinked 4 on every row.
    ok("ADD_RELATED_CONTENT", "dLinkTypeID=1", "dID=" + m_a, "addLinkID=CS:" + m_c);
    assertEquals("[[A, 1, 4], [B, 2, 4], [C, 3, 4], [D, 4, 4]]",
      rows("SELECT dDocName, dOrderID, dNumberLinked FROM RelatedContent ORDER BY dOrderID").getRows().toString());
    assertEquals("1", value("SELECT COUNT(DISTINCT dLinkKey) FROM RelatedContent"));
    // Asking from D lists the other three items, not D itself.
    assertEquals("A,B,C", list("dLinkTypeID=1", "dID=" + d));
  }

  @Test
  public void crossReferencesAreReciprocal() throws Exception
  {
    // With isReciprocal a cross-reference shows from both ends, and asking for the parents of A
    // gives B; the reciprocal delete then removes every row.
    ok("ADD_RELATED_CONTENT", "dLinkTypeID=4", "dID=" + m_a, "addLinkID=CS:" + m_b, "isReciprocal=1");
    assertEquals("B", list("dLinkTypeID=4", "dID=" + m_a));
    assertEquals("A", list("dLinkTypeID=4", "dID=" + m_b));
    assertEquals("B", list("dLinkTypeID=4", "dID=" + m_a, "isGetParents=1"));
    ok("DELETE_RELATED_CONTENT", "dLinkTypeID=4", "dID=" + m_a, "deleteLinkID=CS:" + m_b, "isReciprocal=1");
    assertEquals("0", value("SELECT COUNT(*) FROM RelatedContent"));
  }

  @Test
  public void linkByNameFollowsTheLatestRevision() throws Exception
  {
    ok("ADD_RELATED_TYPE", "dLinkClassID=PP", "dLinkTypeName=Named", "dIsLinkByName=1");
    ok("ADD_RELATED_CONTENT", "dLinkTypeName=Named", "dID=" + m_a, "addLinkID=CS:" + m_b);
    // New revisions of B and A both follow the by-name link: asking from the newest A gives one
    // row, the newest B.
    String b2 = checkin("B", "Public");
    String a2 = checkin("A", "Public");
    DataResultSet related = (DataResultSet)ok("GET_RELATED_CONTENT", "dLinkTypeName=Named", "dID=" + a2).getResultSet("RelatedContent");
    assertEquals(1, related.getNumRows());
    assertEquals(b2, ResultSetUtils.getValue(related, "dID"));
  }

  @Test
  public void listsAndLinksOnlyWhatTheUserMay() throws Exception
  {
    String secure = checkin("S", "Secure");
    ok("ADD_RELATED_CONTENT", "dLinkTypeID=1", "dID=" + m_a, "addLinkID=CS:" + m_b + ",CS:" + secure);
    assertEquals("B,S", list("dLinkTypeID=1", "dID=" + m_a));
    // contributor cannot see S in group Secure, so only one of the two related items is returned.
    DataBinder binder = run("contributor", "GET_RELATED_CONTENT", "dLinkTypeID=1", "dID=" + m_a);
    assertEquals(1, ((DataResultSet)binder.getResultSet("RelatedContent")).getNumRows());
    assertEquals(msg("csUserInsufficientAccess", "guest"), fails("guest", "ADD_RELATED_CONTENT", "dLinkTypeID=1", "dID=" + m_a, "addLinkID=CS:" + m_c));
    // contributor is refused when the items to link include S, an item of group Secure.
    assertEquals(msg("csUserInsufficientAccess", "contributor"), fails("contributor", "ADD_RELATED_CONTENT", "dLinkTypeID=1", "dID=" + m_c, "addLinkID=CS:" + secure));
    // guest's delete fails with a message naming the user.
    assertTrue(fails("guest", "DELETE_RELATED_CONTENT", "dLinkTypeID=1", "dID=" + m_a, "deleteLinkID=CS:" + m_b).contains("guest"));
  }

  /**
   * The dDocNames of GET_RELATED_CONTENT, comma separated.
   */
  protected String list(String... params)
  {
    DataResultSet related = (DataResultSet)ok("GET_RELATED_CONTENT", params).getResultSet("RelatedContent");
    String names = "";
    for (related.first(); related.isRowPresent(); related.next())
    {
      // Names are joined in the order the service returns them.
      names += (names.equals("") ? "" : ",") + ResultSetUtils.getValue(related, "dDocName");
    }
    return names;
  }
}
