package relatedcontent;

import static org.junit.Assert.assertEquals;

import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.resource.ResourceUtils;
import intradoc.server.IdcServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/**
 * Job 12: RelatedContent rows go through archives by content ID and revision label.
 */
public class ArchiveTest extends HostTestCase
{
  /**
   * Rows are exported keyed by item name and revision label, shown as "P~1", and imported against
   * the dIDs of the target host, so both ends of a link are translated.
   */
  @Test
  public void exportsByNameAndImportsWithLocalIDs() throws Exception
  {
    String p = checkin("P", "Public");
    String x = checkin("X", "Public");
    String y = checkin("Y", "Public");
    linkToP(p, x, y);
    ok("ADD_RELATED_CONTENT", "dLinkTypeName=Renditions", "dID=" + x, "addLinkID=CS:" + p);
    ok("DELETE_RELATED_CONTENT", "dLinkTypeName=Supporting Content", "dID=" + p, "deleteLinkID=CS:" + y);
    // The dLinkKey of P's Supporting Content relation; the removed row of Y is expected in
    // DeletedRows under this key.
    String key = value("SELECT dLinkKey FROM RelatedContent WHERE dLinkTypeID = 3 AND dID = " + p);

    File dir = export("archive");
    DataBinder archive = new DataBinder();
    ResourceUtils.serializeDataBinder(dir.getPath(), "RelatedContent.hda", archive, false, true);
    assertEquals("RelatedContent", archive.getLocal("tableName"));
    // Renditions rows have no parent and carry -1 as dParentID. In the Supporting Content rows the
    // parent P refers to itself. Y is absent because it was unlinked before the export.
    assertEquals(sorted("1 P~1 -1", "1 X~1 -1", "3 P~1 P~1", "3 X~1 P~1"),
      list((DataResultSet)archive.getResultSet("ExportResults"), "dLinkTypeID", "dID", "dParentID"));
    // DeletedRows lists the key column names and the values of the removed row, so the target can
    // delete the same row.
    assertEquals("dID,dLinkKey,dSource " + "Y~1," + key + ",CS",
      list((DataResultSet)archive.getResultSet("DeletedRows"), "dPKColumns", "dPrimaryKeys"));

    // A second host on its own data directory acts as the import target, and m_ws now points at
    // it.
    m_ws = IdcServer.start(m_folder.newFolder("b").getPath());
    // Checking in "Other" first shifts the dIDs on B, so the assertion only holds if items are
    // matched by name and not by the source dID.
    checkin("Other", "Public");
    String p2 = checkin("P", "Public");
    String x2 = checkin("X", "Public");
    // Y exists on B, but the archive lists it only as deleted, so it gets no row.
    checkin("Y", "Public");
    importArchive(dir);
    // Both dID and dParentID carry B's dIDs after the import.
    assertEquals(sorted("1 " + p2 + " -1", "1 " + x2 + " -1", "3 " + p2 + " " + p2, "3 " + x2 + " " + p2),
      list(rows("SELECT dLinkTypeID, dID, dParentID FROM RelatedContent"), "dLinkTypeID", "dID", "dParentID"));
  }

