package oracle.jbo.server;

/**
 * Temporary Object used to hold the information or Association Accessors
 * which are encountered while loading the defs
 */
class TempAssocDesc
{
  TempAssocDesc()
  {
    initFields();
  }
  private void initFields()
  {
    // Both ends are always created, so mSrc and mDst are never null after construction.
    mSrc = new TempAssocEndDesc();
    mDst = new TempAssocEndDesc();
  }
  // association end for the entity where accessors are defined 
  TempAssocEndDesc mSrc;
  // association end end for the entity that is the target of this association
  TempAssocEndDesc mDst;
  // the base association of this accessor
  String mBaseAssocName;
  // is this accessor really a reversed assoc accessor of the base assoc
  boolean mBaseAssocReversed;
  /**
   * The association clause strings start out null; nothing in this class sets them.
   */
  String mAssocClause;
  String mReverseAssocClause;
}
