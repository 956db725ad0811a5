/*
 * Checks the installer that runs when the host starts with the component enabled: a fresh install,
 * a repeated start, migration of older link tables, an update of an older RelatedContent table,
 * and refusal to start beside RmaLinks. Tests that need data before the install switch to a new
 * data directory started with no components, prepare tables by SQL, then restart with
 * RelatedContent enabled. Results are read from RelatedTypes, Config, DocMetaDefinition and
 * INFORMATION_SCHEMA.
 */
package relatedcontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import intradoc.server.IdcServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Job 1: install and update at start-up.
 */
public class RelatedInstallerTest extends HostTestCase
{
  @Test
  public void firstStartInstallsAndSecondChangesNothing() throws Exception
  {
    // The fresh install creates four link types, one for each class.
    assertEquals("1,Renditions,PP;2,Supersedes,CL;3,Supporting Content,PC;4,Cross-References,CR;",
      types());
    assertEquals("13", value("SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'RelatedContent'"));
    assertEquals("100", value("SELECT CHARACTER_MAXIMUM_LENGTH FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'RelatedContent' AND COLUMN_NAME = 'dDocName'"));
    // These four Config rows and three metadata fields are what a second start must leave
    // unchanged.
    assertEquals("4", value("SELECT COUNT(*) FROM Config WHERE dName = 'RelatedContent'"));
    assertEquals("3", value("SELECT COUNT(*) FROM DocMetaDefinition WHERE dName IN ('xSupersededContent', 'xRecordSupersededDate', 'xSuperSupersededDate')"));
    assertEquals("5", value("SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'DocMeta'"));

    // A custom type added between starts must survive the second start.
    ok("ADD_RELATED_TYPE", "dLinkClassID=PP", "dLinkTypeName=Copies");
    String config = rows("SELECT * FROM Config ORDER BY dVersion").getRows().toString();
    // Starting directly rather than through restart leaves config.cfg as it is.
    IdcServer.start(m_dataDir.getPath());
    m_ws = IdcServer.getWorkspace();
    assertEquals(config, rows("SELECT * FROM Config ORDER BY dVersion").getRows().toString());
    assertEquals(5, rows("SELECT * FROM RelatedTypes").getNumRows());
    assertEquals("3", value("SELECT COUNT(*) FROM DocMetaDefinition"));
  }

  @Test
  public void migratesTheRmaLinksTables() throws Exception
  {
    // Reassigning m_dataDir makes restart write its config into the new folder.
    m_dataDir = m_folder.newFolder("beforeInstall");
    // No component is enabled, so the legacy tables below exist before the installer runs.
    restart("EnabledComponents=\n");
    String a = checkin("A", "Public");
    String b = checkin("B", "Public");
    String c = checkin("C", "Public");
    m_ws.executeSQL("CREATE TABLE RmaLinkTypes (DLINKTYPEID INTEGER, DLINKCLASSID VARCHAR(2), DLINKTYPENAME VARCHAR(50), DLINKTYPESECONDNAME VARCHAR(50), DISSYSTEM SMALLINT)");
    m_ws.executeSQL("INSERT INTO RmaLinkTypes VALUES (7, 'PC', 'Attachments', 'Attached to', 0), (8, 'CR', 'See also', 'Seen from', 0)");
    m_ws.executeSQL("CREATE TABLE RmaLinks (DLINKKEY VARCHAR(50), DLINKTYPEID INTEGER, DID INTEGER, DDOCNAME VARCHAR(30), DORDERID INTEGER, DISPARENT SMALLINT, DPARENTID INTEGER)");
    m_ws.executeSQL("INSERT INTO RmaLinks VALUES ('k1', 7, " + a + ", 'A', 1, 1, NULL), ('k1', 7, " + b + ", 'B', 2, 0, " + a + ")");
    m_ws.executeSQL("CREATE TABLE RmaCrossRefs (DLINKTYPEID INTEGER, DID INTEGER, DREFID INTEGER)");
    m_ws.executeSQL("INSERT INTO RmaCrossRefs VALUES (8, " + b + ", " + a + "), (8, " + b + ", " + c + ")");

    restart("EnabledComponents=RelatedContent\n");

    // The old links are exported to an HDA file before the migration.
    assertTrue(new File(m_dataDir, "appdata/relatedcontent/exports/rmalinks/export1.hda").exists());
    // Only the migrated types 7 and 8 are present, not the four defaults.
    assertEquals("7,Attachments,PC;8,See also,CR;", types());
    assertEquals("Attached to", value("SELECT dLinkTypeDestName FROM RelatedTypes WHERE dLinkTypeID = 7"));
    // A NULL parent becomes -1, and each row counts the 2 rows of its key.
    assertEquals("[[k1, A, 1, -1, 2], [k1, B, 0, " + a + ", 2]]",
      rows("SELECT dLinkKey, dDocName, dIsParent, dParentID, dNumberLinked FROM RelatedContent WHERE dLinkTypeID = 7 ORDER BY dOrderID").getRows().toString());
    // B, with two cross-references, becomes the parent with order 1, and A and C follow; every row
    // counts 3.
    assertEquals("[[B, 1, 1, 3], [A, 0, 2, 3], [C, 0, 3, 3]]",
      rows("SELECT dDocName, dIsParent, dOrderID, dNumberLinked FROM RelatedContent WHERE dLinkTypeID = 8 ORDER BY dOrderID").getRows().toString());
  }

