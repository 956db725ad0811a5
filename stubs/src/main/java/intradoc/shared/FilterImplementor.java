/* Stand-in for Oracle Content Server: what a component's filter class implements. */
package intradoc.shared;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.Workspace;

public interface FilterImplementor
{
  /**
   * Run the filter; a result other than 0 stops the filters of the same type.
   */
  int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException;
}
