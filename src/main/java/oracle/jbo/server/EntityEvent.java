package oracle.jbo.server;

import java.util.EventObject;

import oracle.jbo.Key;

/**
 * An event about one entity row, sent by its entity cache to the registered EntityListeners.
 * The event type is 0 for changed attributes, 1 for a changed state, 2 before a removal and 3
 * before a primary key change. For types 0 and 3 the changed attribute indices and their old
 * values are given; for type 3 also the new key.
 */
public class EntityEvent extends EventObject
{
  private final int mEventType;
  private final int mOldState;
  private final int[] mChangedColumns;
  private final Object[] mOldValues;
  private final Key mNewKey;
  /**
   * Starts true; a receiver of the event can turn it off with setMarkQCDirty.
   */
  private boolean mMarkQCDirty = true;

  public EntityEvent(EntityImpl source, int eventType, int oldState, int[] columns, Object[] oldValues)
  {
    // Events made through this constructor have no new key, so getNewKey returns null for them.
    this(source, eventType, oldState, columns, oldValues, null);
  }

  public EntityEvent(EntityImpl source, int eventType, int oldState, int[] columns, Object[] oldValues,
                     Key newKey)
  {
    super(source);
    mEventType = eventType;
    mOldState = oldState;
    // The arrays are kept as given, not copied, and the getters return those same arrays.
    mChangedColumns = columns;
    mOldValues = oldValues;
    mNewKey = newKey;
  }

  /**
   * Returns the entity row the event is about.
   */
  public EntityImpl getEntity()
  {
    return (EntityImpl)getSource();
  }

  public int getEventType()
  {
    return mEventType;
  }

  /**
   * The post state of the row before the change, or -1 when the event is not about a state.
   */
  public int getOldState()
  {
    return mOldState;
  }

  public int[] getChangedColumns()
  {
    return mChangedColumns;
  }

  public Object[] getOldValues()
  {
    return mOldValues;
  }

  /**
   * The primary key the row will have, for a key change event.
   */
  public Key getNewKey()
  {
    return mNewKey;
  }

  /**
   * Whether the query collections holding the row are to be marked dirty by the change.
   */
  public boolean isMarkQCDirty()
  {
    return mMarkQCDirty;
  }

  public void setMarkQCDirty(boolean markQCDirty)
  {
    mMarkQCDirty = markQCDirty;
  }
}
