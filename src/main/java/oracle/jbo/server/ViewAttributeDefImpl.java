package oracle.jbo.server;

import java.sql.Types;
import java.util.ArrayList;

import oracle.jbo.AttrSetValException;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.PersistenceException;
import oracle.jbo.Row;
import oracle.jbo.RowIterator;
import oracle.jbo.common.NamedObjectImpl;
import oracle.jbo.domain.NullValue;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefWriter;
import oracle.jbo.server.security.XSPermissionHelper;

/**
 * An attribute of a view definition. It is one of:
 * <ul>
 * <li>mapped to an attribute of an entity usage (EntityReference) of the view: kind 0 for a
 * queried entity attribute, 5 for a transient one; its values live in the entity row;</li>
 * <li>an SQL expression of the view's query (kind 1), or a column of a full SQL query;</li>
 * <li>transient (kind 3), optionally computed from a TransientExpression;</li>
 * <li>an accessor (kind 2 for one row, 6 for a row set) of a view link or association, whose
 * definition (AssociationDefImpl) it refers to;</li>
 * <li>the result holder of a view accessor (kind 7).</li>
 * </ul>
 * <code>mAttrDesc</code> is the attribute definition it refers to (entity attribute or accessor).
 * <p>
 * XML form (a child of &lt;ViewObject&gt;):
 * <pre>
 *   &lt;ViewAttribute Name="Deptno" EntityUsage="Dept" EntityAttrName="Deptno"/&gt;
 *   &lt;ViewAttribute Name="Dname" Expression="D.DNAME" SQLType="VARCHAR" Type="java.lang.String"
 *                  AliasName="DNAME"/&gt;
 *   &lt;ViewAttribute Name="Note" IsPersistent="false" Type="java.lang.String"&gt;
 *     &lt;TransientExpression&gt;Dname + '!'&lt;/TransientExpression&gt;
 *   &lt;/ViewAttribute&gt;
 * </pre>
 * An entity attribute takes its settings (column, type, key, updateability ...) from the entity
 * attribute; the element may override IsUpdateable, PrimaryKey, IsSelected, IsQueriable,
 * DefaultValue, AliasName and the properties. Other attributes read the settings of
 * AttributeDefImpl (Type, SQLType, IsUpdateable, PrimaryKey, DiscrColumn, IsNotNull,
 * DefaultValue, Precision, Scale, IsSelected and IsQueriable true when absent, &lt;Properties&gt;,
 * &lt;Dependencies&gt;, RecalcCondition) plus AliasName, Passivate and SecurityHints.
 */
public class ViewAttributeDefImpl extends AttributeDefImpl
{
    /** the attribute definition this view attribute refers to (entity attribute or accessor) */
    AttributeDefImpl mAttrDesc;
    /** true when a transient value of this attribute is saved with the view object's state */
    boolean mPassivate;

    private EntityReference mEntityRef;
    private String mAliasName;
    private ViewLinkDefImpl mViewLinkDef;
    /**
     * Set explicitly or taken from the association; isReverseAccessor also asks the association.
     */
    private boolean mReverseAccessor;
    private boolean mJoinFK;
    private ArrayList mEntityAssocRefs;
    private boolean mSecurityHints;

    public ViewAttributeDefImpl()
    {
        super();
    }

