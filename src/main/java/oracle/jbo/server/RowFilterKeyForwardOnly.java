package oracle.jbo.server;

/**
 * The filter of a forward-only query collection. Such a collection holds only the row it is on,
 * so it is never shared: its filter equals no other filter, even one with the same values.
 */
public class RowFilterKeyForwardOnly extends RowFilterKey
{
    public RowFilterKeyForwardOnly(ViewObjectImpl vo, Object[] paramValues)
    {
        super(vo, paramValues);
    }

    public boolean equals(Object obj)
    {
        // Equal only to itself, so each forward-only collection gets its own cache entry.
        return obj == this;
    }

    public int hashCode()
    {
        // Identity hash, in line with equals.
        return System.identityHashCode(this);
    }
}
