package oracle.jbo.server;

import java.util.ArrayList;

import oracle.jbo.NoDefException;
import oracle.jbo.PersistenceException;
import oracle.jbo.common.JboNameUtil;
import oracle.jbo.mom.xml.DefElement;

/**
 * The definition of an association between two entity definitions (root element
 * &lt;Association&gt;): two ends, each owned by an entity definition and made on some of its
 * attributes, for example Dept.Deptno (source, one) and Emp.Deptno (destination, many).
 * <p>
 * XML form:
 * <pre>
 *   &lt;Association Name="EmpDeptFkAssoc"&gt;
 *     &lt;AssociationEnd Name="Dept" Owner="model.Dept" Cardinality="1" Source="true"&gt;
 *       &lt;Attributes&gt;&lt;Item Value="model.Dept.Deptno"/&gt;&lt;/Attributes&gt;
 *     &lt;/AssociationEnd&gt;
 *     &lt;AssociationEnd Name="Emp" Owner="model.Emp" Cardinality="-1"&gt;
 *       &lt;Attributes&gt;&lt;Item Value="model.Emp.Deptno"/&gt;&lt;/Attributes&gt;
 *     &lt;/AssociationEnd&gt;
 *   &lt;/Association&gt;
 * </pre>
 * An end reads: Name (by default the owner's short name), Owner (the entity definition's full
 * name), Cardinality (1, or -1 or * for many), Source (which end is the source; otherwise the first
 * one), the flags HasOwner (the rows of this end are contained in the row of the other end),
 * CascadeDelete, DeleteContainee, CascadeUpdate, LockTopContainer, SuppressEvent,
 * UpdateHistoryColumn, PartitionUsingWhereClause (true when absent), the attribute names
 * (full "entity.attribute" names, or names of the owner's attributes) and, for a many-to-many
 * association, IntersectEntity with the names of the intersect entity's attributes that match
 * this end's attributes in &lt;IntersectAttributes&gt;.
 * <p>
 * The ends are built when the association is first used (or resolved by the definition
 * manager), when the owning entity definitions are loaded; each end then knows the accessor
 * attribute of its owner that navigates from it to the other end.
 */
public class EntityAssociation extends AssociationDefBase
{
  /**
   * What loadXMLContents read about the two ends; resolveReferences builds the real ends from it.
   */
  private TempAssocDesc mDesc;
  /**
   * True only while resolveReferences runs, so calls made during resolution neither start it again
   * nor fall back to the read description.
   */
  private boolean mResolving;

  public EntityAssociation()
  {
    this(1, null);
  }

  public EntityAssociation(int defScope, String name)
  {
    super(defScope);
    mDesc = new TempAssocDesc();
    if (name != null)
    {
      setName(name);
    }
  }

  /**
   * Finds (loading it when needed) the association of that full name; throws NoDefException for
   * an unknown name.
   */
  public static EntityAssociation findEntityAssociation(String name)
  {
    return (EntityAssociation)MetaObjectManager.findMetaObject(name, 13, EntityAssociation.class, true);
  }

  public void loadXMLContents(DefElement xmlElement)
  {
    super.loadXMLContents(xmlElement);
    ArrayList ends = xmlElement.getChildrenList("AssociationEnd");
    // An association needs exactly two AssociationEnd elements; any other count fails, naming the
    // association.
    if (ends == null || ends.size() != 2)
    {
      throw new PersistenceException("26012", new String[] { getName() });
    }
    DefElement first = (DefElement)ends.get(0);
    DefElement second = (DefElement)ends.get(1);
    // The first end is the source unless only the second says Source="true". If neither or both
    // are marked, the first is the source; if only the second is marked, the second is.
    boolean firstIsSource = first.readBoolean("Source") || !second.readBoolean("Source");
    loadEnd(firstIsSource ? first : second, mDesc.mSrc, true);
    loadEnd(firstIsSource ? second : first, mDesc.mDst, false);
  }

