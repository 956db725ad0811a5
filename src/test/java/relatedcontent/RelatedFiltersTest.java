/*
 * Checks what related content adds to check-in, DOC_INFO and deletion: a new item linked to its
 * original, the related types reported for an item, and links dropped when items or revisions are
 * deleted. Each test starts on a fresh host and reads RelatedContent directly.
 */
package relatedcontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSetUtils;

import org.junit.Test;

/**
 * Jobs 6, 7 and 8: link a new item at check-in, related types in DOC_INFO, links removed
 * when items are deleted.
 */
public class RelatedFiltersTest extends HostTestCase
{
  @Test
  public void checkinLinksTheNewItemToTheOriginal() throws Exception
  {
    String a = checkin("A", "Public");
    // originalID alone, without isRelatedContent=1, links nothing.
    checkin("B", "Public", "originalID=" + a, "dLinkTypeID=3");
    assertEquals("0", value("SELECT COUNT(*) FROM RelatedContent"));

    // The project's pom.xml, relative to the working directory, serves as the primary file.
    DataBinder binder = ok("CHECKIN_UNIVERSAL", "dDocName=N", "dDocTitle=New", "dSecurityGroup=Public",
      "primaryFile:path=pom.xml", "isRelatedContent=1", "originalSource=", "originalID=" + a,
      "dLinkTypeName=Supporting Content");
    assertEquals("N", binder.getLocal("dDocName"));
    String n = binder.getLocal("dID");
    // N is the third item checked in on this host, after A and B.
    assertEquals("3", n);
    // The check-in response carries none of these result sets.
    assertNull(binder.getResultSet("DOC_INFO"));
    assertNull(binder.getResultSet("AddDocInfo"));
    assertNull(binder.getResultSet("RelatedTypeInfo"));
    // A becomes the parent row and N its child, sharing one key.
    assertEquals("[[" + a + ", 1], [" + n + ", 0]]",
      rows("SELECT dID, dIsParent FROM RelatedContent ORDER BY dOrderID").getRows().toString());
    assertEquals("1", value("SELECT COUNT(DISTINCT dLinkKey) FROM RelatedContent"));
  }

  @Test
  public void docInfoReturnsTheRelatedTypes() throws Exception
  {
    String a = checkin("A", "Public");
    String b = checkin("B", "Public");
    ok("ADD_RELATED_CONTENT", "dLinkTypeID=3", "dID=" + a, "addLinkID=CS:" + b);
    ok("ADD_RELATED_CONTENT", "dLinkTypeID=1", "dID=" + a, "addLinkID=CS:" + b);
    // Types 3 and 4 are parent classes. A is linked in types 1 and 3, while for B, a child in type
    // 3, only dIsParentLinked is set for that type; unset flags come back empty.
    assertEquals("[[1, , 1, ], [2, , , ], [3, 1, 1, ], [4, 1, , ]]", relatedTypes(a));
    assertEquals("[[1, , 1, ], [2, , , ], [3, 1, , 1], [4, 1, , ]]", relatedTypes(b));
    assertEquals(msg("csUserInsufficientAccess", "guest"), fails("guest", "DOC_INFO", "dID=" + checkin("S", "Secure")));
  }

  @Test
  public void deletingItemsRemovesTheirLinks() throws Exception
  {
    String a = checkin("A", "Public");
    String b = checkin("B", "Public");
    String c = checkin("C", "Public");
    ok("ADD_RELATED_CONTENT", "dLinkTypeID=3", "dID=" + a, "addLinkID=CS:" + b + ",CS:" + c);
    ok("ADD_RELATED_CONTENT", "dLinkTypeID=1", "dID=" + a, "addLinkID=CS:" + b);

    // Deleting revision C removes its row and recounts type 3 to 2.
    ok("DELETE_REV", "dID=" + c);
    assertEquals("[[3, A, 2], [3, B, 2], [1, A, 2], [1, B, 2]]", links());
    // Deleting B leaves A alone in both relations, so both are removed.
    ok("DELETE_DOC", "dDocName=B");
    assertEquals("[]", links());
  }

  @Test
  public void deletingOneRevisionMarksItsLinkByNameRows() throws Exception
  {
    ok("ADD_RELATED_TYPE", "dLinkClassID=PP", "dLinkTypeName=Named", "dIsLinkByName=1");
    String a = checkin("A", "Public");
    String b = checkin("B", "Public");
    String c = checkin("C", "Public");
    // A second revision of A, so deleting the first does not delete A by name.
    checkin("A", "Public");
    ok("ADD_RELATED_CONTENT", "dLinkTypeName=Named", "dID=" + a, "addLinkID=CS:" + b);
    ok("ADD_RELATED_CONTENT", "dLinkTypeID=1", "dID=" + a, "addLinkID=CS:" + b + ",CS:" + c);

    ok("DELETE_REV", "dID=" + a);
    // Type 5 links by name, so A's row stays there but is marked deleted; in type 1, linked by ID,
    // A's row goes and B and C recount to 2.
    assertEquals("[[5, A, 2], [5, B, 2], [1, B, 2], [1, C, 2]]", links());
    assertEquals("1", value("SELECT dIsMarkedDelete FROM RelatedContent WHERE dLinkTypeID = 5 AND dDocName = 'A'"));

    ok("EDIT_RELATED_TYPE", "dLinkTypeID=5", "dIsLinkByName=0");
    // Switching the type off link-by-name drops the marked row, and B, left alone, goes with it.
    assertEquals("[[1, B, 2], [1, C, 2]]", links());
  }

  /**
   * The DocInfoRelatedTypes of DOC_INFO as [type, dIsParentClass, dIsLinked, dIsParentLinked].
   */
  protected String relatedTypes(String docID)
  {
    DataResultSet drset = (DataResultSet)ok("DOC_INFO", "dID=" + docID).getResultSet("DocInfoRelatedTypes");
    String rows = "";
    for (drset.first(); drset.isRowPresent(); drset.next())
    {
      rows += (rows.equals("") ? "" : ", ") + "[" + drset.getStringValue(0) + ", " + ResultSetUtils.getValue(drset, "dIsParentClass")
        + ", " + ResultSetUtils.getValue(drset, "dIsLinked") + ", " + ResultSetUtils.getValue(drset, "dIsParentLinked") + "]";
    }
    return "[" + rows + "]";
  }

  /**
   * The links as [type, dDocName, dNumberLinked] by type and order.
   */
  protected String links() throws Exception
  {
    // Types sort descending, then rows by dOrderID.
    return rows("SELECT dLinkTypeID, dDocName, dNumberLinked FROM RelatedContent ORDER BY dLinkTypeID DESC, dOrderID").getRows().toString();
  }
}