    /**
     * @param name the attribute name
     * @param aliasName the column alias of the attribute in the query (the name when null)
     * @param attrDesc the entity attribute or the accessor definition referred to, or null
     * @param index the attribute index
     * @param kind the attribute kind
     * @param javaType the Java type; that of attrDesc when null
     * @param reverseAccessor for an accessor: whether it navigates the link from its destination
     * @param expression the SQL expression (kind 1), or null
     * @param entityRef the entity usage of an entity attribute, or null
     * @param viewLinkDef the view link of an accessor, or null
     * @param defaultValue the default value, or null
     * @param parent the view definition (or view object, or personalization) that holds it
     */
    public ViewAttributeDefImpl(String name, String aliasName, AttributeDefImpl attrDesc, int index, byte kind,
                                Class javaType, boolean reverseAccessor, String expression,
                                EntityReference entityRef, ViewLinkDefImpl viewLinkDef, Object defaultValue,
                                NamedObjectImpl parent)
    {
        super();
        setOwner(parent);
        mAttrDesc = attrDesc;
        mEntityRef = entityRef;
        mViewLinkDef = viewLinkDef;
        mReverseAccessor = reverseAccessor;
        if (attrDesc instanceof AssociationDefImpl)
        {
            // an accessor: the row or row set of the link's other end
            mJavaType = attrDesc.getJavaType();
            mElemType = attrDesc.getElemType();
            mUpdateable = attrDesc.getUpdateableFlag();
            // Types.NULL because an accessor has no SQL column type.
            mType = Types.NULL;
            // An accessor is not a column of the query, so it is never selected.
            setSelected(false);
            // A true argument wins; otherwise the association's own setting is taken.
            if (!reverseAccessor)
            {
                mReverseAccessor = ((AssociationDefImpl)attrDesc).isReverseAccessor();
            }
        }
        else if (attrDesc != null)
        {
            copyAttribute(attrDesc);
            // Load, discriminator and domain settings follow the entity attribute as well.
            mAttrLoad = attrDesc.getAttrLoad();
            mDiscrColumn = attrDesc.isDiscrColumn();
            mDomainName = attrDesc.getDomainName();
            // Whether the view selects and queries the attribute is the view's own choice.
            setSelected(true);
            setQueriable(true);
        }
        // Interned, so equal attribute names share one String.
        setName(name.intern());
        // With no alias the query uses the name, e.g. Dname.
        mAliasName = (aliasName != null) ? aliasName : name;
        mIndex = index;
        mKind = kind;
        // Set after the copy above, so a given type overrides that of attrDesc.
        if (javaType != null)
        {
            mJavaType = javaType;
        }
        if (expression != null)
        {
            // The expression takes the place of the column name, so getColumnName returns it for
            // the query.
            mColumnName = expression;
        }
        if (defaultValue != null)
        {
            // Converted with the Java type set above, so this must come after the type settings.
            mDefaultValue = convertToJava(defaultValue);
        }
        if (entityRef != null)
        {
            // Registered with the entity usage last, once name, index and kind are set.
            entityRef.addViewAttributeDefImpl(this);
        }
    }

    /**
     * Sets the parent and the owning row definition from the holder of the attribute.
     */
    private void setOwner(NamedObjectImpl parent)
    {
        // With no holder, neither the parent nor the definition is set.
        if (parent == null)
        {
            return;
        }
        if (parent instanceof RowDef)
        {
            setDef((RowDef)parent);
        }
        else if (parent instanceof ViewObjectImpl)
        {
            setDef(((ViewObjectImpl)parent).getViewDef());
        }
        else if (parent instanceof PDefViewObject && ((PDefViewObject)parent).getStaticDef() instanceof RowDef)
        {
            setDef((RowDef)((PDefViewObject)parent).getStaticDef());
        }
        setParent(parent);
    }

    //
    // XML
    //

    /**
     * Reads a &lt;ViewAttribute&gt; of a view personalization and adds it to the personalization.
     * An entity attribute names the entity usage of the personalized view definition.
     */
    static ViewAttributeDefImpl loadFromXML(DefElement xmlElement, PDefViewObject pDef)
    {
        String entityUsage = xmlElement.readString("EntityUsage");
        ViewAttributeDefImpl attrDef;
        if (entityUsage != null)
        {
            // The personalization creates the entity attribute; the element only adds the
            // overridable settings.
            attrDef = pDef.addEntityAttribute(xmlElement.readString("Name"), entityUsage,
                                              entityAttrName(xmlElement), true);
            attrDef.loadEntityAttrCustomizations(xmlElement);
        }
        else
        {
            attrDef = new ViewAttributeDefImpl();
            // Index -1 here; addAttributeDef then adds the attribute to the personalization.
            attrDef.loadUserDefinedAttr(xmlElement, pDef, -1);
            attrDef.loadViewAttrSettings(xmlElement);
            pDef.addAttributeDef(attrDef);
        }
        return attrDef;
    }

