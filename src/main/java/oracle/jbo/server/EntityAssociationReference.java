package oracle.jbo.server;

/**
 * The use of an entity association inside a view definition (or a view link): it ties the
 * association to the two entity usages (EntityReference) of the view whose rows it relates. The
 * end name is the association end of the first entity usage, the other end name that of the
 * second one.
 * <p>
 * Made from the association by ComponentObjectImpl.createRef (the association's component
 * class), or directly by the view definition that lists it.
 */
public class EntityAssociationReference extends ComponentObjectImpl
{
  private EntityReference mEntityReference;
  private EntityReference mOtherEntityReference;
  private String mEndName;
  private String mOtherEndName;

  public EntityAssociationReference()
  {
  }

  public EntityAssociation getEntityAssociation()
  {
    return (EntityAssociation)getDef();
  }

  /**
   * The entity usage at the end of getEndName (the master of a view link built on this).
   */
  public EntityReference getEntityReference()
  {
    return mEntityReference;
  }

  public void setEntityReference(EntityReference ref)
  {
    mEntityReference = ref;
  }

  /**
   * The entity usage at the end of getOtherEndName.
   */
  public EntityReference getOtherEntityReference()
  {
    return mOtherEntityReference;
  }

  public void setOtherEntityReference(EntityReference ref)
  {
    mOtherEntityReference = ref;
  }

  /**
   * The name of the association end of getEntityReference; by default the source end.
   */
  public String getEndName()
  {
    // Without a set end name this falls back to the source end's name; it is null when there is
    // neither a name nor an association.
    if (mEndName == null && getEntityAssociation() != null)
    {
      return getEntityAssociation().getSourceName();
    }
    return mEndName;
  }

  public void setEndName(String endName)
  {
    mEndName = endName;
  }

  /**
   * The name of the association end of getOtherEntityReference; by default the destination end.
   */
  public String getOtherEndName()
  {
    // Without a set name this falls back to the destination end's name; it is null when there is
    // neither a name nor an association.
    if (mOtherEndName == null && getEntityAssociation() != null)
    {
      return getEntityAssociation().getDestinationName();
    }
    return mOtherEndName;
  }

  public void setOtherEndName(String endName)
  {
    mOtherEndName = endName;
  }

  /**
   * The accessor attribute of the entity of getEntityReference that navigates to the entity of
   * getOtherEntityReference.
   */
  public AssociationDefImpl getAccessor()
  {
    AssociationEnd end = getEntityAssociation().findEndByName(getEndName());
    // Null when no end of that name exists or that end has no accessor.
    return end != null ? end.getAccessor() : null;
  }

  /**
   * The accessor attribute of the entity of getOtherEntityReference that navigates back.
   */
  public AssociationDefImpl getOtherAccessor()
  {
    AssociationEnd end = getEntityAssociation().findEndByName(getOtherEndName());
    return end != null ? end.getAccessor() : null;
  }

  /**
   * The view attributes of the given entity usage that stand for the given entity attributes,
   * position for position (null where the usage has no view attribute for one of them).
   */
  public ViewAttributeDefImpl[] getViewAttributeDefImpls(AttributeDefImpl[] entityAttrs, EntityReference ref)
  {
    // A null input gives null, not an empty array.
    if (entityAttrs == null)
    {
      return null;
    }
    ViewAttributeDefImpl[] viewAttrs = new ViewAttributeDefImpl[entityAttrs.length];
    // With a null ref every slot stays null, so the result always has entityAttrs.length entries.
    for (int i = 0; ref != null && i < entityAttrs.length; i++)
    {
      viewAttrs[i] = ref.findViewAttributeForEntityAttr(entityAttrs[i]);
    }
    return viewAttrs;
  }
}
