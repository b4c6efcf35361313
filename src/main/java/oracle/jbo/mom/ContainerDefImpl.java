package oracle.jbo.mom;

import java.util.HashMap;

import oracle.jbo.mom.xml.DefElement;

/**
 * A definition that holds other definitions: a package, or a project (read
 * from the project file, whose settings apply to the whole application: lazy
 * loading and the name substitutions). The definition manager adds each
 * definition it loads to the container of its package; once the container is
 * cached in a definition context, the definitions added to it are cached there
 * too, under their full names, so that they are found by name.
 */
public class ContainerDefImpl extends DefinitionObject
{
  private HashMap mChildren;        // name -> DefinitionObject
  private boolean mLazyLoading;
  private boolean mHasSubstitutes;
  private boolean mIsProject;
  private boolean mSynchronized;
  private DefinitionContext mDefContext;   // the context that caches this container

  public ContainerDefImpl()
  {
    mChildren = new HashMap();
    // Lazy unless the definition element turns it off.
    mLazyLoading = true;
    mHasSubstitutes = false;
    mIsProject = false;
    mSynchronized = false;
    mDefContext = null;
  }

  /**
   * Reads the container's settings from its definition element: its Name, and
   * LazyLoading ("true" or "false"; lazy when absent).
   */
  public void loadFromXMLFile(DefElement xmlElement)
  {
    String strVal = xmlElement.readString("Name");
    if (strVal != null)
      setName(strVal);

    strVal = xmlElement.readString("LazyLoading");
    if (strVal != null)
      mLazyLoading = strVal.trim().equalsIgnoreCase("true");
  }

  /**
   * Adds a definition of this container, under its name.
   */
  public void addChild(DefinitionObject child)
  {
    DefinitionContext defCtx;
    synchronized (mChildren)
    {
      String name = child.getName();
      // A child with no short name is keyed by its full name. A later child under the same key
      // replaces the earlier one.
      mChildren.put((name != null) ? name : child.getFullName(), child);
      // Read under the same lock that setDefinitionContext takes, so the latest context set is
      // seen. A child with a null full name is not cached in the context.
      defCtx = mDefContext;
    }
    // Outside the lock of the children: the context takes its own lock.
    if (defCtx != null && child.getFullName() != null)
      defCtx.insertDefObj(child.getFullName(), child, true);
  }

  /**
   * Returns true when the definitions are to be loaded when first asked for,
   * false when each is resolved as soon as it is loaded.
   */
  public boolean isLazyLoading()
  {
    return mLazyLoading;
  }

  public boolean hasSubstitutes()
  {
    return mHasSubstitutes;
  }

  public void setHasSubstitutes(boolean hasSubstitutes)
  {
    mHasSubstitutes = hasSubstitutes;
  }

  public void setIsProject(boolean isProject)
  {
    mIsProject = isProject;
  }

  /**
   * Called by the definition context that caches this container.
   */
  void setDefinitionContext(DefinitionContext defCtx)
  {
    // Same lock as the read in addChild.
    synchronized (mChildren)
    {
      mDefContext = defCtx;
    }
  }

  /**
   * Marks the container as up to date with its source: it has no definitions
   * left to read (as the container of the definitions made at run time).
   */
  public void setSynchronized()
  {
    mSynchronized = true;
  }
}
