package oracle.jbo.common;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Set;

/**
 * A read-only map whose values are worked out on demand from their String keys by
 * {@link #internalGet(String)}. It cannot list its keys, so its entry set is empty.
 */
public abstract class JboAbstractMap extends AbstractMap
{
    /**
     * @return the value for the key, or null when there is none
     */
    protected abstract Object internalGet(String key);

    public Object get(Object key)
    {
        // Keys of any type are looked up by their toString text; a null key never has a value.
        return (key == null) ? null : internalGet(key.toString());
    }

    public boolean containsKey(Object key)
    {
        // A key whose value is null counts as absent, because get cannot tell the two apart.
        return get(key) != null;
    }

    public Set entrySet()
    {
        return Collections.EMPTY_SET;
    }
}
