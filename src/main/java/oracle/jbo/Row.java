package oracle.jbo;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A row: its attribute values, its key and its state.
 */
public interface Row extends AttributeList
{
    /*
     * Post states. Below STATUS_DELETED a row is alive: it was made but holds no values yet
     * (initialized), was made and is to be inserted (new), came from the database as it is
     * (unmodified) or was changed (modified). A deleted row is removed when the changes are posted,
     * and a dead row was removed for good.
     */
    byte STATUS_INITIALIZED = -1;
    byte STATUS_NEW = 0;
    byte STATUS_UNMODIFIED = 1;
    byte STATUS_MODIFIED = 2;
    byte STATUS_DELETED = 3;
    /**
     * The values run from -1 to 4 in the order of a row's life. A row is alive exactly when its
     * status is less than STATUS_DELETED.
     */
    byte STATUS_DEAD = 4;

    void setAttribute(int index, Object value);

    Key getKey();

    /**
     * index is the attribute's position, as taken by getAttribute(int).
     */
    boolean isAttributeUpdateable(int index);

    boolean isDead();

    void validate();

    void lock();

    /** Reads the row again from the database; the mode tells what happens to changed values. */
    void refresh(int refreshMode);

    /** Removes the row from its collection and deletes it. */
    void remove();

    /** Removes the row from its collection only. */
    void removeFromCollection();

    /** Removes the row from its collection but keeps it so that it can be inserted again. */
    void removeAndRetain();

    /**
     * Takes one of the STATUS_ values above.
     */
    void setNewRowState(byte state);

    Node writeXML(int depth, long options);

    Node writeXML(long options, HashMap attrMap);

    void readXML(Element elem, int depth);
}
