/* Stand-in for Oracle Content Server: runs the filters that components register. */
package intradoc.shared;

import intradoc.common.ExecutionContext;
import intradoc.common.NumberUtils;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.Workspace;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class PluginFilters
{
  /** Registered filters: type, location, parameter, loadOrder. */
  protected static List<String[]> m_filters = new ArrayList<String[]>();

  /**
   * Forget all filters.
   */
  public static void reset()
  {
    m_filters = new ArrayList<String[]>();
  }

  /**
   * Register a filter.
   */
  public static void addFilter(String type, String location, String parameter, String loadOrder)
  {
    m_filters.add(new String[] { type, location, parameter, loadOrder });
    m_filters.sort(Comparator.comparingInt(f -> NumberUtils.parseInteger(f[3], 0)));
  }

  /**
   * Run the filters of a type in load order, each with its parameter in the cached
   * object filterParameter; the first result other than 0 is returned.
   */
  public static int filter(String type, Workspace ws, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    for (String[] filter : new ArrayList<String[]>(m_filters))
    {
      if (!filter[0].equals(type))
      {
        continue;
      }
      FilterImplementor impl = null;
      try
      {
        impl = (FilterImplementor)Class.forName(filter[1]).getDeclaredConstructor().newInstance();
      }
      catch (ReflectiveOperationException e)
      {
        throw new ServiceException("Cannot load filter " + filter[1], e);
      }
      Object oldParameter = cxt.getCachedObject("filterParameter");
      cxt.setCachedObject("filterParameter", filter[2]);
      int result = 0;
      try
      {
        result = impl.doFilter(ws, binder, cxt);
      }
      finally
      {
        cxt.setCachedObject("filterParameter", oldParameter);
      }
      if (result != 0)
      {
        return result;
      }
    }
    return 0;
  }
}
