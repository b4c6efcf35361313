package oracle.jbo.server;

import java.util.ArrayList;

/**
 * The use of an entity definition inside a view definition (an entity usage): its name is the
 * alias of the entity's table in the view's query, its order index the position of the entity in
 * the view rows. It knows the view attributes mapped to its entity's attributes, the entity
 * association references that join it to the other usages, and how it takes part in the view's
 * changes: a read-only usage is never changed through the view; a reference usage only shows the
 * row that a foreign key of another usage points at.
 * <p>
 * The join type tells how the view's query joins it to its master usage: 0 none (a plain list of
 * tables), 1 inner, 2 left outer, 3 right outer, 4 full outer.
 */
public class EntityReference extends ComponentObjectImpl
{
  static final int JOIN_TYPE_NONE = 0;
  static final int JOIN_TYPE_INNER = 1;
  static final int JOIN_TYPE_LEFT_OUTER = 2;
  static final int JOIN_TYPE_RIGHT_OUTER = 3;
  static final int JOIN_TYPE_FULL_OUTER = 4;

  private int mOrderIndex;
  private ViewDefImpl mViewDef;
  private boolean mReadOnly;
  private boolean mReference;
  private boolean mInsertParticipant = true;
  private boolean mDeleteParticipant = true;
  private boolean mLockParticipant = true;
  private int mJoinType = JOIN_TYPE_NONE;
  private final ArrayList mViewAttrs = new ArrayList();
  private final ArrayList mAssocRefs = new ArrayList(2);
  private int[] mDiscrColLoadIndices;

  /**
   * A usage named name of entityDef as the entity of index orderIndex of the rows of viewDef.
   * A read-only or reference usage takes part neither in inserts nor in removals; a read-only one
   * is not locked either.
   */
  public EntityReference(String name, EntityDefImpl entityDef, ViewDefImpl viewDef, int orderIndex,
                         boolean readOnly, boolean reference)
  {
    setName(name);
    setDef(entityDef);
    mViewDef = viewDef;
    mOrderIndex = orderIndex;
    mReadOnly = readOnly;
    mReference = reference;
    // A reference usage is still locked. Read-only turns off locking, while either read-only or
    // reference turns off inserts and removals.
    mInsertParticipant = !readOnly && !reference;
    mDeleteParticipant = !readOnly && !reference;
    mLockParticipant = !readOnly;
  }

  public EntityDefImpl getEntityDef()
  {
    return (EntityDefImpl)getDef();
  }

  /**
   * The position of this usage's entity among the entities of a view row.
   */
  public int getOrderIndex()
  {
    return mOrderIndex;
  }

  public boolean isReadOnly()
  {
    return mReadOnly;
  }

  public boolean isReference()
  {
    return mReference;
  }

  /**
   * Whether a new view row creates a new row of this entity.
   */
  public boolean isInsertParticipant()
  {
    return mInsertParticipant;
  }

  /**
   * Whether removing a view row removes this entity's row.
   */
  public boolean isDeleteParticipant()
  {
    return mDeleteParticipant;
  }

  /**
   * Whether locking a view row locks this entity's row.
   */
  public boolean isLockParticipant()
  {
    return mLockParticipant;
  }

  public int getJoinType()
  {
    return mJoinType;
  }

  public void setJoinType(int joinType)
  {
    // Only the value is stored and any int is accepted; values outside 0..4 read as an inner join
    // in getJoinTypeAsString.
    mJoinType = joinType;
  }

  /**
   * The SQL of the join: "INNER JOIN", "LEFT OUTER JOIN", "RIGHT OUTER JOIN", "FULL OUTER JOIN"
   * (an inner join for no join type).
   */
  public String getJoinTypeAsString()
  {
    switch (mJoinType)
    {
      case JOIN_TYPE_LEFT_OUTER:
        return "LEFT OUTER JOIN";
      case JOIN_TYPE_RIGHT_OUTER:
        return "RIGHT OUTER JOIN";
      case JOIN_TYPE_FULL_OUTER:
        return "FULL OUTER JOIN";
      // JOIN_TYPE_NONE, JOIN_TYPE_INNER and unknown types all give "INNER JOIN".
      default:
        return "INNER JOIN";
    }
  }

  //
  // View attributes
  //

  /**
   * Records a view attribute that is mapped to an attribute of this usage's entity.
   */
  public void addViewAttributeDefImpl(ViewAttributeDefImpl attr)
  {
    // Duplicates (by equals) are ignored. A real addition clears the cached discriminator
    // positions, because they depend on the set of attributes.
    if (!mViewAttrs.contains(attr))
    {
      mViewAttrs.add(attr);
      mDiscrColLoadIndices = null;
    }
  }