  private static void loadEnd(DefElement elem, TempAssocEndDesc desc, boolean source)
  {
    desc.mSource = source;
    desc.mOwner = elem.readString("Owner");
    String name = elem.readString("Name");
    desc.mAssocEndName = (name != null) ? name : JboNameUtil.getLastPartOfName(desc.mOwner);
    String card = elem.readString("Cardinality");
    if (card == null)
    {
      // Without Cardinality the source end is one (1) and the destination end many (-1).
      desc.mCardinality = source ? 1 : -1;
    }
    else
    {
      // Any text other than "*" must be an integer, or parseInt throws NumberFormatException; "0"
      // stays 0 and "-7" becomes -1.
      card = card.trim();
      // "*" (or any negative number) stands for many rows
      desc.mCardinality = card.equals("*") ? -1 : Math.max(-1, Integer.parseInt(card));
    }
    desc.mHasContainer = elem.readBoolean("HasOwner");
    desc.mCascadeDelete = elem.readBoolean("CascadeDelete");
    desc.mDeleteContainee = elem.readBoolean("DeleteContainee");
    desc.mCascadeUpdate = elem.readBoolean("CascadeUpdate");
    desc.mLockTopContainer = elem.readBoolean("LockTopContainer");
    desc.mSuppressEvent = elem.readBoolean("SuppressEvent");
    desc.mUpdateHistoryColumn = elem.readBoolean("UpdateHistoryColumn");
    // Only a present PartitionUsingWhereClause overrides the value the description starts with.
    if (elem.readString("PartitionUsingWhereClause") != null)
    {
      desc.mIsPartitionUsingWhereClause = elem.readBoolean("PartitionUsingWhereClause");
    }
    desc.mAttributes = elem.readStringArrayList("Attributes");
    desc.mDBObjectName = elem.readString("IntersectEntity");
    desc.mColumns = elem.readStringArrayList("IntersectAttributes");
  }

  public Class getComponentClass()
  {
    return EntityAssociationReference.class;
  }

  public String getDefXMLElementTag()
  {
    return "Association";
  }

  public int getDefTypeId()
  {
    return 13;
  }

  //
  // Ends
  //

  public AssociationEnd getSourceEnd()
  {
    ensureResolved();
    return super.getSourceEnd();
  }

  public AssociationEnd getDestinationEnd()
  {
    ensureResolved();
    return super.getDestinationEnd();
  }

  /**
   * The name of the source end (known before the ends are built).
   */
  public String getSourceName()
  {
    // Answers from the read description until the ends exist, so asking for the name never
    // triggers resolution or loads the owning entity definitions.
    return isObjectResolved() || mResolving ? super.getSourceName() : mDesc.mSrc.mAssocEndName;
  }

  public String getDestinationName()
  {
    return isObjectResolved() || mResolving ? super.getDestinationName() : mDesc.mDst.mAssocEndName;
  }

  /**
   * The entity definition that owns the end of that name, or null.
   */
  public DefObject findEndOwnerByName(String endName)
  {
    AssociationEnd end = findEndByName(endName);
    return end != null ? end.getOwner() : null;
  }

  /**
   * True when the rows of the end of that name are contained in (owned by) the row of the other
   * end.
   */
  public boolean hasContainer(String endName)
  {
    AssociationEnd end = findEndByName(endName);
    return end != null && end.hasContainer();
  }

  /**
   * True when both ends belong to the same entity definition.
   */
  public boolean isSelfAssociation()
  {
    // The null check keeps two ends without owners from counting as a self association.
    return getSourceOwner() != null && getSourceOwner() == getDestinationOwner();
  }

  /**
   * The attribute definitions of the given names (full "entity.attribute" names).
   */
  public AttributeDefImpl[] getEntityAttributeDefImpls(ArrayList attrNames)
  {
    // Null gives an empty array. Each name needs its entity part here because no owner is given;
    // otherwise NoDefException.
    if (attrNames == null)
    {
      return new AttributeDefImpl[0];
    }
    AttributeDefImpl[] attrs = new AttributeDefImpl[attrNames.size()];
    for (int i = 0; i < attrs.length; i++)
    {
      attrs[i] = findEntityAttribute(null, (String)attrNames.get(i));
    }
    return attrs;
  }

