package oracle.jbo.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Hashtable;

import oracle.jbo.JboException;
import oracle.jbo.common.JboEnvUtil;

/**
 * The passivation store in files: each state in the file jbo_snapshot_[id].xml of the directory
 * that the property jbo.tmpdir names (in the session's environment or the system properties),
 * by default the system's temporary directory.  An id is reserved by creating its (empty) file,
 * so that stores of several JVMs can share the directory.
 */
public class FileSerializer extends Serializer
{
  /** The property that names the directory of the files. */
  public static final String DIRECTORY_PROPERTY = "jbo.tmpdir";

  private static final String FILE_PREFIX = "jbo_snapshot_";
  private static final String FILE_SUFFIX = ".xml";

  /**
   * Shared by all instances in the JVM and changed only under the class lock.
   */
  private static int mLastId = 0;

  public FileSerializer(ApplicationModuleImpl am)
  {
    super(am);
  }

  File getDirectory()
  {
    String dir = null;
    Hashtable env = mAM.getSession().getEnvironment();
    // The session's environment wins over the system properties. The directory is read again on
    // each call, so changing the property moves where later ids are stored and looked up.
    if (env != null && env.get(DIRECTORY_PROPERTY) != null)
    {
      dir = env.get(DIRECTORY_PROPERTY).toString();
    }
    if (dir == null)
    {
      dir = JboEnvUtil.getProperty(DIRECTORY_PROPERTY, System.getProperty("java.io.tmpdir"));
    }
    return new File(dir);
  }

  private File getFile(int id)
  {
    return new File(getDirectory(), FILE_PREFIX + id + FILE_SUFFIX);
  }

  public int reservePassivationId()
  {
    File dir = getDirectory();
    dir.mkdirs();
    synchronized (FileSerializer.class)
    {
      try
      {
        while (true)
        {
          // Wraps from Integer.MAX_VALUE to 1, so 0 is never reserved.
          mLastId = (mLastId == Integer.MAX_VALUE) ? 1 : mLastId + 1;
          // createNewFile fails when the file exists, so ids already taken by another JVM or an
          // earlier run are skipped.
          if (new File(dir, FILE_PREFIX + mLastId + FILE_SUFFIX).createNewFile())
          {
            return mLastId;
          }
        }
      }
      catch (IOException e)
      {
        throw new JboException(e);
      }
    }
  }

  void store(int id, byte[] data)
  {
    try
    {
      Files.write(getFile(id).toPath(), data);
    }
    catch (IOException e)
    {
      throw new JboException(e);
    }
  }

  byte[] load(int id)
  {
    File file = getFile(id);
    if (!file.exists())
    {
      // An id with no file loads as null, the same as a reserved id with no data.
      return null;
    }
    try
    {
      byte[] data = Files.readAllBytes(file.toPath());
      // an id that was reserved but never written holds nothing
      return (data.length > 0) ? data : null;
    }
    catch (IOException e)
    {
      throw new JboException(e);
    }
  }

  void remove(int id)
  {
    // Removing an id whose file is already gone does nothing.
    getFile(id).delete();
  }
}
