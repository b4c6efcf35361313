/*
 * Keeps the definitions loaded for one scope in a map from full name to object, and keeps name
 * substitutions in a second map with its own lock. The definitions map is also the cache lock that
 * getCacheLock returns. That lock also serializes calls into the shared MOMParser and the lazy
 * creation of the statement monitor. Nothing here expires: entries leave only through removeDefObj
 * or purgeCache.
 */
package oracle.jbo.mom;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.jbo.mom.xml.DefDocument;

/**
 * The definition context of a request or a session: a plain cache that lives
 * as long as its scope.
 */
public class DefinitionContextStandard implements DefinitionContext
{
  private DefinitionManager           mDefManager;
  private MOMParser                   mParser;
  private HashMap                     mDefObjects;     // full name -> definition; also the lock
  private HashMap                     mSubstitutions;  // old name -> new name
  private LongRunningStatementMonitor mStatementMonitor;

  DefinitionContextStandard(DefinitionManager pDefManager, MOMParser pParser)
  {
    mDefManager = pDefManager;
    mParser = pParser;
    mDefObjects = new HashMap();
    mSubstitutions = new HashMap();
    mStatementMonitor = null;
  }

  /**
   * Callers can synchronize on the returned map to make several cache calls atomic, since every
   * method here that touches mDefObjects locks this same object.
   */
  public Object getCacheLock()
  {
    return mDefObjects;
  }

  public Object findDefObj(String name)
  {
    synchronized (mDefObjects)
    {
      return mDefObjects.get(name);
    }
  }

  public void insertDefObj(String name, Object defObj, boolean replace)
  {
    synchronized (mDefObjects)
    {
      // With replace false an existing name wins, even one mapped to null; inserting "a.B" twice
      // keeps the first object.
      if (replace || !mDefObjects.containsKey(name))
      {
        mDefObjects.put(name, defObj);
        // Only a container that actually enters the map is pointed back at this context; a skipped
        // insert leaves its context as it was.
        if (defObj instanceof ContainerDefImpl)
          ((ContainerDefImpl) defObj).setDefinitionContext(this);
      }
    }
  }

  public Object removeDefObj(String name)
  {
    synchronized (mDefObjects)
    {
      return mDefObjects.remove(name);
    }
  }

  public void purgeCache()
  {
    synchronized (mDefObjects)
    {
      mDefObjects.clear();
    }
  }

  public String findSubstitution(String name)
  {
    synchronized (mSubstitutions)
    {
      return (String) mSubstitutions.get(name);
    }
  }

  public void bindSubstitution(String oldName, String newName)
  {
    synchronized (mSubstitutions)
    {
      mSubstitutions.put(oldName, newName);
    }
  }

  // The parser reads one document at a time, so parsing holds the cache lock
  // (which the loading code usually holds already).
  public DefDocument readAndParse(String name)
  {
    synchronized (mDefObjects)
    {
      return mParser.readAndParse(name);
    }
  }

  public DefDocument parse(InputStream in, String name)
  {
    synchronized (mDefObjects)
    {
      return mParser.parse(in, name);
    }
  }

  public DefDocument parse(Reader in, String name)
  {
    synchronized (mDefObjects)
    {
      return mParser.parse(in, name);
    }
  }

  public void dumpMOM(Writer fw, boolean verbose)
  {
    // Reuses a caller's PrintWriter instead of wrapping it again; the final flush pushes output
    // through whichever writer is used.
    PrintWriter out = (fw instanceof PrintWriter) ? (PrintWriter) fw : new PrintWriter(fw);
    synchronized (mDefObjects)
    {
      out.println("-- " + getClass().getName() + ": " + mDefObjects.size() + " definitions");
      // Entries are numbered from 0 in the map's iteration order, which HashMap does not fix.
      int key = 0;
      Iterator it = mDefObjects.entrySet().iterator();
      while (it.hasNext())
      {
        Map.Entry entry = (Map.Entry) it.next();
        String name = (String) entry.getKey();
        mDefManager.dumpDefObjInfo(key++, name, getDefObjInfo(name, entry.getValue()),
                                   false, out);
      }
    }
    // Substitutions are printed only in verbose mode, under their own lock, after the definitions
    // lock is released.
    if (verbose)
    {
      synchronized (mSubstitutions)
      {
        Iterator it = mSubstitutions.entrySet().iterator();
        while (it.hasNext())
        {
          Map.Entry entry = (Map.Entry) it.next();
          out.println("  Substitution: " + entry.getKey() + " -> " + entry.getValue());
        }
      }
    }
    out.flush();
  }

  public LongRunningStatementMonitor getStatementMonitor()
  {
    synchronized (mDefObjects)
    {
      // Created lazily under the cache lock, so concurrent first callers share a single monitor
      // for this context.
      if (mStatementMonitor == null)
        mStatementMonitor = new LongRunningStatementMonitor();
      return mStatementMonitor;
    }
  }

  DefinitionManager getDefManager()
  {
    return mDefManager;
  }

  /**
   * The information on a cached definition, for dumpMOM. Here definitions do
   * not age: they go with the scope.
   */
  DefinitionObjectInfo getDefObjInfo(String name, Object defObj)
  {
    // Every entry is reported as not ageable, which fits a cache that is cleared only with its
    // scope.
    return new DefinitionObjectInfo(defObj, false);
  }
}
