/*
 * Wraps records-management calls so each does nothing when the IsRecordsManagementInstalled
 * environment flag is false. The helpers run named service code for rights checks and auditing,
 * query a processing-steps table for the frozen flag, and push each row of a result set through an
 * edit service that sets process and vital state to "O".
 */
package relatedcontent;

import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.server.Service;
import intradoc.shared.SharedObjects;

import java.util.Properties;

public class RelatedRMUtils
{
  public static boolean isInstalled()
  {
    boolean isInstalled = SharedObjects.getEnvValueAsBoolean("IsRecordsManagementInstalled", false);
    return isInstalled;
  }

  public static void hasRights(Service service) throws DataException, ServiceException
  {
    if (!isInstalled())
    {
      return;
    }
    service.doCode("hasRmaRights");
  }

  public static void auditSuccess(Service service) throws DataException, ServiceException
  {
    if (!isInstalled())
    {
      return;
    }
    service.doCode("rmaAuditSuccess");
  }

  /**
   * Returns true only when at least one row for the ID has dIsFrozen = 1; source must be non-null,
   * as equals is called on it.
   */
  public static boolean isContentItemFrozen(Workspace ws, String source, String docID) throws DataException
  {
    if (!isInstalled())
    {
      return false;
    }

    // The ID goes straight into the SQL text, so only plain numbers are accepted
    if ((docID == null) || (!docID.trim().matches("-?\\d+")))
    {
      return false;
    }

    String tableName = null;
    // Source CS reads RecordsProcessingSteps; any other source reads the table
    // RelatedExternalUtils names for it plus a PS suffix.
    if (source.equals("CS"))
    {
      tableName = "RecordsProcessingSteps";
    }
    else
    {
      tableName = RelatedExternalUtils.getTableName(source);
      tableName = tableName + "PS";
    }

    // The ID is trimmed again here, so " 42 " becomes dID = 42.
    String sql = "SELECT * FROM " + tableName + " WHERE dID = " + docID.trim() + " AND dIsFrozen = 1";

    ResultSet rset = ws.createResultSetSQL(sql);
    return !rset.isEmpty();
  }

  public static void editRecordProcessState(Service service, DataResultSet drset)
    throws DataException, ServiceException
  {
    if (!isInstalled())
    {
      return;
    }

    DataBinder binder = service.getBinder();
    // Each row overwrites dID, dSource and the state fields, so local data is copied first and
    // restored after the loop.
    Properties oldLocalData = (Properties)binder.m_localData.clone();
    for (drset.first(); drset.isRowPresent(); drset.next())
    {
      String source = ResultSetUtils.getValue(drset, "dSource");
      String docID = ResultSetUtils.getValue(drset, "dID");

      binder.putLocal("dID", docID);
      binder.putLocal("dRmaProcessState", "O");
      binder.putLocal("dVitalState", "O");

      String serviceName = "EDIT_RECORD_PROCESS_AND_VITAL_STATE";
      if (source.equals("CS"))
      {
        // Removing dSource keeps a value set by an earlier external row from reaching the
        // content-server service.
        binder.removeLocal("dSource");
      }
      else
      {
        binder.putLocal("dSource", source);
        serviceName = "EDIT_EXTERNAL_RECORD_PROCESS_AND_VITAL_STATE";
      }
      service.executeService(serviceName);
    }
    binder.m_localData = oldLocalData;
  }
}
