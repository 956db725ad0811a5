/*
 * Tests the loadRelatedTypes script function by creating the extension class named in the
 * IdocScriptExtensions table and calling evaluateFunction on it directly. The first test checks
 * that the function writes "" as its result, places a RelatedTypes result set in the service's
 * binder, and leaves that same set in place on a second call. The second test checks the errors
 * for a wrong argument count and for a context that is not a Service.
 */
package relatedcontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import intradoc.common.ScriptExtensionsAdaptor;
import intradoc.common.ScriptInfo;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.server.IdcExtendedLoader;
import intradoc.server.IdcServer;
import intradoc.server.Service;
import intradoc.shared.SharedObjects;

import org.junit.Test;

/**
 * Job 13: the Idoc Script function loadRelatedTypes().
 */
public class RelatedScriptExtensionsTest extends HostTestCase
{
  @Test
  public void loadsTheRelatedTypesIntoTheBinder() throws Exception
  {
    // Adds a fifth type so the loaded set can be checked for a type created after the four that
    // already exist.
    ok("ADD_RELATED_TYPE", "dLinkClassID=PP", "dLinkTypeName=Copies");
    ScriptExtensionsAdaptor extension = extension();
    Service service = IdcServer.createService(new DataBinder(), "guest");
    // The function takes no arguments, so args holds only the result slot; evaluateFunction writes
    // the result into the last element.
    Object[] args = new Object[1];
    extension.evaluateFunction(extension.getFunctionInfo("loadRelatedTypes"), args, service);
    assertEquals("", args[0]);
    DataResultSet types = (DataResultSet)service.getBinder().getResultSet("RelatedTypes");
    assertEquals(5, types.getNumRows());
    // Rows are zero-based, so row 4 is the fifth row, which is where the added type appears.
    types.setCurrentRow(4);
    assertEquals("Copies", ResultSetUtils.getValue(types, "dLinkTypeName"));

    extension.evaluateFunction(extension.getFunctionInfo("loadRelatedTypes"), args, service);
    // assertSame compares object identity, so this fails if the second call replaces the set
    // already in the binder.
    assertSame(types, service.getBinder().getResultSet("RelatedTypes"));
  }

  @Test
  public void checksItsArgumentsAndItsService() throws Exception
  {
    ScriptExtensionsAdaptor extension = extension();
    ScriptInfo info = extension.getFunctionInfo("loadRelatedTypes");
    try
    {
      // Two elements mean one argument plus the result slot; the expected message reports 0 as the
      // allowed argument count.
      extension.evaluateFunction(info, new Object[2], IdcServer.createService(new DataBinder(), "sysadmin"));
      fail("an argument was taken");
    }
    catch (IllegalArgumentException e)
    {
      assertEquals(msg("csScriptEvalNotEnoughArgs", "loadRelatedTypes", "0"), e.getMessage());
    }
    try
    {
      // The context here is an execution context that is not a Service, so the function must
      // refuse it.
      extension.evaluateFunction(info, new Object[1], new IdcExtendedLoader(m_ws));
      fail("evaluated outside a service");
    }
    catch (ServiceException e)
    {
      assertEquals(msg("csScriptMustBeInService", "loadRelatedTypes", "Service"), e.getMessage());
    }
  }

  /**
   * The extension of the component, as the host finds it.
   */
  protected ScriptExtensionsAdaptor extension() throws Exception
  {
    String className = ResultSetUtils.getValue(SharedObjects.getTable("IdocScriptExtensions"), "class");
    // This needs a no-argument constructor on the named class.
    return (ScriptExtensionsAdaptor)Class.forName(className).getDeclaredConstructor().newInstance();
  }
}
