/*
 * Exposes two service actions that each run the service code of the same name through the current
 * service and then apply plugin filters registered under that name.
 */
package relatedcontent;

import intradoc.common.ServiceException;
import intradoc.data.DataException;
import intradoc.server.ServiceHandler;
import intradoc.shared.PluginFilters;

public class RelatedExternalServiceHandler extends ServiceHandler
{
    /**
    * @throws DataException
    * @throws ServiceException
    */
    public void getExternalItemInfo() throws DataException, ServiceException
    {
        // Service code runs before the filter, so filters see the binder after that code has
        // filled or changed it.
        m_service.doCodeEx( "getExternalItemInfo", this );        
        PluginFilters.filter( "getExternalItemInfo", m_workspace, m_binder, m_service );
    }

    /**
    * @throws DataException
    * @throws ServiceException
    */
    public void deleteExternalItem() throws DataException, ServiceException
    {
        m_service.doCodeEx( "deleteExternalItem", this );
        PluginFilters.filter( "deleteExternalItem", m_workspace, m_binder, m_service );
    }
}
