package oracle.jbo.server;

/**
 * Storage of the attribute values of an entity row: one slot per attribute index, where a slot
 * is either populated (holding a value, which may be null) or not populated at all.
 */
public interface SparseArrayInterface
{
  /**
   * Returns the value at index, or null when the slot is not populated.
   */
  Object get(int index);

  /**
   * Stores value at index and marks the slot populated.
   */
  void set(int index, Object value);

  /**
   * Empties the slot at index.
   */
  void clear(int index);

  /**
   * True when a value (possibly null) was stored at index and not cleared since.
   */
  boolean isPopulated(int index);

  /**
   * Returns the values as a SparseArray (the same object when this storage is one).
   */
  SparseArray toSparseArray();

  /**
   * Lists the populated slots, at most maxAttributes of them (all for 0 or less).
   */
  String toString(int maxAttributes);
}
