/* Stand-in for Oracle Content Server: file and directory helpers. */
package intradoc.common;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils
{
  /* Creates the directory with its missing parents (maxLevels of them are expected at most). */
  public static void checkOrCreateDirectory(String dir, int maxLevels) throws ServiceException
  {
    File file = new File(dir);
    if (!file.isDirectory() && !file.mkdirs())
    {
      throw new ServiceException("Unable to create directory " + dir + ".");
    }
  }

  /* Deletes everything inside dir, and dir itself when isDeleteDir. */
  public static void deleteDirectory(File dir, boolean isDeleteDir)
  {
    File[] children = dir.listFiles();
    if (children != null)
    {
      for (int i = 0; i < children.length; i++)
      {
        if (children[i].isDirectory())
        {
          deleteDirectory(children[i], true);
        }
        else
        {
          children[i].delete();
        }
      }
    }
    if (isDeleteDir)
    {
      dir.delete();
    }
  }

  /* Returns the directory part of a path, ending with '/'. */
  public static String getDirectory(String path)
  {
    String normalized = path.replace('\\', '/');
    int index = normalized.lastIndexOf('/');
    if (index < 0)
    {
      return "./";
    }
    return normalized.substring(0, index + 1);
  }

  /* Copies a file, creating the target's directory; an existing target is replaced only when isOverwrite. */
  public static void copyFile(File from, File to, boolean isOverwrite) throws ServiceException
  {
    try
    {
      to.getAbsoluteFile().getParentFile().mkdirs();
      if (isOverwrite)
      {
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      else
      {
        Files.copy(from.toPath(), to.toPath());
      }
    }
    catch (IOException e)
    {
      throw new ServiceException("Unable to copy " + from.getPath() + " to " + to.getPath()
        + ": " + e.getMessage(), e);
    }
  }
}
