package oracle.jbo.mom;

import oracle.jbo.common.NamedObjectImpl;

/**
 * A definition that the definition manager loads and caches by its full name
 * (a.b.Name). After loading one, the manager sets its full name, resolves its
 * references to other definitions at once when lazy loading is off, and tells
 * it that loading is finished.
 */
public abstract class DefinitionObject implements NamedObjectImpl
{
  private String mName;
  /**
   * Null until the manager sets it; until then getFullName answers the short name.
   */
  private String mFullName;

  /**
   * Returns the short name (the last part of the full name).
   */
  public String getName()
  {
    return mName;
  }

  public void setName(String name)
  {
    mName = name;
  }

  /**
   * Returns the full name that was set, else the name.
   */
  public String getFullName()
  {
    // Null only when neither name is set.
    return (mFullName != null) ? mFullName : mName;
  }

  public void setFullName(String fullName)
  {
    mFullName = fullName;
  }

  /**
   * Resolves the references of this definition to other definitions. The
   * manager calls it right after loading when lazy loading is off; otherwise
   * a definition resolves its references when first used. Nothing to resolve
   * here.
   */
  protected void resolveReferences()
  {
  }

  /**
   * Called by the manager once the definition is loaded, named and cached.
   */
  protected void finishedLoading()
  {
  }
}
