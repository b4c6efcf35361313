package oracle.jbo.server;

import oracle.jbo.common.JboNameUtil;

/**
 * The base of the definitions of associations (EntityAssociation) and view links
 * (ViewLinkDefImpl): a source end and a destination end.
 */
public abstract class AssociationDefBase extends DefObject implements Association
{
  private AssociationEnd mSourceEnd;
  private AssociationEnd mDestinationEnd;

  protected AssociationDefBase(int defScope)
  {
    super(defScope);
    // Until the ends are built from XML or from the objects they link, each end is a plain one
    // without owner or attributes.
    mSourceEnd = new AssociationEnd("Source", this, null, false, false, false, false, false,
                                    1, true, false, false, null, null, null, null);
    // The destination placeholder differs from the source only in its name and in -1 where the
    // source has 1.
    mDestinationEnd = new AssociationEnd("Destination", this, null, false, false, false, false, false,
                                         -1, true, false, false, null, null, null, null);
  }

  public AssociationEnd getSourceEnd()
  {
    return mSourceEnd;
  }

  public AssociationEnd getDestinationEnd()
  {
    return mDestinationEnd;
  }

  protected void setSourceEnd(AssociationEnd end)
  {
    mSourceEnd = end;
  }

  protected void setDestinationEnd(AssociationEnd end)
  {
    mDestinationEnd = end;
  }

  public String getSourceName()
  {
    AssociationEnd end = getSourceEnd();
    // A subclass may set a null end. Every getter here then returns null rather than failing.
    return end != null ? end.getName() : null;
  }

  public String getDestinationName()
  {
    AssociationEnd end = getDestinationEnd();
    return end != null ? end.getName() : null;
  }

  /**
   * The definition that owns the source end (the master).
   */
  public DefObject getSourceOwner()
  {
    AssociationEnd end = getSourceEnd();
    return end != null ? end.getOwner() : null;
  }

  /**
   * The definition that owns the destination end (the detail).
   */
  public DefObject getDestinationOwner()
  {
    AssociationEnd end = getDestinationEnd();
    return end != null ? end.getOwner() : null;
  }

  /**
   * The accessor attribute of the source owner that navigates to the destination.
   */
  public AssociationDefImpl getSourceAccessor()
  {
    AssociationEnd end = getSourceEnd();
    return end != null ? end.getAccessor() : null;
  }

  /**
   * The accessor attribute of the destination owner that navigates to the source.
   */
  public AssociationDefImpl getDestinationAccessor()
  {
    AssociationEnd end = getDestinationEnd();
    return end != null ? end.getAccessor() : null;
  }

  /**
   * The attributes of the source end.
   */
  public AttributeDefImpl[] getAttributeDefImpls()
  {
    AssociationEnd end = getSourceEnd();
    return end != null ? end.getAttributeDefImpls() : null;
  }

  /**
   * The attributes of the destination end.
   */
  public AttributeDefImpl[] getOtherAttributeDefImpls()
  {
    AssociationEnd end = getDestinationEnd();
    return end != null ? end.getAttributeDefImpls() : null;
  }

  public AssociationEnd findEndByName(String endName)
  {
    if (endName == null)
    {
      // A null name finds no end.
      return null;
    }
    // Only the last part of a dotted name is matched, so "a.b.Assoc.Source" finds the end named
    // Source. The source end is tried first, so if both ends have the same name, the source is
    // returned.
    String shortName = JboNameUtil.getLastPartOfName(endName);
    AssociationEnd src = getSourceEnd();
    AssociationEnd dst = getDestinationEnd();
    if (src != null && shortName.equals(src.getName()))
    {
      return src;
    }
    if (dst != null && shortName.equals(dst.getName()))
    {
      return dst;
    }
    return null;
  }

  public AttributeDefImpl[] getAttributeDefImplsByEndName(String endName)
  {
    AssociationEnd end = findEndByName(endName);
    return end != null ? end.getAttributeDefImpls() : null;
  }
}
