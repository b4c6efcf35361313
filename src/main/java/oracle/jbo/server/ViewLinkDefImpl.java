/*
 * Describes a link between two view definitions as a metadata object. It is loaded from an XML
 * element holding a name, an optional entity association name with a reversal flag, forward and
 * reverse where clauses, and exactly two end elements. It is resolved lazily on lookup or when a
 * component is bound. Resolution finds both owning view definitions, then either maps the entity
 * association onto entity references in those views or looks up the view attributes named on each
 * end, and rebuilds both ends through buildLinkEnds. getAssociationClause later supplies the join
 * clause for each direction, generating it from the ends when no explicit clause exists. The
 * reversal flag swaps which association end pairs with which view link end throughout.
 */
package oracle.jbo.server;

import java.util.ArrayList;

import oracle.jbo.PersistenceException;
import oracle.jbo.common.JboNameUtil;
import oracle.jbo.mom.xml.DefElement;

/**
 * General purpose ViewLinkDef class.
 */
public class ViewLinkDefImpl extends AssociationDefBase
{
    /** entity association info */
    protected EntityAssociationReference mAssocRef;
    /** where clause to override the defaultly generated one */
    protected String mAssocClause;
    /**
     * Clause used when the link is traversed with isReversed true in getAssociationClause; loaded
     * from the "WhereReverse" XML value.
     */
    protected String mReverseAssocClause;

    /**
     * True when buildLinkEnds received no forward clause, whether null or empty; it is assigned
     * nowhere else.
     */
    private boolean mEquiJoin;
    /**
     * Copied from mBaseAssocReversed in resolveReferences before buildLinkEnds runs, because
     * setEntityAssociationReference reads it to decide the end mapping.
     */
    private boolean mIsEntityAssociationReversed;
    /**
     * Name of the entity association to build on, from XML or setBaseAssociationName; null makes
     * resolveReferences map the ends by attribute names instead.
     */
    private String mBaseAssocName;
    private boolean mBaseAssocReversed;

    private void initFields()
    {
        mIsEntityAssociationReversed = false;
    }

    public ViewLinkDefImpl()
    {
        // Scope 1 with no name; the name is then left for the caller to set.
        this(1, (String)null);
    }

    public ViewLinkDefImpl(int defScope, String name)
    {
        super(defScope);
        initFields();
        // A null name is skipped so loadFromXML can create the def first and set the name from the
        // XML later.
        if (name != null)
        {
            setName(name);
        }
    }

    public ViewLinkDefImpl(String name)
    {
        this(1, name);
    }

    /**
     * @return the names of all the <code>ViewLinkDefImpl</code> objects.
     */
    public static String[] getAllDefNames()
    {
        return MetaObjectManager.getAllMetaNames(ViewLinkDefImpl.class);
    }

    /**
     * @return the <code>ViewLinkDefImpl</code> object with the specified name.
     */
    public static ViewLinkDefImpl findDefObjectNoSub(String viewLinkDefName)
    {
        // A found def is resolved before it is returned, so callers get its ends built; a null
        // result passes through unchanged.
        ViewLinkDefImpl vl = (ViewLinkDefImpl)
            MetaObjectManager.findMetaObject(viewLinkDefName, 12, ViewLinkDefImpl.class, false);
        if (vl != null && !vl.isObjectResolved())
        {
            vl.resolveReferences();
        }

        return vl;
    }

    public static ViewLinkDefImpl findDefObject(String viewLinkDefName)
    {
        // Same as findDefObjectNoSub except for the final flag passed to findMetaObject.
        ViewLinkDefImpl vl = (ViewLinkDefImpl)
            MetaObjectManager.findMetaObject(viewLinkDefName, 12, ViewLinkDefImpl.class, true);
        if (vl != null && !vl.isObjectResolved())
        {
            vl.resolveReferences();
        }

        return vl;
    }

    public Class getComponentClass()
    {
        return ViewLinkImpl.class;
    }

