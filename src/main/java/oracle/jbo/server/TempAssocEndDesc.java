package oracle.jbo.server;

import java.util.ArrayList;

/**
 * This AssocEndDesc holds temporary information about the Association 
 * if its defined in the accessor under EntityDef and ComponentDef.
 */
class TempAssocEndDesc
{
  TempAssocEndDesc()
  {
    initFields();
  }
  private void initFields()
  {
    // -1 marks a cardinality that has not been set, so it can be told apart from any real value.
    mCardinality = -1;
    mSource = false;
    mHasContainer = false;
    mLockTopContainer = false;
    mCascadeUpdate = false;
    mCascadeDelete = false;
    mDeleteContainee = false;
    mSuppressEvent = false;
    mUpdateHistoryColumn =false;
    mAttributes = null;
    mDBObjectName = null;
    mAliasName = null;
    mColumns = null;
    // mUpdateable starts at 2 rather than 0; the meaning of the values is not defined here.
    mUpdateable = 2;
    // Partitioning through the where clause is on by default, unlike the other flags, which all
    // start false.
    mIsPartitionUsingWhereClause = true;
  }
  /**
   * accessorname for this association end
   */
  String mAssocEndName;
  /**
   * the cardinality defined in this association end
   */
  int mCardinality;
  /**
   * Tells the Entity owner that owns this temporary desc from which
   * the attributes are resolved and match against the association.xml
   */
  String mOwner;
  /**
   * for M:N support
   * if this flag is true then this association and its end are from source
   * entity that is being loaded
   */
  boolean mSource;
  /**
   * this associationEnd has content attribute
   */
  boolean mHasContainer;
  /**
   * Is container under master to be locked
   */
  boolean mLockTopContainer;
  /**
   * indicates if user requested to have updates cascaded at DB level
   */
  boolean mCascadeUpdate;
  /**
   * indicates if user requested to have deletes cascaded at DB level
   */
  boolean mCascadeDelete;
  /**
   * indicates if user requested to have deletes cascaded at iAS level
   */
  boolean mDeleteContainee;
  /**
   * indicates if events are suppressed for this entity.
   */
  boolean mSuppressEvent;
  /**
   * indicates if update history column is enabled for this entity.
   */
  boolean mUpdateHistoryColumn;
  /**
   * attributes (desc) that composites this attribute as a destination
   */
  ArrayList mAttributes;
  /**
   * database object name used by originators.
   * Originator will fill in first on this association end
   */
  String mDBObjectName;
  /**
   * Used for ViewObject loading of association
   */
  String mAliasName;
  /**
   * column names of the intersect table
   */
  ArrayList mColumns;
  /* 
   * Special updateable flag
   */ 
  byte mUpdateable;
  boolean mIsPartitionUsingWhereClause;
}
