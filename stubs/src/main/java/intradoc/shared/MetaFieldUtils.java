/* Stand-in for Oracle Content Server: definitions of the metadata fields (DocMetaDefinition and the DocMeta columns). */
package intradoc.shared;

import intradoc.common.ExecutionContext;
import intradoc.data.DataException;
import intradoc.data.FieldInfo;
import intradoc.data.PropParameters;
import intradoc.data.Workspace;
import intradoc.server.IdcServer;

import java.util.Properties;

/**
 * Looks up a field's DocMetaDefinition row through the host's workspace, and updates or inserts
 * definitions through the given workspace; an insert also adds a DocMeta column, always 100 long.
 */
public class MetaFieldUtils
{
  /**
   * Is the field defined in DocMetaDefinition?
   */
  public static boolean hasDocMetaDef(String name) throws DataException
  {
    Properties props = new Properties();
    props.put("dName", name);
    return !IdcServer.getWorkspace().createResultSet("QdocMetaDefinition", new PropParameters(props)).isEmpty();
  }

  /**
   * Add (isAdd) or update a field definition; adding also adds its DocMeta column.
   */
  public static void updateMetaData(Workspace ws, ExecutionContext cxt, String name, String caption,
    String type, String isRequired, String isEnabled, String isSearchable, String isOptionList,
    String defaultValue, String optionListKey, String optionListType, String order, boolean isAdd)
    throws DataException
  {
    Properties props = new Properties();
    props.put("dName", name);
    props.put("dCaption", caption);
    props.put("dType", type);
    props.put("dIsRequired", isRequired);
    props.put("dIsEnabled", isEnabled);
    props.put("dIsSearchable", isSearchable);
    props.put("dIsOptionList", isOptionList);
    props.put("dDefaultValue", defaultValue);
    props.put("dOptionListKey", optionListKey);
    props.put("dOptionListType", optionListType);
    props.put("dOrder", order);
    PropParameters params = new PropParameters(props);
    if (!isAdd)
    {
      ws.execute("UdocMetaDefinition", params);
      return;
    }
    ws.execute("IdocMetaDefinition", params);

    FieldInfo fi = new FieldInfo();
    fi.m_name = name;
    fi.m_type = type.equals("Date") ? 5 : 6;
    fi.m_maxLen = 100;
    ws.alterTable("DocMeta", new FieldInfo[] { fi }, null, null);
  }
}
