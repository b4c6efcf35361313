package oracle.jbo.mom;

import java.lang.ref.WeakReference;

/**
 * What a definition context knows of one cached definition: the object,
 * whether it may age out of the cache, and whether it has been retired
 * (replaced or removed). A retired definition is only weakly held: it stays
 * visible while something still uses it.
 */
public class DefinitionObjectInfo
{
  /**
   * The strong reference while the definition is live; null after retire.
   */
  private Object        mDefObj;
  private WeakReference mRetiredRef;
  private boolean       mAgeable;

  DefinitionObjectInfo(Object defObj, boolean ageable)
  {
    mDefObj = defObj;
    mAgeable = ageable;
  }

  /**
   * Returns the definition; null for a retired one that is no longer used.
   */
  public Object getDefinitionObject()
  {
    synchronized (this)
    {
      // After retire only the weak reference remains, and get answers null once the definition is
      // collected.
      return (mRetiredRef != null) ? mRetiredRef.get() : mDefObj;
    }
  }

  public boolean isAgeable()
  {
    return mAgeable;
  }

  public boolean isRetired()
  {
    synchronized (this)
    {
      return mRetiredRef != null;
    }
  }

  /**
   * Marks the definition retired; from now on it is only weakly held.
   */
  void retire()
  {
    synchronized (this)
    {
      // A second retire keeps the first weak reference.
      if (mRetiredRef == null)
      {
        mRetiredRef = new WeakReference(mDefObj);
        // Dropping the strong reference lets the definition be collected once nothing else holds
        // it.
        mDefObj = null;
      }
    }
  }
}