    /**
     * Set up the link definition
     */
    public void buildLinkEnds(ViewDefImpl source,
                              String srcName,
                              int srcCardinality,
                              boolean isSrcPartitionUsingWhereClause,
                              AttributeDefImpl[] srcAttrs,
                              ViewDefImpl destination,
                              String destName,
                              int destCardinality,
                              boolean isDestPartitionUsingWhereClause,
                              AttributeDefImpl[] destAttrs,
                              Object entityAssocObj,
                              String assocClause,
                              String reverseAssocClause
                              )
    {
        // A null argument stays null and skips the association step below; a non-null object of
        // another type throws ClassCastException.
        EntityAssociationReference entityAssoc =
            (EntityAssociationReference)entityAssocObj;
        // The view criteria names are read from the current ends before those ends are replaced,
        // so each name carries over onto the new end objects.
        String srcVCName = getSourceEnd().getViewCriteriaName();
        String dstVCName = getDestinationEnd().getViewCriteriaName();

        AssociationEnd end = new ViewLinkEnd(srcName, this, source,
                                             srcCardinality,
                                             isSrcPartitionUsingWhereClause,
                                             srcAttrs, srcVCName);
        setSourceEnd(end);
        end = new ViewLinkEnd(destName, this, destination, destCardinality,
                              isDestPartitionUsingWhereClause, destAttrs, dstVCName);
        setDestinationEnd(end);

        // setEntityAssociationReference overwrites the attribute arrays just given to both ends,
        // which resolveReferences passes as null on the association path.
        if (entityAssoc != null)
        {
            setEntityAssociationReference(entityAssoc);
        }

        mAssocClause = assocClause;
        mReverseAssocClause = reverseAssocClause;

        // For example, assocClause "" or null gives true, while any non-empty clause gives false
        // even if it is an equality join.
        mEquiJoin =
            (assocClause == null ||
             assocClause.length() == 0);
    }

    class ViewLinkEnd extends AssociationEnd
    {
        ViewLinkEnd(String name,
                    DefObject parent,
                    DefObject owner,
                    int cardinality,
                    boolean isPartitionUsingWhereClause,
                    AttributeDefImpl[] attributes, String vcName)
        {
            // All boolean end options other than partitioning are passed as false, and the
            // trailing references as null; only name, owners, cardinality and attributes vary.
            super(name, parent, owner, false, false, false,
                  false, false, cardinality, isPartitionUsingWhereClause, false, false, false, attributes, null, null, null);
            setViewCriteriaName(vcName); // On ViewLink the VC is defined per end not per ViewLink.
        }
        
        public String getDBObjectName()
        {
            // The intersect data is resolved lazily on first access rather than at construction.
            if (!mIntersectInit)
            {
                resolveIntersectColumns();
            }
            return mDBObjectName;
        }
        /**
         * Synchronized together with the mIntersectInit recheck, so concurrent first callers
         * resolve once. The flag is set even when nothing is resolved, which makes later calls
         * return immediately.
         */
        protected synchronized void resolveIntersectColumns()
        {
            if (mIntersectInit)
            {
                return;
            }
            ViewLinkDefImpl parent = (ViewLinkDefImpl)getParent();
            // mDBObjectName is treated here as an entity def name and replaced by that entity's
            // source and alias; this only happens when the link has an entity association.
            if (mDBObjectName != null && parent.mAssocRef != null)
            {
                EntityDefImpl edi = EntityDefImpl.findDefObject(mDBObjectName);
                mDBObjectName = edi.getSource();
                mAliasName = edi.getAliasName();
                // Identity comparison picks the association end that corresponds to this view link
                // end, swapped when the entity association is reversed.
                AssociationEnd entityAssocEnd =
                    ((this == parent.getSourceEnd()) != parent.isEntityAssociationReversed() ?
                     parent.mAssocRef.getEntityAssociation().getSourceEnd() :
                     parent.mAssocRef.getEntityAssociation().getDestinationEnd());
                // For example, for the destination end (false) with the association reversed
                // (true), false != true is true, so the entity association's source end supplies
                // the columns.
                mColumns = entityAssocEnd.getColumns();
                mColumnAttrs = entityAssocEnd.getIntersectAttrs();
            }
            mIntersectInit = true;
        }