    /**
     * Reads a &lt;ViewAttribute&gt; of a view definition as the attribute of index
     * <code>index</code>.
     */
    static ViewAttributeDefImpl loadFromXML(DefElement xmlElement, ViewDefImpl viewDef, int index)
    {
        String name = xmlElement.readString("Name");
        // Name is required; error 26011 names the view definition.
        if (name == null)
        {
            throw new PersistenceException("26011", new String[] { viewDef.getName() });
        }
        String entityUsage = xmlElement.readString("EntityUsage");
        ViewAttributeDefImpl attrDef;
        if (entityUsage != null)
        {
            EntityReference eRef = viewDef.getEntityReference(entityUsage);
            // An unknown usage or entity attribute fails with 26008, naming what was missing, e.g.
            // EmpView.Dept or Dept.Loc.
            if (eRef == null)
            {
                throw new PersistenceException("26008", new String[] { viewDef.getName() + "." + entityUsage });
            }
            String eoAttrName = entityAttrName(xmlElement);
            AttributeDefImpl eoAttr = eRef.getEntityDef().getAttributeDefImpl(eoAttrName);
            if (eoAttr == null)
            {
                throw new PersistenceException("26008", new String[] { eRef.getEntityDef().getName() + "." + eoAttrName });
            }
            attrDef = viewDef.createEntityViewAttribute(name, xmlElement.readString("AliasName"), eRef, eoAttr, index);
            attrDef.loadEntityAttrCustomizations(xmlElement);
        }
        else
        {
            attrDef = new ViewAttributeDefImpl();
            attrDef.loadUserDefinedAttr(xmlElement, viewDef, index);
            attrDef.loadViewAttrSettings(xmlElement);
        }
        return attrDef;
    }

    private static String entityAttrName(DefElement xmlElement)
    {
        String eoAttrName = xmlElement.readString("EntityAttrName");
        // EntityAttrName defaults to the view attribute's Name.
        return (eoAttrName != null) ? eoAttrName : xmlElement.readString("Name");
    }

    /**
     * The settings of an entity attribute's element that override those of the entity attribute.
     */
    private void loadEntityAttrCustomizations(DefElement xmlElement)
    {
        String strVal = xmlElement.readString("IsUpdateable");
        if (strVal != null)
        {
            // a view cannot make updateable what its entity does not let change
            byte flag = convertUpdateableStringToFlag(strVal);
            // For example, with an entity flag of 2, the values 0 and 1 are taken and 2 or 3 are
            // ignored. 0 is always taken, and with no mAttrDesc any flag is.
            if (mAttrDesc == null || flag < mAttrDesc.getUpdateableFlag() || flag == 0)
            {
                mUpdateable = flag;
            }
        }
        // Checked for presence first, so an absent setting keeps what the entity attribute gave.
        if (xmlElement.readString("PrimaryKey") != null)
        {
            setPrimaryKey(xmlElement.readBoolean("PrimaryKey"));
        }
        if (xmlElement.readString("IsSelected") != null)
        {
            setSelected(xmlElement.readBoolean("IsSelected"));
        }
        if (xmlElement.readString("IsQueriable") != null)
        {
            setQueriable(xmlElement.readBoolean("IsQueriable"));
        }
        String dflt = xmlElement.readString("DefaultValue");
        if (dflt != null)
        {
            mDefaultValue = convertToJava(dflt);
        }
        String expr = xmlElement.readUserObjectTrim("TransientExpression");
        if (expr != null)
        {
            setTransientExpression(expr);
            // The recalc condition is read only together with a transient expression.
            setRecalcExpression(xmlElement.readUserObjectTrim("RecalcCondition"));
        }
        String lov = xmlElement.readString("LOVName");
        if (lov != null)
        {
            setLOVName(lov);
        }
        // Passivate is read even when absent, unlike the overrides above.
        mPassivate = xmlElement.readBoolean("Passivate");
        loadProperties(xmlElement);
        loadDependencies(xmlElement);
    }