  public ViewAttributeDefImpl[] getViewAttributeDefImpls()
  {
    return (ViewAttributeDefImpl[])mViewAttrs.toArray(new ViewAttributeDefImpl[mViewAttrs.size()]);
  }

  /**
   * Makes a view attribute (of viewDef) mapped to the attribute eoAttrDef of this usage's entity.
   *
   * @param aliasName the column alias in the view's query, or null for the name.
   * @param index the index of the attribute in the view (or -1 when its holder sets it).
   * @param kind the kind of the view attribute (0 for a queried attribute).
   * @param javaType the Java type, or null for that of the entity attribute.
   * @param expression the SQL expression of a calculated attribute, or null.
   */
  public ViewAttributeDefImpl createViewAttribute(String name, String aliasName, AttributeDefImpl eoAttrDef,
                                                  int index, byte kind, Class javaType, boolean reverseAccessor,
                                                  String expression, ViewDefImpl viewDef)
  {
    // The new attribute is not recorded in this usage; addViewAttributeDefImpl does that.
    return new ViewAttributeDefImpl(name, aliasName, eoAttrDef, index, kind, javaType, reverseAccessor,
                                    expression, this, null, null, viewDef);
  }

  /**
   * The view attribute of that name mapped to this usage, or null.
   */
  public ViewAttributeDefImpl findViewAttributeDefImpl(String name)
  {
    // The first attribute with that name wins; a null name matches none.
    for (int i = 0; i < mViewAttrs.size(); i++)
    {
      ViewAttributeDefImpl attr = (ViewAttributeDefImpl)mViewAttrs.get(i);
      if (attr.getName().equals(name))
      {
        return attr;
      }
    }
    return null;
  }

  /**
   * The view attribute mapped to that attribute of this usage's entity, or null.
   */
  ViewAttributeDefImpl findViewAttributeForEntityAttr(AttributeDefImpl entityAttr)
  {
    for (int i = 0; i < mViewAttrs.size(); i++)
    {
      ViewAttributeDefImpl attr = (ViewAttributeDefImpl)mViewAttrs.get(i);
      // Matched by identity of the entity attribute, not by name.
      if (attr.getAttributeDefImpl() == entityAttr)
      {
        return attr;
      }
    }
    return null;
  }

  /**
   * The view attributes mapped to discriminator attributes of the entity, or null when there are
   * none: their values choose the entity definition of each row.
   */
  public AttributeDefImpl[] getDiscrColumns()
  {
    ArrayList discr = null;
    for (int i = 0; i < mViewAttrs.size(); i++)
    {
      ViewAttributeDefImpl attr = (ViewAttributeDefImpl)mViewAttrs.get(i);
      AttributeDefImpl entityAttr = attr.getAttributeDefImpl();
      if (entityAttr != null && entityAttr.isDiscrColumn())
      {
        if (discr == null)
        {
          discr = new ArrayList(1);
        }
        discr.add(attr);
      }
    }
    // The view attributes are stored in an AttributeDefImpl array, which requires
    // ViewAttributeDefImpl to be an AttributeDefImpl.
    return discr != null ? (AttributeDefImpl[])discr.toArray(new AttributeDefImpl[discr.size()]) : null;
  }

  /**
   * The positions (from 0) of the discriminator columns in the view's query, or null.
   */
  public int[] getDiscrColLoadIndices()
  {
    AttributeDefImpl[] discr = getDiscrColumns();
    // Checked before the cache, so a usage without discriminators or without a view definition
    // always gives null.
    if (discr == null || mViewDef == null)
    {
      return null;
    }
    // Computed once and reused until addViewAttributeDefImpl adds an attribute.
    if (mDiscrColLoadIndices == null)
    {
      mDiscrColLoadIndices = ViewObjectImpl.calcDiscrColLoadIndices(discr, mViewDef.getAttributeDefs());
    }
    return mDiscrColLoadIndices;
  }

  //
  // Associations
  //

  void addAssociationReference(EntityAssociationReference ref)
  {
    // A reference that is already present (by equals) is not added again.
    if (!mAssocRefs.contains(ref))
    {
      mAssocRefs.add(ref);
    }
  }

  void removeAssociationReference(EntityAssociationReference ref)
  {
    // Removes the first equal entry; nothing happens when it is absent.
    mAssocRefs.remove(ref);
  }

  /**
   * The association references that join this usage to other usages of the view.
   */
  public EntityAssociationReference[] getAssociationReferences()
  {
    return (EntityAssociationReference[])mAssocRefs.toArray(new EntityAssociationReference[mAssocRefs.size()]);
  }

  public ArrayList getAssociationReferencesList()
  {
    // Returns the live list rather than a copy, so additions through it skip the duplicate check
    // of addAssociationReference.
    return mAssocRefs;
  }
}