        public ViewDefImpl getUsesViewObject()
        {
            // A view link end reports no used view object.
            return null;
        }

        public String getDefXMLElementTag()
        {
            return "ViewLinkDefEnd";
        }
    }

    public void setBaseAssociationName(String assocName)
    {
        mBaseAssocName = assocName;
    }

    /**
     * Takes the destination view's binding style, or 0 when there is no destination owner;
     * getAssociationClause caches generated clauses only when the style is not 1.
     */
    public int getBindingStyle()
    {
        ViewDefImpl dest = (ViewDefImpl)getDestinationOwner();
        if (dest != null)
        {
            return dest.getBindingStyle();
        }

        return 0;
    }

    public boolean isEntityAssociationReversed()
    {
        return mIsEntityAssociationReversed;
    }

    public EntityAssociationReference getEntityAssociationReference()
    {
        return mAssocRef;
    }

    /**
     * Precondition: assocRef is non-null and both ends already exist, since both are dereferenced.
     * The result depends on mIsEntityAssociationReversed, so that flag must be set before this is
     * called.
     */
    public void setEntityAssociationReference(EntityAssociationReference assocRef)
    {
        mAssocRef = assocRef;

        EntityAssociation assoc = mAssocRef.getEntityAssociation();

        AssociationEnd srcAssocEnd = assoc.getSourceEnd();
        AssociationEnd dstAssocEnd = assoc.getDestinationEnd();

        // Entity attribute defs of the association ends; mapped to view attributes below.
        AttributeDefImpl[] srcAttrs = srcAssocEnd.getAttributeDefImpls();
        AttributeDefImpl[] dstAttrs = dstAssocEnd.getAttributeDefImpls();

        // Not reversed: the view link source pairs with the association source, and the
        // destination with the destination, for accessors, end names and attributes alike.
        if (!mIsEntityAssociationReversed)
        {
            getSourceEnd().setAccessor(srcAssocEnd.getAccessor());
            getDestinationEnd().setAccessor(dstAssocEnd.getAccessor());

            mAssocRef.setEndName(srcAssocEnd.getName());
            mAssocRef.setOtherEndName(dstAssocEnd.getName());

            // Here we pull back the ACTUAL view attributes that were in the reference.
            getSourceEnd().setAttributeDefImpls(mAssocRef.getViewAttributeDefImpls(srcAttrs, mAssocRef.getEntityReference()));
            getDestinationEnd().setAttributeDefImpls(mAssocRef.getViewAttributeDefImpls(dstAttrs, mAssocRef.getOtherEntityReference()));
        }
        else
        {
            // Reversed: every pairing is swapped, so the view link source takes the association
            // destination's accessor, name and attributes.
            getSourceEnd().setAccessor(dstAssocEnd.getAccessor());
            getDestinationEnd().setAccessor(srcAssocEnd.getAccessor());

            mAssocRef.setEndName(dstAssocEnd.getName());
            mAssocRef.setOtherEndName(srcAssocEnd.getName());

            // Here, we again bind to the appropriate entity in the view.
            getSourceEnd().setAttributeDefImpls(mAssocRef.getViewAttributeDefImpls(dstAttrs, mAssocRef.getEntityReference()));
            getDestinationEnd().setAttributeDefImpls(mAssocRef.getViewAttributeDefImpls(srcAttrs, mAssocRef.getOtherEntityReference()));
        }
    }

    public EntityAssociation getEntityAssociation()
    {
        // Null when the link was built from attribute names without an association.
        return (mAssocRef == null) ? null : mAssocRef.getEntityAssociation();
    }

    public ViewAttributeDefImpl[] getDestinationBindVariables()
    {
        // This link is not bound through variables, so there are none to report; the matching
        // setter ignores its argument.
        return null;
    }

    EntityReference getEntityReference()
    {
        // Only the first attribute's entity reference is taken, and every attribute is assumed to
        // be a view attribute; null is returned when there are no attributes.
        ViewAttributeDefImpl[] attrs = (ViewAttributeDefImpl[])getAttributeDefImpls();
        if (attrs != null && attrs.length > 0)
        {
            return attrs[0].getEntityReference();
        }
        return null;
    }