    /**
     * The settings of a view attribute that AttributeDefImpl does not read, and the defaults of
     * the flags that default to true.
     */
    private void loadViewAttrSettings(DefElement xmlElement)
    {
        String alias = xmlElement.readString("AliasName");
        mAliasName = (alias != null) ? alias : getName();
        // IsSelected and IsQueriable default to true only when absent; present values stay as
        // loadUserDefinedAttr read them.
        if (xmlElement.readString("IsSelected") == null)
        {
            setSelected(true);
        }
        if (xmlElement.readString("IsQueriable") == null)
        {
            setQueriable(true);
        }
        // With no Type given, values are held as strings.
        if (mJavaType == null)
        {
            mJavaType = String.class;
        }
        String lov = xmlElement.readString("LOVName");
        if (lov != null)
        {
            setLOVName(lov);
        }
        mPassivate = xmlElement.readBoolean("Passivate");
        mSecurityHints = xmlElement.readBoolean("SecurityHints");
    }

    public String getDefXMLElementTag()
    {
        return "ViewAttribute";
    }

    public void writeContents(DefWriter jos)
    {
        // An entity attribute is written as its mapping and alias; on reading, the rest comes from
        // the entity attribute.
        if (mEntityRef != null && mAttrDesc != null)
        {
            jos.writeString("Name", getName());
            jos.writeString("EntityUsage", mEntityRef.getName());
            jos.writeString("EntityAttrName", mAttrDesc.getName());
            // The alias is written only when it differs from the name, since reading defaults it
            // to the name.
            if (mAliasName != null && !mAliasName.equals(getName()))
            {
                jos.writeString("AliasName", mAliasName);
            }
            return;
        }
        jos.writeString("Name", getName());
        super.writeContents(jos);
        if (mAliasName != null && !mAliasName.equals(getName()))
        {
            jos.writeString("AliasName", mAliasName);
        }
    }

    //
    // Copies
    //

    /**
     * Also copies what this class adds (mapping, alias, accessor, join and passivation settings).
     */
    void cloneAttribute(AttributeDefImpl attrDef)
    {
        // The base copy comes first; the fields below overwrite or add to it.
        super.cloneAttribute(attrDef);
        mAttrLoad = attrDef.getAttrLoad();
        mDiscrColumn = attrDef.isDiscrColumn();
        mDomainName = attrDef.getDomainName();
        setLOVName(attrDef.getLOVName());
        if (attrDef instanceof ViewAttributeDefImpl)
        {
            ViewAttributeDefImpl vAttr = (ViewAttributeDefImpl)attrDef;
            mAttrDesc = vAttr.mAttrDesc;
            mEntityRef = vAttr.mEntityRef;
            mAliasName = vAttr.mAliasName;
            mViewLinkDef = vAttr.mViewLinkDef;
            mReverseAccessor = vAttr.mReverseAccessor;
            mJoinFK = vAttr.mJoinFK;
            // The list is shared with the source attribute, not copied.
            mEntityAssocRefs = vAttr.mEntityAssocRefs;
            mPassivate = vAttr.mPassivate;
            mSecurityHints = vAttr.mSecurityHints;
        }
        else
        {
            // Any other attribute has no alias, so its name serves as one.
            mAliasName = attrDef.getName();
        }
    }

    //
    // Mapping
    //

    /**
     * The view definition of this attribute.
     */
    public ViewDefImpl getViewDef()
    {
        // null when the owning definition is unset or not a ViewDefImpl.
        return (getDef() instanceof ViewDefImpl) ? (ViewDefImpl)getDef() : null;
    }

    /**
     * The attribute definition referred to: the entity attribute, or the accessor definition.
     */
    public AttributeDefImpl getAttributeDefImpl()
    {
        return mAttrDesc;
    }

    /**
     * The entity attribute this attribute is mapped to, or null.
     */
    public AttributeDefImpl getEntityAttributeDef()
    {
        // An accessor is excluded even when an entity usage is set.
        return (mEntityRef != null && !(mAttrDesc instanceof AssociationDefImpl)) ? mAttrDesc : null;
    }

    /**
     * The entity attribute whose value this attribute shows (same as getEntityAttributeDef).
     */
    public AttributeDefImpl getReferenceAttribute()
    {
        return getEntityAttributeDef();
    }

    /**
     * The entity usage of the entity attribute this attribute is mapped to, or null.
     */
    public EntityReference getEntityReference()
    {
        return mEntityRef;
    }

