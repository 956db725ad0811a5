/*
 * Tests the administration services for link types: listing types and classes, adding a type,
 * reading a type by ID or by name, editing with audit details, and deleting. It also checks the
 * validation messages, that system types cannot be deleted, that their name and destination
 * survive an edit, that peer-to-peer types have no destination name, and that every one of these
 * services refuses a caller without the admin role.
 */
package relatedcontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSetUtils;

import org.junit.Test;

/**
 * Job 2: link type administration.
 */
public class RelatedTypeTest extends HostTestCase
{
  @Test
  public void administersLinkTypes() throws Exception
  {
    DataBinder binder = ok("GET_RELATED_TYPES");
    DataResultSet types = (DataResultSet)binder.getResultSet("RelatedTypes");
    // The four types present before the test changes anything.
    assertEquals(4, types.getNumRows());
    // Reads the type at the set's current row.
    assertEquals("Peer-to-Peer", ResultSetUtils.getValue(types, "dLinkClassName"));
    assertEquals(4, ((DataResultSet)binder.getResultSet("RelatedTypeClasses")).getNumRows());

    // The padded name is stored trimmed, as the lookup by "Drawings" below shows, and the new type
    // gets the next ID, 5.
    String typeID = ok("ADD_RELATED_TYPE", "dLinkClassID=PC", "dLinkTypeName= Drawings ").getLocal("dLinkTypeID");
    assertEquals("5", typeID);
    DataResultSet info = (DataResultSet)ok("GET_RELATED_TYPE_INFO", "dLinkTypeID=5").getResultSet("RelatedTypeInfo");
    // A parent-child type's destination name defaults to its name followed by " (Parents)".
    assertEquals("Drawings (Parents)", ResultSetUtils.getValue(info, "dLinkTypeDestName"));
    assertEquals("Parent-Child", ResultSetUtils.getValue(info, "dLinkClassName"));
    assertEquals("5", ok("GET_RELATED_TYPE_INFO", "dLinkTypeName=Drawings").getLocal("dLinkTypeID"));

    binder = ok("EDIT_RELATED_TYPE", "dLinkTypeID=5", "dLinkTypeName=Plans", "dIsLinkByName=1");
    // The audit text lists each changed attribute from old to new, separated by semicolons, after
    // "Details:" and two spaces.
    assertEquals("Details:  name changed -- Drawings to Plans; link by name flag changed -- false to true.",
      binder.getLocal("auditDetails"));
    // Renaming keeps the earlier destination name.
    assertEquals("Plans,Drawings (Parents),1", value("SELECT dLinkTypeName || ',' || dLinkTypeDestName || ',' || dIsLinkByName FROM RelatedTypes WHERE dLinkTypeID = 5"));

    // The deleted type's name is returned in the binder, and the type count falls back to 4.
    assertEquals("Plans", ok("DELETE_RELATED_TYPE", "dLinkTypeID=5").getLocal("dLinkTypeName"));
    assertEquals(4, rows("SELECT * FROM RelatedTypes").getNumRows());
  }

  @Test
  public void refusesInvalidTypesAndSystemTypes() throws Exception
  {
    assertEquals(msg("csRelatedTypeClassIDMissing"), fails("sysadmin", "ADD_RELATED_TYPE", "dLinkTypeName=X"));
    assertEquals(msg("csRelatedTypeClassIDNotExists", "XX"), fails("sysadmin", "ADD_RELATED_TYPE", "dLinkClassID=XX", "dLinkTypeName=X"));
    assertEquals(msg("csRelatedTypeNameMissing"), fails("sysadmin", "ADD_RELATED_TYPE", "dLinkClassID=PP"));
    assertEquals(msg("csRelatedTypeNameExists", "Renditions"), fails("sysadmin", "ADD_RELATED_TYPE", "dLinkClassID=PP", "dLinkTypeName=Renditions"));
    // Type 2, Supersedes, is a system type and cannot be deleted.
    assertEquals(msg("csRelatedTypeIsSystemType", "Supersedes"), fails("sysadmin", "DELETE_RELATED_TYPE", "dLinkTypeID=2"));
    assertEquals(msg("csRelatedTypeIDNotExists", "9"), fails("sysadmin", "GET_RELATED_TYPE_INFO", "dLinkTypeID=9"));
    // An unknown name produces no ID, so the error reports a missing ID rather than an unknown
    // one.
    assertEquals(msg("csRelatedTypeIDMissing"), fails("sysadmin", "GET_RELATED_TYPE_INFO", "dLinkTypeName=Unknown"));

    // a system type keeps its name and destination
    ok("EDIT_RELATED_TYPE", "dLinkTypeID=3", "dLinkTypeName=Renamed", "dLinkTypeDestName=Other");
    // The edit succeeds, but a system type keeps its name and destination.
    assertEquals("Supporting Content,Supporting Content (Parents)", value("SELECT dLinkTypeName || ',' || dLinkTypeDestName FROM RelatedTypes WHERE dLinkTypeID = 3"));
    // a peer-to-peer type has no destination name
    ok("ADD_RELATED_TYPE", "dLinkClassID=PP", "dLinkTypeName=Copies", "dLinkTypeDestName=Ignored");
    assertEquals("", value("SELECT dLinkTypeDestName FROM RelatedTypes WHERE dLinkTypeName = 'Copies'"));
  }

  @Test
  public void adminServicesNeedTheAdminRole() throws Exception
  {
    String refused = msg("csUserInsufficientAccess", "guest");
    assertEquals(refused, fails("guest", "GET_RELATED_TYPES"));
    assertEquals(refused, fails("guest", "GET_RELATED_TYPE_INFO", "dLinkTypeID=1"));
    assertEquals(refused, fails("guest", "ADD_RELATED_TYPE", "dLinkClassID=PP", "dLinkTypeName=X"));
    assertEquals(refused, fails("guest", "EDIT_RELATED_TYPE", "dLinkTypeID=1"));
    assertEquals(refused, fails("guest", "DELETE_RELATED_TYPE", "dLinkTypeID=1"));
    // The refused add left no row behind.
    assertNull(value("SELECT dLinkTypeID FROM RelatedTypes WHERE dLinkTypeName = 'X'"));
  }
}