    EntityReference getOtherEntityReference()
    {
        ViewAttributeDefImpl[] attrs = (ViewAttributeDefImpl[])getOtherAttributeDefImpls();
        if (attrs != null && attrs.length > 0)
        {
            return attrs[0].getEntityReference();
        }
        return null;
    }

    AttributeDefImpl[] getOtherAttributeDefImpls(boolean isReversed)
    {
        // When reversed, this side's attributes play the role of the other side's.
        return !isReversed ? getOtherAttributeDefImpls() : getAttributeDefImpls();
    }

    public boolean isPartitionUsingWhereClause(boolean isReversed)
    {
        // Destination end going forward, source end in reverse, which is the same end
        // getAssociationClause builds the clause on.
        AssociationEnd end = !isReversed ? getDestinationEnd() : getSourceEnd();
        return end.isPartitionUsingWhereClause();
    }

    StmtWithBindVars getAssociationClause(ViewObjectImpl vo, int noUserParams, boolean isReversed)
    {
        // An explicit clause for the chosen direction wins; null or empty falls through to
        // generating one.
        String assocClause = !isReversed ? mAssocClause : mReverseAssocClause;

        if (assocClause == null || assocClause.length() == 0)
        {
            AssociationEnd end, theOtherEnd;
            if (!isReversed)
            {
                end = getDestinationEnd();
                theOtherEnd = getSourceEnd();
            }
            else
            {
                end = getSourceEnd();
                theOtherEnd = getDestinationEnd();
            }
            // Any clause stored on the end is cleared first so getAssociationWhere builds a fresh
            // one against the opposite end.
            end.setAssociationWhere(null);
            StmtWithBindVars boundStmt = end.getAssociationWhere(vo, theOtherEnd,noUserParams);
            // For example, with binding style 0 the generated text is stored in mAssocClause, so
            // the next forward call takes the explicit branch below. With style 1 the clause is
            // regenerated on every call.
            if (getBindingStyle() != 1)
            {
                // cache the generated clause for this direction
                if (!isReversed)
                {
                    mAssocClause = boundStmt.mStmt;
                }
                else
                {
                    mReverseAssocClause = boundStmt.mStmt;
                }
            }
            return boundStmt;
        }
            // Explicit or cached clause text is wrapped in a new statement carrying the caller's
            // user parameter count.
            return (
                new StmtWithBindVars(assocClause, noUserParams));
    }

    public void setAssociationClause(String assocClause)
    {
        // Replaces the forward clause; an empty string makes getAssociationClause generate one
        // again.
        mAssocClause = assocClause;
    }

    public void setReverseAssociationClause(String reverseAssocClause)
    {
        mReverseAssocClause = reverseAssocClause;
    }

    public void setDestinationBindVariables(ViewAttributeDefImpl[] vars)
    {
        // LINK NOT BOUND VIA VARIABLES
    }

    /**
     * Initialize the object from an XML element
     */
    public void loadXMLContents(DefElement xmlElement)
    {
        setName(xmlElement.readString("Name"));
        mBaseAssocName = xmlElement.readString("EntityAssociation");
        mBaseAssocReversed = xmlElement.readBoolean("EntityAssociationReversed");
        mAssocClause = xmlElement.readString("Where");
        mReverseAssocClause = xmlElement.readString("WhereReverse");
        ArrayList assocEnds = xmlElement.getChildrenList("ViewLinkDefEnd");
        // Exactly two ViewLinkDefEnd children are required; any other count, or none, throws error
        // 26012 with the link name.
        if (assocEnds == null || assocEnds.size() != 2)
        {
            throw new PersistenceException("26012", new String[]{getName()});
        }
        DefElement srcElem;
        DefElement dstElem;
        // Only the first element's Source flag is checked; if it is false, the second element
        // becomes the source regardless of its own flag.
        if (((DefElement)assocEnds.get(0)).readBoolean("Source"))
        {
            srcElem = (DefElement)assocEnds.get(0);
            dstElem = (DefElement)assocEnds.get(1);
        }
        else
        {
            srcElem = (DefElement)assocEnds.get(1);
            dstElem = (DefElement)assocEnds.get(0);
        }
        // Ends are read into the current end objects; resolveReferences later rebuilds them as new
        // ends from these values.
        getSourceEnd().loadXMLContents(srcElem);
        getDestinationEnd().loadXMLContents(dstElem);
    }

