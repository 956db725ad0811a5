/* Stand-in for Oracle Content Server: file and directory helpers. */
package intradoc.common;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils
{
  /* Creates the directory and up to maxLevels missing parents; fails when more are missing. */
  public static void checkOrCreateDirectory(String dir, int maxLevels) throws ServiceException
  {
    File file = new File(dir).getAbsoluteFile();
    if (file.isDirectory())
    {
      return;
    }
    if (file.exists())
    {
      throw new ServiceException("Path " + dir + " exists and is not a directory.");
    }
    int missingParents = 0;
    File parent = file.getParentFile();
    while (parent != null && !parent.exists())
    {
      missingParents++;
      parent = parent.getParentFile();
    }
    if (missingParents > maxLevels)
    {
      throw new ServiceException("Cannot create directory " + dir + ": " + missingParents
        + " parent directories are missing (at most " + maxLevels + " may be created).");
    }
    if (!file.mkdirs() && !file.isDirectory())
    {
      throw new ServiceException("Unable to create directory " + dir + ".");
    }
  }

  /* Deletes everything inside dir, and dir itself when isDeleteDir. */
  public static void deleteDirectory(File dir, boolean isDeleteDir)
  {
    if (dir == null || !dir.exists())
    {
      return;
    }
    File[] children = dir.listFiles();
    if (children != null)
    {
      for (int i = 0; i < children.length; i++)
      {
        if (children[i].isDirectory() && !Files.isSymbolicLink(children[i].toPath()))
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

  /* Copies a file, creating the target's directory; an existing target needs isOverwrite. */
  public static void copyFile(File from, File to, boolean isOverwrite) throws ServiceException
  {
    if (!from.isFile())
    {
      throw new ServiceException("Unable to copy " + from.getPath() + ": the file does not exist.");
    }
    if (to.exists() && !isOverwrite)
    {
      throw new ServiceException("Unable to copy to " + to.getPath() + ": the file already exists.");
    }
    File parent = to.getAbsoluteFile().getParentFile();
    if (parent != null && !parent.isDirectory() && !parent.mkdirs())
    {
      throw new ServiceException("Unable to create directory " + parent.getPath() + ".");
    }
    try
    {
      Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException e)
    {
      throw new ServiceException("Unable to copy " + from.getPath() + " to " + to.getPath()
        + ": " + e.getMessage(), e);
    }
  }
}
