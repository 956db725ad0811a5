/*
 * Builds human-readable audit detail strings for edits to a related-content link type and for
 * added or deleted related items. When RelatedRMUtils reports rm as installed, it also asks the
 * service to run an rm audit action. Each helper is static, reads only its arguments and returns
 * text, so no state is shared and call order does not matter.
 */
package relatedcontent;

import intradoc.common.ServiceException;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.server.Service;

import java.util.Properties;

public class RelatedAuditUtils
{
   /**
    * Performs an rm audit operation if the rm component is installed.
    */
   public static void auditSuccess(Service service) throws DataException, ServiceException
   {
	   if (RelatedRMUtils.isInstalled())
	   {
		   // The service runs the named code action; when rm is not installed the method does
		   // nothing.
		   service.doCode("rmaAuditSuccess");
	   }
   }

   /**
    * Gets human readable details about changes made to a content related type.
    */
   public static String getEditTypeAuditDetails(Properties valueProps, Properties oldValueProps)
   {
      String details = "";

      boolean isChanged = false;

      // name
      String name = valueProps.getProperty("dLinkTypeName");
      String oldName = oldValueProps.getProperty("dLinkTypeName");
      // A change is recorded only when the new value is non-blank and differs from the old one, so
      // a blank or missing new value counts as unchanged; a missing old value prints as "null".
      if (name != null && !name.trim().equals("") && !name.equals(oldName))
      {
         isChanged = true;
         details += "name changed -- " + oldName + " to " + name;
      }

      // destination
      String destName = valueProps.getProperty("dLinkTypeDestName");
      String oldDestName = oldValueProps.getProperty("dLinkTypeDestName");
      if (destName != null && !destName.trim().equals("") && !destName.equals(oldDestName))
      {
         // The "; " separator goes only between segments, never before the first.
         if (isChanged)
         {
            details += "; ";
         }

         isChanged = true;
         details += "destination changed -- " + oldDestName + " to " + destName;
      }

      // link by name
      boolean isLinkByName = RelatedCommonUtils.getBoolValue(valueProps, "dIsLinkByName", false);
      boolean oldIsLinkByName = RelatedCommonUtils.getBoolValue(oldValueProps, "dIsLinkByName", false);
      // A flag that is absent defaults to false, so a flag missing from both sides is no change.
      if (isLinkByName != oldIsLinkByName)
      {
         if (isChanged)
         {
            details += "; ";
         }

         isChanged = true;
         details += "link by name flag changed -- ";
         if (isLinkByName)
         {
            details += "false to true";
         }
         else
         {
            details += "true to false";
         }
      }

      // With name A to B and the flag turned on, the result is "Details:  name changed -- A to B;
      // link by name flag changed -- false to true." With no changes the result is the empty
      // string.
      if (isChanged)
      {
         details = "Details:  " + details + ".";
      }

      return details;
   }

   /**
    * Gets human readable details about related content being added.
    */
   public static String getAddRelatedContentAuditDetails(String typeName, DataResultSet drset)
   {
      String details = "";

      // A null or empty set gives an empty string rather than the bare prefix.
      if (drset == null || drset.isEmpty())
      {
         return details;
      }

      boolean isFirst = true;

      for (drset.first(); drset.isRowPresent(); drset.next())
      {
         String source = ResultSetUtils.getValue(drset, "dSource");
         String docName = ResultSetUtils.getValue(drset, "dDocName");

         if (!isFirst)
         {
            details += ", ";
         }
         details += docName;
         // Items whose source is "CS" show only their name; any other source is added in
         // parentheses, as in "X, Y (EXT)".
         if (source != null && !source.equals("CS"))
         {
            details += " (" + source + ")";
         }

         isFirst = false;
      }

      details = "Added related items:  " + details + ".";

      return details;
   }

   /**
    * Gets human readable details about related content being deleted.
    */
   public static String getDeleteRelatedContentAuditDetails(String typeName, DataResultSet docInfoSet)
   {
      // Only the current row is read, so the text describes a single deleted item.
      String source = ResultSetUtils.getValue(docInfoSet, "dSource");
      String docName = ResultSetUtils.getValue(docInfoSet, "dDocName");

      String details = "Deleted related items:   " + docName;
      if (source != null && !source.equals("CS"))
      {
         details += " (" + source + ")";
      }
      details += ".";

      return details;
   }
}
