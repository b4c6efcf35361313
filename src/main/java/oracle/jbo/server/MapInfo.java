package oracle.jbo.server;

/**
 * Where the value of one attribute of a view row lives: in an entity of the row (the entity's
 * position among the row's entities and the attribute's index in that entity) or, for a source
 * index of -1, in the row's own calculated values (the index is the slot there).
 */
public class MapInfo
{
    /**
     * Both fields are fixed at construction. When mSourceIndex is -1, mIndex is a slot in the
     * row's calculated values, not an attribute index of an entity.
     */
    private final int mIndex;
    private final int mSourceIndex;

    /**
     * @param index the attribute index in the entity, or the calculated-value slot.
     * @param sourceIndex the position of the entity among the row's entities, or -1.
     */
    public MapInfo(int index, int sourceIndex)
    {
        mIndex = index;
        mSourceIndex = sourceIndex;
    }

    public int getIndex()
    {
        return mIndex;
    }

    public int getSourceIndex()
    {
        return mSourceIndex;
    }
}
