package oracle.jbo.common;

import java.util.WeakHashMap;

/**
 * A map whose keys are held through weak references: an entry goes away once its key is no
 * longer used elsewhere. It is not synchronized; callers lock it.
 */
public class WeakKeyHashtable extends WeakHashMap
{
    /**
     * Only keys are weak. Values are held strongly, and keys are matched with equals, as in
     * WeakHashMap.
     */
    public WeakKeyHashtable()
    {
        super();
    }
}