    public static ViewLinkDefImpl loadFromXML(DefElement xmlElement)
    {
        // Created with scope 0 and no name, since loadXMLContents sets the name from the element.
        ViewLinkDefImpl vInfo = new ViewLinkDefImpl(0, null);
        vInfo.loadXMLContents(xmlElement);
        return vInfo;
    }

    /**
     * Resolve the references to other defObjects.
     */
    protected void resolveReferences()
    {
        // The resolved flag is checked again under the lock, so only one thread builds the ends.
        synchronized (this)
        {
            if (!isObjectResolved())
            {
                AssociationEnd src = getSourceEnd();
                AssociationEnd dst = getDestinationEnd();
                ViewDefImpl srcView = (ViewDefImpl)src.getOwner();
                ViewDefImpl dstView = (ViewDefImpl)dst.getOwner();
                // Owners missing after XML loading are looked up by the owner name recorded on
                // each end.
                if (srcView == null)
                {
                    srcView = ViewDefImpl.findDefObject(src.getOwnerName());
                    src.setOwner(srcView);
                }
                if (dstView == null)
                {
                    dstView = ViewDefImpl.findDefObject(dst.getOwnerName());
                    dst.setOwner(dstView);
                }

                String baseAssocName = mBaseAssocName;

                AttributeDefImpl[] srcAttrs = null;
                AttributeDefImpl[] dstAttrs = null;
                // load the EntityAssociation if available
                EntityAssociationReference assocRef = null;
                String intersectName = null;
                EntityAssociation ea = null;

                if (baseAssocName != null)
                {
                    // An unknown association name throws error 26008 with that name.
                    ea = EntityAssociation.findEntityAssociation(baseAssocName);
                    if (ea == null)
                    {
                        throw new PersistenceException("26008",
                                                       new String[]{baseAssocName});
                    }
                    assocRef = (EntityAssociationReference)ComponentObjectImpl.createRef(JboNameUtil.getLastPartOfName(baseAssocName) + "Ref", ea);
                    EntityDefImpl srcEDef, dstEDef;
                    // With the reversal flag set, the association's destination entity is matched
                    // against the view link source view, and vice versa.
                    if (!mBaseAssocReversed)
                    {
                        srcEDef = (EntityDefImpl)ea.getSourceOwner();
                        dstEDef =
                                (EntityDefImpl)ea.getDestinationOwner();
                    }
                    else
                    {
                        srcEDef = (EntityDefImpl)ea.getDestinationOwner();
                        dstEDef =
                            (EntityDefImpl)ea.getSourceOwner();
                    }

                    // Each end's view must contain an entity reference based on the matched
                    // entity; findEntityRef throws otherwise.
                    EntityReference srcRef = findEntityRef(srcView, srcEDef, src.getName());
                    EntityReference dstRef = findEntityRef(dstView, dstEDef, dst.getName());
                    assocRef.setEntityReference(srcRef);
                    assocRef.setOtherEntityReference(dstRef);
                    // The association source end's DB object name is later put on both view link
                    // ends, where ViewLinkEnd.resolveIntersectColumns turns it into the entity
                    // source and columns.
                    intersectName = ea.getSourceEnd().getDBObjectName();
                }
                else
                {
                    srcAttrs = src.getAttributeDefImpls();

                    // Attribute arrays already on an end are kept; only missing ones are looked up
                    // from the end's attribute names.
                    if (srcAttrs == null)
                    {
                        srcAttrs = getViewAttributeDefImpls(srcView, src.getAttributeNames());
                        src.setAttributeDefImpls(srcAttrs);
                    }

                    dstAttrs = dst.getAttributeDefImpls();

                    if (dstAttrs == null)
                    {
                        dstAttrs = getViewAttributeDefImpls(dstView, dst.getAttributeNames());
                        dst.setAttributeDefImpls(dstAttrs);
                    }
                }

                // Must be set before buildLinkEnds, whose call to setEntityAssociationReference
                // reads it.
                mIsEntityAssociationReversed = mBaseAssocReversed;

                // assocRef is null when there is no entity association for this link
                buildLinkEnds(
                    srcView, src.getName(), src.getCardinality(), src.isPartitionUsingWhereClause(), srcAttrs,
                    dstView, dst.getName(), dst.getCardinality(), dst.isPartitionUsingWhereClause(), dstAttrs, assocRef,
                    mAssocClause, mReverseAssocClause);
                if (intersectName != null)
                {
                    getSourceEnd().setDBObjectName(intersectName);
                    getDestinationEnd().setDBObjectName(intersectName);
                }
                // Marked resolved only after the ends are rebuilt; an exception above leaves the
                // def unresolved, so a later lookup tries again.
                setObjectResolved(true);
            }
        }
    }


