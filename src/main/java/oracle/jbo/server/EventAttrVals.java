package oracle.jbo.server;

/**
 * The old and new value of one attribute named in the payload of an entity event. For an
 * attribute reached through associations (a dotted name), parentChanged tells that the values
 * were taken from the associated entity.
 */
public class EventAttrVals
{
  private final String mAttrName;
  private final Object mOldValue;
  private final Object mNewValue;
  private final boolean mParentChanged;

  public EventAttrVals(String attrName, Object oldValue, Object newValue, boolean parentChanged)
  {
    mAttrName = attrName;
    mOldValue = oldValue;
    mNewValue = newValue;
    mParentChanged = parentChanged;
  }

  /**
   * E.g. "Dname[SALES -> MARKETING]", with a leading '^' for a value of an associated entity.
   */
  public String toString()
  {
    // Null values print as "null" and other values use their own toString, so the text serves only
    // for diagnostics.
    return (mParentChanged ? "^" : "") + mAttrName + "[" + mOldValue + " -> " + mNewValue + "]";
  }
}
