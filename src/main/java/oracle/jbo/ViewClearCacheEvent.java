package oracle.jbo;

import java.util.EventObject;

/**
 * Tells that the caches of view objects were cleared.
 */
public class ViewClearCacheEvent extends EventObject
{
    private final ViewObject[] mViewObjects;

    /**
     * @param viewObjects the view objects whose caches were cleared, or null for all of them.
     */
    public ViewClearCacheEvent(Object source, ViewObject[] viewObjects)
    {
        super(source);
        // Null stands for all view objects, so listeners must check for it before using the array.
        mViewObjects = viewObjects;
    }

    public ViewObject[] getViewObjects()
    {
        return mViewObjects;
    }
}