    /**
     * Returns the first of the view's entity references whose entity def is based on edef, so
     * their order decides ties. If none matches, it throws error 26038 naming the link, the entity
     * and the view link end.
     */
    private EntityReference findEntityRef(ViewDefImpl v, EntityDefImpl edef, String vlEndName)
    {
       EntityReference ea[] = v.getEntityReferences();
   
       for (int i = 0 ; i < ea.length; i++)
       {
           if (edef.isBaseDefFor(ea[i].getEntityDef()))
           {
              return ea[i];
           }
       }
       
       // error
       throw new PersistenceException("26038", new String[] { getName(), edef.getName(), vlEndName });
          
    }
    
    /**
     * Each name may carry a container prefix whose last part names an entity reference to search
     * first. Otherwise, or if that search fails, the view is searched by the last part of the name
     * alone. The first unresolved name throws error 26008, and an empty list gives an empty array.
     */
    private static ViewAttributeDefImpl[] getViewAttributeDefImpls(ViewDefImpl view, ArrayList attrs)
    {
        ViewAttributeDefImpl[] attrArray = new ViewAttributeDefImpl[attrs.size()];

        for (int i = 0; i < attrs.size(); i++)
        {
            String attrName = attrs.get(i).toString();
            String aName = JboNameUtil.getLastPartOfName(attrName);
            String contName = JboNameUtil.getContainerPartOfName(attrName);

            if (contName != null)
            {
                // look up the attribute through the entity reference prefix
                String eRefName = JboNameUtil.getLastPartOfName(contName);
                EntityReference eRef = view.getEntityReference(eRefName);
                if (eRef != null)
                {
                    attrArray[i] = eRef.findViewAttributeDefImpl(aName);
                }
            }

            if (attrArray[i] == null)
            {
                // fall back on trying to find the attribute directly...
                attrArray[i] = (ViewAttributeDefImpl)view.findAttributeDef(aName);
            }

            if (attrArray[i] == null)
            {
                throw new PersistenceException("26008",
                                               new String[]{attrs.get(i).toString()});
            }
        }

        return attrArray;
    }

    /**
     * The same type id that the static lookups pass to findMetaObject.
     */
    public int getDefTypeId()
    {
        return 12;
    }

    protected void setDefForComponent(ComponentObjectImpl comp)
    {
        // Binding a component forces resolution if no lookup has resolved the def yet.
        if (!isObjectResolved())
        {
            resolveReferences();
        }
    }

    protected void unsetDefForComponent(ComponentObjectImpl comp)
    {
        // Only dynamic defs are removed from their package when a component is unset.
        if (isDynamic())
        {
            getPackageDef().removeChild(this, "ViewLink");
        }
    }

    boolean isEquiJoin()
    {
        // True only when buildLinkEnds received no explicit forward clause.
        return mEquiJoin;
    }

    /**
     * Get XML element tag
     */
    public String getDefXMLElementTag()
    {
        return "ViewLink";
    }


}