  private AttributeDefImpl findEntityAttribute(EntityDefImpl owner, String attrName)
  {
    String entityName = JboNameUtil.getContainerPartOfName(attrName);
    EntityDefImpl entityDef = owner;
    // The owner is used when the name has no entity part or names the owner itself. With owner
    // model.Dept, "Deptno" and "model.Dept.Deptno" both give Dept's Deptno, while
    // "model.Emp.Deptno" loads model.Emp.
    if (entityName != null && (owner == null || !entityName.equals(owner.getFullName())))
    {
      entityDef = EntityDefImpl.findDefObject(entityName);
    }
    if (entityDef == null)
    {
      throw new NoDefException(131, attrName);
    }
    AttributeDefImpl attr = entityDef.getAttributeDefImpl(JboNameUtil.getLastPartOfName(attrName));
    if (attr == null)
    {
      throw new NoDefException(131, attrName, entityDef.getFullName());
    }
    return attr;
  }

  /**
   * Java monitors are reentrant, so the mResolving check is what stops a call made by
   * resolveReferences on the same thread from starting it again.
   */
  private synchronized void ensureResolved()
  {
    if (!isObjectResolved() && !mResolving)
    {
      resolveReferences();
    }
  }

  /**
   * Builds the two ends from what was read: finds the owning entity definitions and the
   * attributes of each end, and hands each end the accessor attribute of its owner that
   * navigates from it.
   */
  protected synchronized void resolveReferences()
  {
    if (isObjectResolved() || mResolving)
    {
      return;
    }
    // Cleared in finally: if finding an owner or attribute throws, the association stays
    // unresolved and the next use tries again.
    mResolving = true;
    try
    {
      AssociationEnd src = buildEnd(mDesc.mSrc);
      AssociationEnd dst = buildEnd(mDesc.mDst);
      setSourceEnd(src);
      setDestinationEnd(dst);
      attachAccessor(src);
      attachAccessor(dst);
      // The owner of a containing end removes its contained rows along with it when the other
      // end asks for cascaded deletes.
      markCascadeDelete(dst, src);
      // The other direction as well, since either end may be the contained one.
      markCascadeDelete(src, dst);
      // Marked resolved only after every step has succeeded.
      setObjectResolved(true);
    }
    finally
    {
      mResolving = false;
    }
  }

  private AssociationEnd buildEnd(TempAssocEndDesc desc)
  {
    // Without an owner, every attribute name of the end must carry its entity part.
    EntityDefImpl owner = (desc.mOwner != null) ? EntityDefImpl.findDefObject(desc.mOwner) : null;
    ArrayList names = desc.mAttributes;
    AttributeDefImpl[] attrs = new AttributeDefImpl[names != null ? names.size() : 0];
    for (int i = 0; i < attrs.length; i++)
    {
      attrs[i] = findEntityAttribute(owner, (String)names.get(i));
    }
    return new AssociationEnd(desc.mAssocEndName, this, owner, desc.mHasContainer, desc.mCascadeDelete,
                              desc.mDeleteContainee, desc.mCascadeUpdate, desc.mLockTopContainer,
                              desc.mCardinality, desc.mIsPartitionUsingWhereClause, desc.mSuppressEvent,
                              desc.mUpdateHistoryColumn, attrs, desc.mDBObjectName, null, desc.mColumns);
  }

  /**
   * Gives the end the accessor attribute of its owner whose own end it is.
   */
  private void attachAccessor(AssociationEnd end)
  {
    DefObject owner = end.getOwner();
    // Only entity owners have accessors, and an end that already has one keeps it.
    if (!(owner instanceof EntityDefImpl) || end.getAccessor() != null)
    {
      return;
    }
    AssociationDefImpl[] ads = ((EntityDefImpl)owner).getAssociationDefImpls();
    for (int i = 0; ads != null && i < ads.length; i++)
    {
      // Matches on the same association and on the accessor's end name being this end's name.
      if (ads[i].getAssociation() == this && end.getName().equals(ads[i].getEndName()))
      {
        end.setAccessor(ads[i]);
        return;
      }
    }
  }

  private static void markCascadeDelete(AssociationEnd containee, AssociationEnd container)
  {
    // This only ever sets the container's flag to true; nothing here clears it.
    if (containee.hasContainer() && (containee.isCascadeDelete() || containee.isDeleteContainee())
        && container.getOwner() instanceof EntityDefImpl)
    {
      ((EntityDefImpl)container.getOwner()).mCascadeDelete = true;
    }
  }
}