    void setEntityReference(EntityReference eRef)
    {
        mEntityRef = eRef;
    }

    /**
     * True for an attribute of a reference entity usage (one that only shows the row another
     * usage's foreign key points at).
     */
    public boolean isFromReference()
    {
        return mEntityRef != null && mEntityRef.isReference();
    }

    /**
     * The entity row of this attribute's entity usage in the given view row, or null.
     */
    public EntityImpl getEntityInstance(Row row)
    {
        // null for a row that is not a view row, or for an attribute with no entity usage.
        if (mEntityRef == null || !(row instanceof ViewRowImpl))
        {
            return null;
        }
        return (EntityImpl)((ViewRowImpl)row).getEntity(mEntityRef);
    }

    public String getAliasName()
    {
        // A null alias, including one set through setAliasName, falls back to the name.
        return (mAliasName != null) ? mAliasName : getName();
    }

    public void setAliasName(String aliasName)
    {
        mAliasName = aliasName;
    }

    /**
     * The column (or expression) of this attribute in the view's query: Usage.COLUMN for an entity
     * attribute (REF(Usage) for an object table reference), else the expression or column.
     */
    public String getColumnNameForQuery()
    {
        if (mEntityRef != null && mAttrDesc != null && !(mAttrDesc instanceof AssociationDefImpl))
        {
            // An object table reference selects the whole row, e.g. REF(Dept).
            if (mAttrDesc.isObjectTableRef())
            {
                return "REF(" + mEntityRef.getName() + ")";
            }
            // A kind 1 entity attribute's column is an expression, used without the usage prefix.
            if (mAttrDesc.getAttributeKind() == 1)
            {
                return mAttrDesc.getColumnName();
            }
            // For example, usage Dept with column DNAME gives Dept.DNAME.
            return mEntityRef.getName() + "." + mAttrDesc.getColumnName();
        }
        return getColumnName();
    }

    /**
     * True when this attribute holds a foreign key that joins its entity usage to another usage of
     * the view.
     */
    public boolean isJoinFK()
    {
        return mJoinFK;
    }

    /**
     * The association references that join this attribute's entity usage through it, or null.
     */
    public ArrayList getEntityAssociationReferences()
    {
        return mEntityAssocRefs;
    }

    /**
     * Records that this attribute is a foreign key of the given association reference.
     */
    void addEntityAssociationReference(EntityAssociationReference aRef)
    {
        if (mEntityAssocRefs == null)
        {
            mEntityAssocRefs = new ArrayList(1);
        }
        // Each reference is kept once; mJoinFK is set even when the reference repeats.
        if (!mEntityAssocRefs.contains(aRef))
        {
            mEntityAssocRefs.add(aRef);
        }
        mJoinFK = true;
    }

    //
    // Accessors
    //

    /**
     * True for an accessor that navigates its link from the destination to the source.
     */
    public boolean isReverseAccessor()
    {
        // True when either the association or this attribute says reverse.
        if (mAttrDesc instanceof AssociationDefImpl && ((AssociationDefImpl)mAttrDesc).isReverseAccessor())
        {
            return true;
        }
        return mReverseAccessor;
    }

    /**
     * The view link of an accessor attribute, or null.
     */
    public ViewLinkDefImpl findViewLinkDefImpl()
    {
        if (mViewLinkDef != null)
        {
            return mViewLinkDef;
        }
        if (mAttrDesc instanceof AssociationDefImpl.EntityViewLinkDefImpl)
        {
            // The loaded accessor binds the entity attributes of the link; a view row binds the
            // link's view attributes, so it becomes an accessor over the link, as one made at run time.
            AssociationDefImpl.EntityViewLinkDefImpl vlAccessor = (AssociationDefImpl.EntityViewLinkDefImpl)mAttrDesc;
            // The view link named by mVOName must exist, since vlDef is used at once.
            ViewLinkDefImpl vlDef = ViewLinkDefImpl.findDefObject(vlAccessor.mVOName);
            // Reverse when the accessor's other end is the link's destination end.
            boolean reverse = vlDef.getDestinationEnd().getName().equals(vlAccessor.getOtherEndName());
            AssociationDefImpl assoc = new AssociationDefImpl(getName(), null, vlAccessor.getJavaType());
            assoc.setAssociation(vlDef);
            assoc.setEndName(reverse ? vlDef.getDestinationName() : vlDef.getSourceName());
            assoc.setOtherEndName(reverse ? vlDef.getSourceName() : vlDef.getDestinationName());
            assoc.setReverseAccessor(reverse);
            mAttrDesc = assoc;
            mReverseAccessor = reverse;
            // Kept in mViewLinkDef, so later calls return at the first check and do not convert
            // again.
            return mViewLinkDef = vlDef;
        }
        if (mAttrDesc instanceof AssociationDefImpl
            && ((AssociationDefImpl)mAttrDesc).mAssociation instanceof ViewLinkDefImpl)
        {
            return (ViewLinkDefImpl)((AssociationDefImpl)mAttrDesc).mAssociation;
        }
        return null;
    }

