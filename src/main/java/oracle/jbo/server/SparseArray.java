package oracle.jbo.server;

import java.util.BitSet;

/**
 * The default attribute storage of entity rows: an array of values with a bit set that tells
 * which slots hold a value. The array grows when a slot beyond its size is set.
 */
public class SparseArray implements SparseArrayInterface
{
  private Object[] mValues;
  private BitSet mPopulated;

  public SparseArray(int size)
  {
    // A negative size gives an empty array, which grows on the first set.
    mValues = new Object[size < 0 ? 0 : size];
    mPopulated = new BitSet(mValues.length);
  }

  public Object get(int index)
  {
    // Slots beyond the array and slots that were never set both read as null, so get cannot tell
    // them from a stored null; isPopulated can.
    if (index < 0 || index >= mValues.length || !mPopulated.get(index))
    {
      return null;
    }
    return mValues[index];
  }

  public void set(int index, Object value)
  {
    // The index must be 0 or more. Growth at least doubles, e.g. length 4 and index 5 gives 8, and
    // index 10 gives 11.
    if (index >= mValues.length)
    {
      Object[] values = new Object[Math.max(index + 1, mValues.length * 2)];
      System.arraycopy(mValues, 0, values, 0, mValues.length);
      mValues = values;
    }
    mValues[index] = value;
    mPopulated.set(index);
  }

  public void clear(int index)
  {
    // An index out of range is ignored.
    if (index >= 0 && index < mValues.length)
    {
      mValues[index] = null;
      mPopulated.clear(index);
    }
  }

  public boolean isPopulated(int index)
  {
    return index >= 0 && mPopulated.get(index);
  }

  /**
   * True when no slot is populated.
   */
  public boolean isEmpty()
  {
    return mPopulated.isEmpty();
  }

  public SparseArray toSparseArray()
  {
    return this;
  }

  /**
   * Lists the populated slots as index=value pairs, e.g. "{0=10, 2=null}".
   */
  public String toString()
  {
    return toString(0);
  }

  /**
   * As toString(), listing at most maxAttributes slots (all of them for 0 or less), e.g. "{0=10,
   * ...}".
   */
  public String toString(int maxAttributes)
  {
    StringBuffer buf = new StringBuffer("{");
    boolean first = true;
    int count = 0;
    for (int i = mPopulated.nextSetBit(0); i >= 0; i = mPopulated.nextSetBit(i + 1))
    {
      // Counts before it checks the limit, e.g. maxAttributes 2 with three populated slots lists
      // two, then ", ...".
      if (maxAttributes > 0 && count++ >= maxAttributes)
      {
        buf.append(", ...");
        break;
      }
      if (!first)
      {
        buf.append(", ");
      }
      buf.append(i).append('=').append(mValues[i]);
      first = false;
    }
    return buf.append('}').toString();
  }
}