  @Test
  public void updatesAnOlderInstall() throws Exception
  {
    m_dataDir = m_folder.newFolder("olderInstall");
    restart("EnabledComponents=\n");
    // The older table lacks dNumberLinked and dLastModifiedDate and has 40-character names.
    m_ws.executeSQL("CREATE TABLE RelatedContent (dLinkKey VARCHAR(50), dLinkTypeID INTEGER, dSource VARCHAR(40), dID INTEGER, dDocName VARCHAR(40), dOrderID INTEGER, dIsParent SMALLINT, dParentSource VARCHAR(40), dParentID INTEGER, dParentName VARCHAR(40), dIsMarkedDelete SMALLINT, PRIMARY KEY (dLinkKey, dSource, dID))");
    m_ws.executeSQL("INSERT INTO RelatedContent VALUES ('k1', 1, 'CS', 1, 'A', 1, 0, '', -1, '', 0), ('k1', 1, 'CS', 2, 'B', 2, 0, '', -1, '', 0), ('k2', 1, 'CS', 3, 'C', 1, 0, '', -1, '', 0), ('k2', 1, 'CS', 4, 'D', 2, 0, '', -1, '', 0), ('k2', 1, 'CS', 5, 'E', 3, 0, '', -1, '', 0)");
    m_ws.executeSQL("INSERT INTO Config VALUES ('ComponentInstall', 'RelatedContent', '7.1.3 05/01/06', '1')");

    restart("EnabledComponents=RelatedContent\n");
    // The update fills dNumberLinked per key, 2 for k1 and 3 for k2, and sets every modification
    // date.
    assertEquals("[[k1, 2, TRUE], [k2, 3, TRUE]]",
      rows("SELECT DISTINCT dLinkKey, dNumberLinked, dLastModifiedDate IS NOT NULL FROM RelatedContent ORDER BY dLinkKey").getRows().toString());
    // dParentName is widened from 40 to 100 characters.
    assertEquals("100", value("SELECT CHARACTER_MAXIMUM_LENGTH FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'RelatedContent' AND COLUMN_NAME = 'dParentName'"));
    // The update step leaves its own Config row with dValue 2.
    assertEquals("2", value("SELECT dValue FROM Config WHERE dVersion = '8.0 04/04/07'"));
  }

  @Test
  public void refusesToStartBesideRmaLinks() throws Exception
  {
    Files.writeString(new File(m_dataDir, "RmaLinks.hda").toPath(),
      "@Properties LocalData\n@end\n@ResultSet RmaLinkClasses\n1\ndLinkClassID\nPC\n@end\n");
    try
    {
      restart("EnabledComponents=RmaLinks,RelatedContent\n");
      // fail throws AssertionError, which is an Error, so the catch below does not swallow it.
      fail("started beside RmaLinks");
    }
    catch (Exception e)
    {
      // Start must throw the component's message when RmaLinks is enabled and its RmaLinks.hda is
      // present.
      assertEquals(msg("csRelatedContentRmaLinksInstalled"), e.getMessage());
    }
  }

  /**
   * The link types as "id,name,class;" in id order.
   */
  protected String types() throws Exception
  {
    String types = "";
    for (Object row : rows("SELECT dLinkTypeID, dLinkTypeName, dLinkClassID FROM RelatedTypes ORDER BY dLinkTypeID").getRows())
    {
      // Each row from getRows is cast to a list of strings and joined as id,name,class.
      types += String.join(",", (java.util.List<String>)row) + ";";
    }
    return types;
  }
}