    /**
     * The view definition at the other end of an accessor's view link, or null.
     */
    public ViewDefImpl getOtherViewDef()
    {
        ViewLinkDefImpl vlDef = findViewLinkDefImpl();
        if (vlDef == null)
        {
            return null;
        }
        // A reverse accessor reaches the source's view definition, otherwise the destination's.
        return (ViewDefImpl)(isReverseAccessor() ? vlDef.getSourceOwner() : vlDef.getDestinationOwner());
    }

    /**
     * The name of the view object made for this accessor over the view definition vdef.
     */
    public String getViewLinkAccessorVOName(ViewDefImpl vdef)
    {
        if (mAttrDesc instanceof AssociationDefImpl)
        {
            return ((AssociationDefImpl)mAttrDesc).getAssociationVOName(vdef, findViewLinkDefImpl());
        }
        // Without an association the name is name_viewdef, e.g. Emps_EmpView; a null vdef gives
        // Emps_.
        return getName() + "_" + (vdef != null ? vdef.getName() : "");
    }

    /**
     * The join condition of an accessor's view link: each source column equal to the matching
     * destination column, ANDed ("Dept.DEPTNO = Emp.DEPTNO").
     */
    public String buildJoinClause()
    {
        ViewLinkDefImpl vlDef = findViewLinkDefImpl();
        if (vlDef == null)
        {
            // null, not an empty string, when there is no view link.
            return null;
        }
        AttributeDefImpl[] srcAttrs = vlDef.getAttributeDefImpls();
        AttributeDefImpl[] dstAttrs = vlDef.getOtherAttributeDefImpls(false);
        if (isReverseAccessor())
        {
            // A reverse accessor joins from the destination side, so the two lists swap.
            AttributeDefImpl[] tmp = srcAttrs;
            srcAttrs = dstAttrs;
            dstAttrs = tmp;
        }
        StringBuffer join = new StringBuffer(40);
        // Pairs stop at the shorter list; two pairs give "A = B AND C = D", and a null list gives
        // "".
        for (int i = 0; srcAttrs != null && dstAttrs != null && i < srcAttrs.length && i < dstAttrs.length; i++)
        {
            if (i > 0)
            {
                join.append(" AND ");
            }
            join.append(srcAttrs[i].getColumnNameForQuery()).append(" = ").append(dstAttrs[i].getColumnNameForQuery());
        }
        return join.toString();
    }

    /**
     * The value of this attribute in a row: for an accessor, the row set (kind 6) or first row
     * (kind 2) of the other end of its link for the given view row; else the stored value.
     */
    Object get(Row instance)
    {
        if ((mKind == 2 || mKind == 6) && mAttrDesc instanceof AssociationDefImpl)
        {
            ViewLinkDefImpl vlDef = findViewLinkDefImpl();
            AssociationDefImpl assoc = (AssociationDefImpl)mAttrDesc;
            if (!(instance instanceof ViewRowImpl))
            {
                // Outside a view row the association answers on its own.
                return assoc.get(instance);
            }
            ViewObjectImpl vo = (ViewObjectImpl)((ViewRowImpl)instance).getViewObject();
            ViewDefImpl otherDef = getOtherViewDef();
            return assoc.get(instance, vo, otherDef, vlDef, null, null, isReverseAccessor(), mKind);
        }
        return super.get(instance);
    }

