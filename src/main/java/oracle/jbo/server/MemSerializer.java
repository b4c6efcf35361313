package oracle.jbo.server;

import java.util.HashMap;

/**
 * The passivation store in the memory of the JVM: states outlive the application module
 * instance that passivated them (another instance can activate them) but not the JVM.
 */
public class MemSerializer extends Serializer
{
  /**
   * The map is static, so it is shared by every serializer in the JVM, and every access locks it.
   */
  private static final HashMap mStore = new HashMap();
  private static int mLastId = 0;

  public MemSerializer(ApplicationModuleImpl am)
  {
    super(am);
  }

  public int reservePassivationId()
  {
    synchronized (mStore)
    {
      do
      {
        // The id wraps from Integer.MAX_VALUE back to 1, never 0 or negative, and ids still in the
        // map are skipped.
        mLastId = (mLastId == Integer.MAX_VALUE) ? 1 : mLastId + 1;
      }
      while (mStore.containsKey(new Integer(mLastId)));
      // The null entry holds the id until the data is stored, so no other reservation can take it.
      mStore.put(new Integer(mLastId), null);
      return mLastId;
    }
  }

  void store(int id, byte[] data)
  {
    synchronized (mStore)
    {
      mStore.put(new Integer(id), data);
    }
  }

  byte[] load(int id)
  {
    synchronized (mStore)
    {
      return (byte[])mStore.get(new Integer(id));
    }
  }

  void remove(int id)
  {
    synchronized (mStore)
    {
      mStore.remove(new Integer(id));
    }
  }
}
