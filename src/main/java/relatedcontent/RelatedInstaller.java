/*
 * Installs and upgrades the related-content component's database state, using DB config markers
 * under the ComponentInstall and ComponentUpdate keys so that guarded steps run only until their
 * marker is stored. doInstall exports RmaLink tables, creates the component tables, imports, adds
 * system types and records a marker. doUpdate applies schema steps in turn, each behind its own
 * marker. The two custom-field methods create or refresh three superseded-content metadata fields.
 * Every method except checkForRmaLinksComponent casts the context to IdcExtendedLoader, so it must
 * be a loader.
 */
package relatedcontent;

import intradoc.common.ExecutionContext;
import intradoc.common.LocaleResources;
import intradoc.common.NumberUtils;
import intradoc.common.ServiceException;
import intradoc.common.SystemUtils;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.Workspace;
import intradoc.server.IdcExtendedLoader;
import intradoc.shared.MetaFieldUtils;
import intradoc.shared.SharedObjects;

public class RelatedInstaller
{
  public static final String m_installVersion = "7.1.3 05/01/06";
  public static final String m_installValue = "1";
  public static final String m_updateVersion = "7.1.3 05/09/06";
  public static final String m_updateValue = "1";
  public static final String m_updateVersion2 = "8.0 04/04/07";
  public static final String m_updateValue2 = "2";
  public static final String m_updateVersion3 = "10.1.3.3.2 05/14/08";

  /**
   * Throws a localized ServiceException when a shared table named RmaLinkClasses is loaded, and
   * returns silently when it is absent.
   */
  public static void checkForRmaLinksComponent()
    throws ServiceException
  {
    DataResultSet drset = SharedObjects.getTable("RmaLinkClasses");
    if (drset == null)
    {
      return;
    }
    String errorMsg = LocaleResources.getString("csRelatedContentRmaLinksInstalled", null);
    throw new ServiceException(errorMsg);
  }

  public static void doInstall(Workspace ws, ExecutionContext cxt) throws DataException, ServiceException
  {
    IdcExtendedLoader loader = (IdcExtendedLoader)cxt;
    // A null value means no install marker exists yet, so setup runs; any stored value skips it.
    String configValue = loader.getDBConfigValue("ComponentInstall", "RelatedContent", null);
    if (configValue == null)
    {
      String message = LocaleResources.getString("csRelatedContentInstallingComponent", null);
      System.out.println(message);

      // Export comes before table creation and import after, so existing data is taken out first
      // and loaded back afterwards.
      RelatedDBUtils.exportRmaLinkTables(ws, loader);
      RelatedDBUtils.createRelatedContentTables(ws, loader);
      RelatedDBUtils.importRmaLinkTables(ws);
      RelatedDBUtils.addSystemRelatedTypes(ws);

      // The marker is written last, so if any step above throws, none is stored and the whole
      // install runs again next time.
      loader.setDBConfigValue("ComponentInstall", "RelatedContent", m_installVersion, m_installValue);
    }
  }

  public static void doUpdate(Workspace ws, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    IdcExtendedLoader loader = (IdcExtendedLoader)cxt;
    String configValue = loader.getDBConfigValue("ComponentUpdate", "RelatedContent", m_updateVersion);
    if ((configValue == null) || (!configValue.equals(m_updateValue)))
    {
      // Null or non-numeric text parses to 0; for example "0" gives 0 and adds the field, while
      // "5" gives 5 and skips it, yet both store "1" below.
      int configValueInt = NumberUtils.parseInteger(configValue, 0);
      if (configValueInt < 1)
      {
        RelatedDBUtils.addNumberLinkedField(ws, loader);
        configValueInt++;
      }

      loader.setDBConfigValue("ComponentUpdate", "RelatedContent", m_updateVersion, m_updateValue);
    }

    configValue = loader.getDBConfigValue("ComponentUpdate", "RelatedContent", m_updateVersion2);
    // Only an exact "2" skips this step, so any other stored value reruns the doc-name change.
    if ((configValue == null) || (!configValue.equals(m_updateValue2)))
    {
      RelatedDBUtils.alterDocNameFields(ws);

      loader.setDBConfigValue("ComponentUpdate", "RelatedContent", m_updateVersion2, m_updateValue2);
    }

    // This step has no marker and runs on every doUpdate call.
    RelatedDBUtils.addLastModifiedDate(ws, cxt);
  }

  public static void addCustomDocMetaFields(Workspace ws, ExecutionContext cxt)
  {
    IdcExtendedLoader loader = (IdcExtendedLoader)cxt;
    if (ws == null)
    {
      ws = loader.getLoaderWorkspace();
    }

    try
    {
      // Each field is created only when not yet defined; the trailing true here, false in
      // updateCustomDocMetaFields, is the only argument that differs.
      if (!MetaFieldUtils.hasDocMetaDef("xSupersededContent"))
      {
        MetaFieldUtils.updateMetaData(ws, cxt, "xSupersededContent", "apRCSupersedingContent", "Text", "0", "0", "0", "0", "", "", "", "5001", true);
      }

      if (!MetaFieldUtils.hasDocMetaDef("xRecordSupersededDate"))
      {
        MetaFieldUtils.updateMetaData(ws, cxt, "xRecordSupersededDate", "apRCSupersededDate", "Date", "0", "1", "1", "0", "", "", "", "5002", true);
      }

      if (!MetaFieldUtils.hasDocMetaDef("xSuperSupersededDate"))
      {
        MetaFieldUtils.updateMetaData(ws, cxt, "xSuperSupersededDate", "apRCSupersededTwice", "Date", "0", "1", "1", "0", "", "", "", "5003", true);
      }
    }
    catch (Exception e)
    {
      // A failure on one field skips the fields after it but is only logged, so the caller never
      // sees it.
      SystemUtils.info(e.getMessage());
    }
  }

  public static void updateCustomDocMetaFields(Workspace ws, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    IdcExtendedLoader loader = (IdcExtendedLoader)cxt;
    if (ws == null)
    {
      ws = loader.getLoaderWorkspace();
    }

    String configValue = loader.getDBConfigValue("ComponentUpdate", "RelatedContent", m_updateVersion3);

    // Runs only while no marker exists for the third update version, and touches only fields that
    // already exist.
    if (configValue == null)
    {
      try
      {
        if (MetaFieldUtils.hasDocMetaDef("xSupersededContent"))
        {
          MetaFieldUtils.updateMetaData(ws, cxt, "xSupersededContent", "apRCSupersedingContent", "Text", "0", "0", "0", "0", "", "", "", "5001", false);
        }

        if (MetaFieldUtils.hasDocMetaDef("xRecordSupersededDate"))
        {
          MetaFieldUtils.updateMetaData(ws, cxt, "xRecordSupersededDate", "apRCSupersededDate", "Date", "0", "1", "1", "0", "", "", "", "5002", false);
        }

        if (MetaFieldUtils.hasDocMetaDef("xSuperSupersededDate"))
        {
          MetaFieldUtils.updateMetaData(ws, cxt, "xSuperSupersededDate", "apRCSupersededTwice", "Date", "0", "1", "1", "0", "", "", "", "5003", false);
        }
      }
      catch (Exception e)
      {
        SystemUtils.info(e.getMessage());
      }

      // The marker is stored even after a failed field update, because the catch swallows it, so
      // this pass is not retried.
      configValue = "1";
      loader.setDBConfigValue("ComponentUpdate", "RelatedContent", m_updateVersion3, configValue);
    }
  }
}