    /**
     * Keeps the row given to a single-row accessor: the accessor's view link attributes of the
     * view row take the values of the matching attributes of that row.
     */
    void setAccessorRow(Row viewRow, Row accessorRow)
    {
        ViewLinkDefImpl vlDef = findViewLinkDefImpl();
        if (vlDef == null || !(viewRow instanceof ViewRowImpl))
        {
            return;
        }
        AttributeDefImpl[] myAttrs = vlDef.getAttributeDefImpls();
        AttributeDefImpl[] otherAttrs = vlDef.getOtherAttributeDefImpls(false);
        if (isReverseAccessor())
        {
            // Swapped for a reverse accessor, as in buildJoinClause.
            AttributeDefImpl[] tmp = myAttrs;
            myAttrs = otherAttrs;
            otherAttrs = tmp;
        }
        ViewRowImpl row = (ViewRowImpl)viewRow;
        for (int i = 0; myAttrs != null && otherAttrs != null && i < myAttrs.length && i < otherAttrs.length; i++)
        {
            // A null accessorRow sets the link attributes to null.
            Object val = (accessorRow != null) ? accessorRow.getAttribute(otherAttrs[i].getName()) : null;
            row.setAttribute(myAttrs[i].getName(), val);
        }
    }

    //
    // Values
    //

    /**
     * Checks a value set into the view row (attributes not kept in an entity): a value must be of
     * the attribute's Java type (or convertible to it).
     */
    void validateAttrValue(ViewRowImpl row, int index, Object val)
    {
        // null, an unset type, a matching type and NullValue all pass without conversion.
        if (val == null || mJavaType == null || mJavaType.isInstance(val) || val instanceof NullValue)
        {
            return;
        }
        if (mKind == 2 || mKind == 6 || mKind == 7)
        {
            // Accessor and view accessor slots may hold rows, row sets or retained accessors.
            if (val instanceof Row || val instanceof RowIterator || val instanceof RetainAccessorDomain)
            {
                return;
            }
        }
        try
        {
            // A trial conversion; the result is discarded and only a failure matters.
            convertToJava(val);
        }
        catch (RuntimeException e)
        {
            // The message names the view object when the row has one, else null.
            String voName = (row != null && row.getViewObject() != null) ? row.getViewObject().getName() : null;
            AttrSetValException ex = new AttrSetValException(131, CSMessageBundle.class, "27013", voName,
                                                             getName(), val);
            ex.addToDetails(e);
            throw ex;
        }
    }

    /**
     * True when a transient value of this attribute is saved with the state of vo.
     */
    boolean isPassivatableTransientAttribute(ViewObjectImpl vo)
    {
        // Passivate on the attribute wins over the view's setting.
        if (mPassivate)
        {
            return true;
        }
        // The view object's definition is used first, else this attribute's own.
        ViewDefImpl vDef = (vo != null) ? vo.getViewDef() : getViewDef();
        // Otherwise only kinds 3 and 4 are saved, and only when the view passivates transients.
        return vDef != null && vDef.isPassivateTransients() && (mKind == 3 || mKind == 4);
    }

    /**
     * True for an attribute that holds the data security privileges of its row.
     */
    boolean isSecurityHints()
    {
        return mSecurityHints;
    }

    /**
     * The privileges of the row on this attribute's permission, judged from the access control
     * ids of the row (the value of the view's data security attribute): privilege name to
     * Boolean, or null when there is nothing to judge from.
     */
    Object evaluateSecurityHints(Row row)
    {
        ViewDefImpl vDef = getViewDef();
        if (row == null || vDef == null || getPermissionDef() == null)
        {
            return null;
        }
        ViewAttributeDefImpl aclAttr = vDef.getDataSecurityAttribute();
        if (aclAttr == null)
        {
            return null;
        }
        // The access control ids are read by index from the view's data security attribute.
        Object aclids = row.getAttribute(aclAttr.getIndex());
        if (aclids == null)
        {
            return null;
        }
        return XSPermissionHelper.getDataSecurity(aclids, getPermissionDef());
    }
}
