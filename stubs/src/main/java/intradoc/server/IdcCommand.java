/* Stand-in for Oracle Content Server: the command runner. Starts the host on a data directory and runs
 * the services of a command file as a user, printing each resulting binder as HDA. */
package intradoc.server;

import intradoc.data.DataBinder;
import intradoc.resource.ResourceUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class IdcCommand
{
  /**
   * IdcCommand -f commands.hda [-u user] [-d dataDir]
   */
  public static void main(String[] args) throws Exception
  {
    String file = null;
    String user = "sysadmin";
    String dataDir = "target/idcdata";
    for (int i = 0; i + 1 < args.length; i += 2)
    {
      if (args[i].equals("-f"))
      {
        file = args[i + 1];
      }
      else if (args[i].equals("-u"))
      {
        user = args[i + 1];
      }
      else if (args[i].equals("-d"))
      {
        dataDir = args[i + 1];
      }
    }
    if (file == null)
    {
      System.err.println("Usage: IdcCommand -f commands.hda [-u user] [-d dataDir]");
      System.exit(2);
    }
    String commands = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    try
    {
      IdcServer.start(dataDir);
    }
    catch (Exception e)
    {
      System.err.println("The server cannot start: " + e.getMessage());
      System.exit(1);
    }
    boolean isAllSucceeded = runCommands(commands, user, new OutputStreamWriter(System.out, StandardCharsets.UTF_8));
    IdcServer.getWorkspace().close();
    System.exit(isAllSucceeded ? 0 : 1);
  }

  /**
   * Run each block of the commands (HDA blocks separated by lines <<EOD>>) and write
   * the resulting binders; returns whether every service succeeded.
   */
  public static boolean runCommands(String commands, String user, Writer out) throws IOException
  {
    boolean isAllSucceeded = true;
    for (String block : commands.split("(?m)^<<EOD>>\\s*$"))
    {
      if (block.trim().equals(""))
      {
        continue;
      }
      DataBinder binder = new DataBinder();
      ResourceUtils.readDataBinder(new StringReader(block), binder);
      isAllSucceeded &= IdcServer.runService(binder, user);
      ResourceUtils.writeDataBinder(binder, out);
      out.write("<<EOD>>\n");
      out.flush();
    }
    return isAllSucceeded;
  }
}