  @Test
  public void resolvesMissingItemsLaterAndReplaysDeletes() throws Exception
  {
    String p = checkin("P", "Public");
    String x = checkin("X", "Public");
    String y = checkin("Y", "Public");
    String w = checkin("W", "Public");
    String z = checkin("Z", "Public");
    linkToP(p, x, y, w, z);
    File before = export("before");
    ok("DELETE_RELATED_CONTENT", "dLinkTypeName=Supporting Content", "dID=" + p, "deleteLinkID=CS:" + y);
    ok("DELETE_RELATED_CONTENT", "dLinkTypeName=Supporting Content", "dID=" + p, "deleteLinkID=CS:" + z);
    File after = export("after");

    // B has P and Y, not X, W nor Z; the first import brings the links, the second deletes
    // the link to Y and the unresolved row of Z
    m_ws = IdcServer.start(m_folder.newFolder("b").getPath());
    checkin("Other", "Public");
    String p2 = checkin("P", "Public");
    String y2 = checkin("Y", "Public");
    importArchive(before);
    // An item absent on B is kept with a negative dID and "name~label" as dDocName until it can be
    // resolved.
    assertEquals(sorted("-200 X~1 " + p2, "-400 W~1 " + p2, "-500 Z~1 " + p2, p2 + " P " + p2, y2 + " Y " + p2), links());
    importArchive(after);
    assertEquals(sorted("-200 X~1 " + p2, "-400 W~1 " + p2, p2 + " P " + p2), links());

    // checking X in resolves its row
    String x2 = checkin("X", "Public");
    // The check-in of X replaces its unresolved row with the new dID and the plain name.
    assertEquals(sorted("-400 W~1 " + p2, p2 + " P " + p2, x2 + " X " + p2), links());

    // a W that came without a check-in (another revision) is resolved after the next import
    m_ws.executeSQL("INSERT INTO Revisions (dID, dDocName, dDocTitle, dRevClassID, dRevLabel, dSecurityGroup, dReleaseState) VALUES (50, 'W', 'W', 50, '2', 'Public', 'Y')");
    m_ws.executeSQL("INSERT INTO DocMeta (dID) VALUES (50)");
    importArchive(after);
    // W resolves to dID 50 although its label is 2, not the archived 1.
    assertEquals(sorted("50 W " + p2, p2 + " P " + p2, x2 + " X " + p2), links());
  }

  /**
   * Link items as Supporting Content children of P.
   */
  protected void linkToP(String p, String... children)
  {
    String ids = "";
    for (String child : children)
    {
      ids += (ids.equals("") ? "" : ",") + "CS:" + child;
    }
    ok("ADD_RELATED_CONTENT", "dLinkTypeName=Supporting Content", "dID=" + p, "addLinkID=" + ids);
  }

  /**
   * Export the RelatedContent table (named in lower case) to a new folder; returns the folder.
   */
  protected File export(String folder) throws Exception
  {
    File dir = m_folder.newFolder(folder);
    // The table is named in lower case, yet the archive file is still read back as
    // RelatedContent.hda.
    ok("EXPORT_ARCHIVE", "aTableName=relatedcontent", "archiveDir=" + dir.getPath());
    return dir;
  }

  /**
   * Import the RelatedContent archive of a folder.
   */
  protected void importArchive(File dir)
  {
    ok("IMPORT_ARCHIVE", "archiveDir=" + dir.getPath(), "archiveFileName=RelatedContent.hda");
  }

  /**
   * The Supporting Content rows as "dID dDocName dParentID", sorted.
   */
  protected String links() throws Exception
  {
    return list(rows("SELECT * FROM RelatedContent WHERE dLinkTypeID = 3"), "dID", "dDocName", "dParentID");
  }

  /**
   * The rows of a set as their values of the fields joined by spaces, sorted, comma separated.
   */
  protected String list(DataResultSet rset, String... fields)
  {
    List<String> values = new ArrayList<String>();
    for (rset.first(); rset.isRowPresent(); rset.next())
    {
      Properties row = rset.getCurrentRowProps();
      String line = "";
      for (String field : fields)
      {
        // A field the row lacks appears as the text "null".
        line += (line.equals("") ? "" : " ") + row.getProperty(field);
      }
      values.add(line);
    }
    // Sorting makes the comparison independent of the order in which the rows come back.
    return sorted(values.toArray(new String[0]));
  }

  /**
   * Lines sorted and comma separated.
   */
  protected String sorted(String... lines)
  {
    List<String> values = new ArrayList<String>(Arrays.asList(lines));
    Collections.sort(values);
    return String.join(",", values);
  }
}
