package oracle.jbo.mom;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The definition context that a definition manager keeps for an application
 * (one per configuration). Its definitions may age: a definition that is
 * replaced, removed or purged is retired, and is listed as still in use for
 * as long as something holds it.
 */
public class DefinitionContextAgeable extends DefinitionContextStandard
{
  private DefinitionMgrListener mListener;
  private HashMap               mInfos;   // full name -> DefinitionObjectInfo of the cached definition
  private ArrayList             mInUse;   // {full name, DefinitionObjectInfo} of retired definitions

  DefinitionContextAgeable(DefinitionManager pDefManager, MOMParser pParser,
                           DefinitionMgrListener pListener)
  {
    super(pDefManager, pParser);
    mListener = pListener;
    mInfos = new HashMap();
    mInUse = new ArrayList();
  }

  public void insertDefObj(String name, Object defObj, boolean replace)
  {
    // The cache lock also guards mInfos and mInUse, so the cache and both tables change together.
    synchronized (getCacheLock())
    {
      DefinitionObjectInfo info = (DefinitionObjectInfo) mInfos.get(name);
      // With replace false, a name already cached keeps its definition.
      if (info != null && !replace)
        return;
      // Reinserting the same object keeps it live; only a different object retires the old one.
      if (info != null && info.getDefinitionObject() != defObj)
        retire(name, info);
      // Always replaces, because the keep-or-replace decision is made above.
      super.insertDefObj(name, defObj, true);
      // A fresh info, ageable and not retired, for the new definition.
      mInfos.put(name, new DefinitionObjectInfo(defObj, true));
    }
  }

  public Object removeDefObj(String name)
  {
    synchronized (getCacheLock())
    {
      // The definition is retired rather than dropped, so dumpMOM still lists it while something
      // holds it.
      DefinitionObjectInfo info = (DefinitionObjectInfo) mInfos.remove(name);
      if (info != null)
        retire(name, info);
      return super.removeDefObj(name);
    }
  }

  public void purgeCache()
  {
    synchronized (getCacheLock())
    {
      Iterator it = mInfos.entrySet().iterator();
      while (it.hasNext())
      {
        Map.Entry entry = (Map.Entry) it.next();
        // Every cached definition is retired before both tables are cleared.
        retire((String) entry.getKey(), (DefinitionObjectInfo) entry.getValue());
      }
      mInfos.clear();
      super.purgeCache();
    }
  }

  public void dumpMOM(Writer fw, boolean verbose)
  {
    // The base class dumps the live cache first. Retired definitions are listed after it, under
    // the lock again.
    super.dumpMOM(fw, verbose);
    PrintWriter out = (fw instanceof PrintWriter) ? (PrintWriter) fw : new PrintWriter(fw);
    synchronized (getCacheLock())
    {
      // Collected entries are dropped first, so only definitions still held are listed.
      pruneInUse();
      for (int i = 0; i < mInUse.size(); i++)
      {
        Object[] entry = (Object[]) mInUse.get(i);
        getDefManager().dumpDefObjInfo(i, entry[0], (DefinitionObjectInfo) entry[1], true, out);
      }
    }
    out.flush();
  }

  DefinitionObjectInfo getDefObjInfo(String name, Object defObj)
  {
    // Called by the base dumpMOM under the cache lock. Names not cached here get the base class's
    // non-ageable info.
    DefinitionObjectInfo info = (DefinitionObjectInfo) mInfos.get(name);
    return (info != null) ? info : super.getDefObjInfo(name, defObj);
  }

  /**
   * Retires the definition and keeps it in the in-use table. Called with the
   * cache locked.
   */
  private void retire(String name, DefinitionObjectInfo info)
  {
    info.retire();
    // Pruning on each retire keeps the list from growing with collected entries.
    pruneInUse();
    mInUse.add(new Object[] { name, info });
  }

  /**
   * Drops the retired definitions that are no longer held anywhere.
   */
  private void pruneInUse()
  {
    Iterator it = mInUse.iterator();
    while (it.hasNext())
    {
      Object[] entry = (Object[]) it.next();
      // Null means the weakly held definition has been collected.
      if (((DefinitionObjectInfo) entry[1]).getDefinitionObject() == null)
        it.remove();
    }
  }
}
