/*
 * Holds the personalized overrides of a view object definition: query text, clause flags, fetch
 * settings, view criteria, a required criteria and database sort criteria. The values are loaded
 * from XML by loadXMLContents, written back by writeContents and writeChildren, and pushed onto a
 * live ViewObjectImpl by applyPersonalization, which runs validate before touching the instance.
 * Most setters first call checkEditable, repeat the same call on the object returned by
 * getEditObject when there is one, and only then set their own field. Unset values are kept as
 * sentinels (0 for flags, -1 or -3 for numbers, null for strings and arrays), and every consumer
 * skips a sentinel rather than applying it.
 */
package oracle.jbo.server;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import oracle.jbo.AttrNotSelectedException;
import oracle.jbo.AttributeDef;
import oracle.jbo.CriteriaClauses;
import oracle.jbo.HiddenDefException;
import oracle.jbo.NoObjException;
import oracle.jbo.RowMatch;
import oracle.jbo.SortCriteria;
import oracle.jbo.StructureDef;
import oracle.jbo.ViewCriteria;
import oracle.jbo.ViewCriteriaItem;
import oracle.jbo.ViewCriteriaManager;
import oracle.jbo.ViewCriteriaResolver;
import oracle.jbo.ViewCriteriaRow;
import oracle.jbo.common.DBSortCriteriaCollection;
import oracle.jbo.common.DeclarativeWhereClause;
import oracle.jbo.common.JboEnvUtil;
import oracle.jbo.common.JboTypeMap;
import oracle.jbo.common.ViewCriteriaImpl;
import oracle.jbo.mom.DefinitionObject;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefWriter;

/**
 * Implements ViewCriteriaResolver, so it can be passed to ViewCriteria.resolve, and
 * ViewCriteriaManager, whose criteria storage it hands to a ViewCriteriaManagerImpl created
 * lazily.
 */
public class PDefViewObject extends PDefRow implements ViewCriteriaResolver,
                                                       ViewCriteriaManager {

    /**
     * The three flag fields use 0 as "unset": applyPersonalization, writeContents and
     * loadXMLContents all skip a zero value.
     */
    private int mSelectFlags; // select clause flags
    private int mFromFlags; // from clause flags
    private int mWhereFlags; // where clause flags
    /**
     * Exposed as getQueryHint/setQueryHint and stored in XML under "QueryHint".
     */
    private String mOptimizerHint;
    /**
     * Written and read as "SQLQuery" and applied through vo.setQuery rather than a clause setter.
     */
    private String mUserDefinedQuery;
    private String mSelectClause;
    private String mWhereClause;
    private String mOrderByClause;
    /**
     * Kept as text and turned into a RowMatch only when applied to a view object.
     */
    private String mRowMatch;
    private String mSortBy;
    /**
     * Stays null until getViewCriteriaManager first runs; the read-only getters below return empty
     * arrays while it is null instead of creating it.
     */
    private ViewCriteriaManagerImpl mCriteriaManager;
    /**
     * -3 marks "not specified" (see initFields); apply and write compare against -3, not -1, so -1
     * is passed through as a real value.
     */
    private int mMaxFetchSize;
    /**
     * Fetch size, fetch mode and query mode use -1 as "not specified".
     */
    private short mFetchSize;
    private byte mFetchMode;
    private int mQueryMode;
    /**
     * Tri-state: -1 unset, 0 false, 1 true, so "not set" and "false" stay distinct.
     */
    private int mNestedSelectForFullSql;
    private int mViewLinkAccessorRetained;
    /**
     * Required criteria; setReqdVC and loadXMLContents keep it in step with mDeclWC, the form that
     * gets written to XML.
     */
    private ViewCriteria mReqdVC;
    private DeclarativeWhereClause mDeclWC;
    /**
     * The collection is the serialized form written by writeChildren; the array beside it is what
     * applyPersonalization pushes to the view object.
     */
    private DBSortCriteriaCollection mDBSortCollection;
    private SortCriteria[] mDBSortCriteria;


    /**
     * Sets the sentinel starting values; both constructors call it after super. The String fields
     * are not touched here and start as null by Java default.
     */
    private void initFields()
    {
        mSelectFlags = 0;
        mFromFlags = 0;
        mWhereFlags = 0;
        mCriteriaManager = null;
        mMaxFetchSize = -3; // not specified
        mFetchSize = -1;
        mFetchMode = -1;
        mQueryMode = -1;
        mNestedSelectForFullSql = -1;
        mViewLinkAccessorRetained = -1;
        mReqdVC = null;
        mDeclWC = null;
        mDBSortCollection = null;
        mDBSortCriteria = null;
    }
    
    public static String[] getAllDefNames()
    {
        return MetaObjectManager.getAllMetaNames(PDefViewObject.class);
    }
    
    /**
     * Differs from findDefObject only in passing false instead of true as the last lookup
     * argument.
     */
    public static PDefViewObject findDefObjectNoSub(String pDefName)
    {
        return (PDefViewObject)MetaObjectManager.findPersMetaObject(pDefName, 211, PDefViewObject.class, false);
    }

    public static PDefViewObject findDefObject(String pDefName)
    {
        return (PDefViewObject)MetaObjectManager.findPersMetaObject(pDefName, 211, PDefViewObject.class, true);
    }
  
  
    public PDefViewObject()
    {
        super();
        initFields();
    }


    public PDefViewObject(ViewDefImpl voDef)
    {
        super(voDef);
        initFields();
    }


    /**
     * After renaming this object and its edit object, pushes the new name into every stored view
     * criteria so their structure-def reference follows the rename. With no criteria manager the
     * array is empty and the loop does nothing.
     */
    public void setFullName(String fullName)
    {
        checkEditable();
        PDefViewObject pEdit = (PDefViewObject)getEditObject();
        if (pEdit != null) {
            pEdit.setFullName(fullName);
        }
        
        super.setFullName(fullName);
        
        /* Set new structure def to ViewCriteria Definitions */
        ViewCriteria[] vcs = getAllViewCriterias();
        if ((vcs != null) && (vcs.length > 0)) {
            for (int j=0; j < vcs.length; j++) {
                vcs[j].setStructureDefFullName(fullName);
            }
        }
    }


    public DefinitionObject findStaticDefinitionObject(String defFullName)
    {
        return ViewDefImpl.findDefObject(defFullName);
    }


    public String getUserDefinedQuery()
    {
        return mUserDefinedQuery;
    }


    /**
     * Like the other checkEditable setters, the call is repeated on the edit object when one
     * exists, so both hold the value afterwards.
     */
    public void setUserDefinedQuery(String queryString)
    {
        checkEditable();
        PDefViewObject pEdit = (PDefViewObject)getEditObject();
        if (pEdit != null) {
            pEdit.setUserDefinedQuery(queryString);
        }

        mUserDefinedQuery = queryString;
    }


    public int getSelectClauseFlags()
    {
        return mSelectFlags;
    }


    public void setSelectClauseFlags(int flags)
    {
        checkEditable();
        PDefViewObject pEdit = (PDefViewObject)getEditObject();
        if (pEdit != null) {
            pEdit.setSelectClauseFlags(flags);
        }

        mSelectFlags = flags;
    }


    public int getFromClauseFlags()
    {
        return mFromFlags;
    }


    public void setFromClauseFlags(int flags)
    {
        checkEditable();
        PDefViewObject pEdit = (PDefViewObject)getEditObject();
        if (pEdit != null) {
            pEdit.setFromClauseFlags(flags);
        }

        mFromFlags = flags;
    }


    public int getWhereClauseFlags()
    {
        return mWhereFlags;
    }


    public void setWhereClauseFlags(int flags)
    {
        checkEditable();
        PDefViewObject pEdit = (PDefViewObject)getEditObject();
        if (pEdit != null) {
            pEdit.setWhereClauseFlags(flags);
        }

        mWhereFlags = flags;
    }


    public String getSelectClause()
    {
        return mSelectClause;
    }


    public void setSelectClause(String selectClause)
    {
        checkEditable();
        PDefViewObject pEdit = (PDefViewObject)getEditObject();
        if (pEdit != null) {
            pEdit.setSelectClause(selectClause);
        }
        
        mSelectClause = selectClause;
    }


    public String getWhereClause()
    {
        return mWhereClause;
    }


    public void setWhereClause(String whereClause)
    {
        checkEditable();
        PDefViewObject pEdit = (PDefViewObject)getEditObject();
        if (pEdit != null) {
            pEdit.setWhereClause(whereClause);
        }

        mWhereClause = whereClause;
    }


    public String getOrderByClause()
    {
        return mOrderByClause;
    }


    public void setOrderByClause(String orderByClause)
    {
        checkEditable();
        PDefViewObject pEdit = (PDefViewObject)getEditObject();
        if (pEdit != null) {
            pEdit.setOrderByClause(orderByClause);
        }

        mOrderByClause = orderByClause;
    }


    public String getRowMatch()
    {
        return mRowMatch;
    }


    public void setRowMatch(String rowMatchStr)
    {
        checkEditable();
        PDefViewObject pEdit = (PDefViewObject)getEditObject();
        if (pEdit != null) {
            pEdit.setRowMatch(rowMatchStr);
        }

        mRowMatch = rowMatchStr;
    }


    public String getSortBy()
    {
        return mSortBy;
    }


    public void setSortBy(String sort)
    {
        checkEditable();
        PDefViewObject pEdit = (PDefViewObject)getEditObject();
        if (pEdit != null) {
            pEdit.setSortBy(sort);
        }
        
        mSortBy = sort;
    }


    public String getQueryHint()
    {
        return mOptimizerHint;
    }


    public void setQueryHint(String queryHint)
    {
        checkEditable();
        PDefViewObject pEdit = (PDefViewObject)getEditObject();
        if (pEdit != null) {
            pEdit.setQueryHint(queryHint);
        }

        mOptimizerHint = queryHint;
    }

    public int getMaxFetchSize()
    {
        return mMaxFetchSize;
    }


    public void setMaxFetchSize(int maxFetchSize)
    {
        checkEditable();
        PDefViewObject pEdit = (PDefViewObject)getEditObject();
        if (pEdit != null) {
            pEdit.setMaxFetchSize(maxFetchSize);
        }

        mMaxFetchSize = maxFetchSize;
    }


    public short getFetchSize()
    {
        return mFetchSize;
    }


    public void setFetchSize(short fetchSize)
    {
        checkEditable();
        PDefViewObject pEdit = (PDefViewObject)getEditObject();
        if (pEdit != null) {
            pEdit.setFetchSize(fetchSize);
        }

        mFetchSize = fetchSize;
    }


    public byte getFetchMode()
    {
        return mFetchMode;
    }


    public void setFetchMode(byte fetchMode)
    {
        checkEditable();
        PDefViewObject pEdit = (PDefViewObject)getEditObject();
        if (pEdit != null) {
            pEdit.setFetchMode(fetchMode);
        }

        mFetchMode = fetchMode;
    }


    public int getQueryMode()
    {
        return mQueryMode;
    }


    public void setQueryMode(int queryMode)
    {
        checkEditable();
        PDefViewObject pEdit = (PDefViewObject)getEditObject();
        if (pEdit != null) {
            pEdit.setQueryMode(queryMode);
        }

        mQueryMode = queryMode;
    }


    /**
     * Returns the raw tri-state; callers test it against -1 before trusting
     * isNestedSelectForFullSql, which reports false for both 0 and -1.
     */
    public int getNestedSelectForFullSqlValue()
    {
        return mNestedSelectForFullSql;
    }


    public boolean isNestedSelectForFullSql()
    {
        return (mNestedSelectForFullSql == 1);
    }


    public void setNestedSelectForFullSql(boolean isNestedSelect)
    {
        checkEditable();
        PDefViewObject pEdit = (PDefViewObject)getEditObject();
        if (pEdit != null) {
            pEdit.setNestedSelectForFullSql(isNestedSelect);
        }

        // This setter can only store 0 or 1; nothing here returns the field to -1 once set.
        mNestedSelectForFullSql = isNestedSelect ? 1 : 0;
    }


    public int getViewLinkAccessorRetainedValue()
    {
        return mViewLinkAccessorRetained;
    }


    public boolean isViewLinkAccessorRetained()
    {
        // True only for 1, so an unset value of -1 reads as false.
        return (mViewLinkAccessorRetained == 1);
    }


    public void setViewLinkAccessorRetained(boolean isVLARetained)
    {
        checkEditable();
        PDefViewObject pEdit = (PDefViewObject)getEditObject();
        if (pEdit != null) {
            pEdit.setViewLinkAccessorRetained(isVLARetained);
        }

        mViewLinkAccessorRetained = isVLARetained ? 1 : 0;
    }


    /**
     * Creates a view attribute whose name, interned, is used as both name and alias, with the SQL
     * type derived from the Java type's name through JboTypeMap. A non-null expr gives kind 1 and
     * becomes the column name; a null expr gives kind 3. name and javaType must be non-null since
     * both are dereferenced. The edit object builds its own separate attribute instance.
     */
    public AttributeDefImpl addViewAttribute(String name, String expr,
                                           Class javaType)
    {
        checkEditable();
        PDefViewObject pEdit = (PDefViewObject)getEditObject();
        if (pEdit != null) {
            pEdit.addViewAttribute(name, expr, javaType);
        }

        // Interning lets later name lookups match the same String instance.
        name = name.intern();
        ViewAttributeDefImpl attrDef = new ViewAttributeDefImpl();
        attrDef.setParent(this);
        attrDef.setName(name);
        attrDef.setAliasName(name);
        attrDef.setJavaType(javaType);
        attrDef.setSQLType(JboTypeMap.javaTypeToSQLTypeId(javaType.getName()));
        if (expr != null) {
            attrDef.setAttributeKind((byte)1);
            attrDef.setColumnName(expr);
        }
        else {
            attrDef.setAttributeKind((byte)3);
        }
        addAttributeDef(attrDef);
        return attrDef;
    }

    /**
     * Looks up the entity usage named entityAsAttrName on the static ViewDefImpl and fails with
     * NoObjException 126 when there is no static def or no such usage. The attribute is then built
     * by the entity reference from the entity attribute eoAttrName, with index -1 and kind 0, and
     * added to this definition.
     */
    public ViewAttributeDefImpl addEntityAttribute(String name,
                                               String entityAsAttrName,
                                               String eoAttrName,
                                               boolean persistentIfPossible)
    {
        checkEditable();
        PDefViewObject pEdit = (PDefViewObject)getEditObject();
        if (pEdit != null) {
            pEdit.addEntityAttribute(name, entityAsAttrName, eoAttrName, persistentIfPossible);
        }

        EntityDefImpl eoDef = null;
        EntityReference eRef = null;
        ViewDefImpl viewDef = (ViewDefImpl)getStaticDef();
        if (viewDef != null)
            eRef = viewDef.getEntityReference(entityAsAttrName);
        if (eRef == null) {
            throw new NoObjException(126, entityAsAttrName);
        }

        eoDef = eRef.getEntityDef();
        AttributeDefImpl eoAttrDef =eoDef.getAttributeDefImpl(eoAttrName);
        ViewAttributeDefImpl attrDef =
            eRef.createViewAttribute(name, null, eoAttrDef, -1, (byte)0,
                                     eoAttrDef.getJavaType(), false, null, viewDef);
        addAttributeDef(attrDef);
        return attrDef;
    }

    public StructureDef findStructureDefByName(String structStringName)
    {
        return ViewDefImpl.findDefObject(structStringName);
    }

    /**
     * Applies all overrides to the given ViewObjectImpl in a fixed order: validate first, so an
     * error is thrown before the instance changes; then attributes, hidden attributes, scalar
     * settings, view criteria, the required criteria, DB sort criteria and finally properties. A
     * value left at its sentinel is skipped, so the view object keeps its own setting. For
     * example, mMaxFetchSize at -3 leaves the object's max fetch size alone, while 0 calls
     * setMaxFetchSize(0).
     */
    public void applyPersonalization(Object instance)
    {
        // First validate
        validate(instance);
        
        ViewObjectImpl vo = (ViewObjectImpl)instance;

        // First rebuild the AttrDef list by combining the
        // mAttributeDefList and the mPersonalizedAttrList
        ArrayList attrDefs = getAttributeDefs();
        ArrayList pAttrs = getPersonalizedAttributes();
        String[] hiddenAttrNames = getHiddenAttributes();
        if (attrDefs != null) {
            for (int j=0; j < attrDefs.size(); j++) {
                AttributeDef attrDef = (AttributeDef)attrDefs.get(j);
                vo.addViewAttrDef((ViewAttributeDefImpl)attrDef);
            }
        }

        // Personalized attributes are applied after the base attribute definitions are added, so
        // each can act on attributes already present on the view object.
        if (pAttrs != null) {
            for (int j=0; j < pAttrs.size(); j++) {
                PDefAttribute pAttr = (PDefAttribute)pAttrs.get(j);
                pAttr.applyPersonalization(vo);
            }
        }
    
        // Hiding runs after all attributes are added, so each hidden name refers to an attribute
        // that is already registered.
        if (hiddenAttrNames != null && hiddenAttrNames.length > 0) {
            for (int j=0; j < hiddenAttrNames.length; j++) {
                vo.hideAttributeDef(hiddenAttrNames[j]);
            }
        }

        int intVal;
        String strVal;
        if ((intVal = getSelectClauseFlags()) != 0) {
            vo.setSelectClauseFlags(intVal);
        }

        if ((intVal = getFromClauseFlags()) != 0) {
            vo.setFromClauseFlags(intVal);
        }

        if ((intVal = getWhereClauseFlags()) != 0) {
            vo.setWhereClauseFlags(intVal);
        }
        
        if ((strVal = getSelectClause()) != null) {
            vo.setSelectClause(strVal);
        }

        if ((strVal = getQueryHint()) != null) {
            vo.setQueryHint(strVal);
        }

        if ((strVal = getUserDefinedQuery()) != null) {
            vo.setQuery(strVal);
        }

        if ((strVal = getWhereClause()) != null) {
            vo.setWhereClause(strVal);
        }

        if ((strVal = getOrderByClause()) != null) {
            vo.setOrderByClause(strVal);
        }

        if ((strVal = getRowMatch()) != null) {
            vo.setRowMatch(new RowMatch(strVal));
        }

        if ((strVal = getSortBy()) != null) {
            vo.setSortBy(strVal);
        }

        if ((intVal = getMaxFetchSize()) != -3) {
            vo.setMaxFetchSize(intVal);
        }

        // getFetchSize returns a short that widens into intVal; the cast back to short cannot lose
        // data.
        if ((intVal = getFetchSize()) != -1) {
            vo.setFetchSize((short)intVal);
        }

        if ((intVal = getFetchMode()) != -1) {
            vo.setFetchMode((byte)intVal);
        }

        if ((intVal = getQueryMode()) != -1) {
            vo.setQueryMode(intVal);
        }

        if (getNestedSelectForFullSqlValue() != -1) {
            vo.setNestedSelectForFullSql(isNestedSelectForFullSql());
        }

        if (getViewLinkAccessorRetainedValue() != -1) {
            vo.setViewLinkAccessorRetained(isViewLinkAccessorRetained());
        }

        /* Copy ViewCriteria Definitions */
        ViewCriteria[] vcs = getAllViewCriterias();
        // Each stored criteria is copied into a fresh criteria created by the view object, rather
        // than shared, and registered there under the same name.
        for (int j=0; (vcs != null) && (j < vcs.length); j++) {
            ViewCriteria voVC = vo.createViewCriteria();
            if (vcs[j].getStructureDef() == null) {
                // A criteria without a structure def is resolved against this object (a
                // ViewCriteriaResolver) before copying, so the copy has attribute definitions to
                // bind to.
                vcs[j].resolve(this);
            }
            voVC.copyFrom(vcs[j]);
            // The copy starts clean, so applying a personalization does not leave criteria marked
            // as modified on the view object.
            voVC.setDirty(false);
            vo.putViewCriteria(voVC.getName(), voVC);
        }

        ViewCriteria reqdvc = getReqdVC();
        if (reqdvc != null) {
            // The required criteria is copied the same way but installed through setReqdVC, not
            // added to the named criteria.
            ViewCriteria voVC = vo.createViewCriteria();
            if (reqdvc.getStructureDef() == null) {
                reqdvc.resolve(this);
            }                
            voVC.copyFrom(reqdvc);
            voVC.setDirty(false);
            vo.setReqdVC(voVC);
        }

        // Like the other settings, DB sort criteria are pushed only when set, since a null would
        // clear the order by clause already on the view object.
        SortCriteria[] sortCrit = getDBSortCriteria();
        if (sortCrit != null) {
            vo.setDBSortCriteria(sortCrit);
        }

        // Overwrite any extended properties
        Hashtable props = getProperties();
        Iterator iter = props.keySet().iterator();
        while (iter.hasNext()) {
            String ky = (String)iter.next();
            Object val = props.get(ky);
            vo.setProperty(ky, val);
        }
    }

    /**
     * When an edit object exists, the whole write is handed to it and this object's own children
     * are not written. Otherwise the parent's children come first, then each view criteria, the
     * declarative where clause and the DB sort collection, matching what loadXMLContents reads
     * back.
     */
    public void writeChildren(DefWriter jos)
    {
        checkEditable();
        PDefViewObject pEdit = (PDefViewObject)getEditObject();
        if (pEdit != null) {
            pEdit.writeChildren(jos);
            return;
        }

        super.writeChildren(jos);
       
        // Write all the view criteria definitions
        ViewCriteria[] vcs = getAllViewCriterias();
        if ((vcs != null) && (vcs.length > 0)) {
            for (int j=0; j < vcs.length; j++) {
                ((ViewCriteriaImpl)vcs[j]).writeObject(jos);
            }
        }
        
        if (mDeclWC != null) {
            mDeclWC.writeObject(jos);
        }
        
        if (mDBSortCollection != null) {
            mDBSortCollection.writeObject(jos);
        }
    }

    /**
     * Writes scalar settings after the parent's contents, handing off to the edit object as
     * writeChildren does. The string fields are handed to the writer whatever their value; numeric
     * and boolean ones are written only when they differ from their sentinel.
     */
    public void writeContents(DefWriter jos)
    {
        checkEditable();
        PDefViewObject pEdit = (PDefViewObject)getEditObject();
        if (pEdit != null) {
            pEdit.writeContents(jos);
            return;
        }
        
        super.writeContents(jos);

        jos.writeString("QueryHint", mOptimizerHint);
        jos.writeString("SQLQuery", mUserDefinedQuery);
        jos.writeString("SelectList", mSelectClause);
        jos.writeString("Where", mWhereClause);
        jos.writeString("OrderBy", mOrderByClause);
        jos.writeString("RowMatch", mRowMatch);
        jos.writeString("SortBy", mSortBy);

        int intVal;
        if ((intVal = getSelectClauseFlags()) != 0) {
            jos.writeInt("SelectListFlags", intVal);
        }

        if ((intVal = getFromClauseFlags()) != 0) {
            jos.writeInt("FromListFlags", intVal);
        }

        if ((intVal = getWhereClauseFlags()) != 0) {
            jos.writeInt("WhereFlags", intVal);
        }

        // Max fetch size and fetch mode go through ViewDefImpl helpers, while the other numbers
        // use writeInt directly.
        if ((intVal = getMaxFetchSize()) != -3) {
          ViewDefImpl.writeMaxFetchSize(jos, intVal);
        }

        if ((intVal = getFetchSize()) != -1) {
            jos.writeInt("FetchSize", intVal);
        }

        if ((intVal = getFetchMode()) != -1) {
            ViewDefImpl.writeFetchMode(jos, intVal);
        }

        if ((intVal = getQueryMode()) != -1) {
            jos.writeInt("QueryMode", intVal);
        }

        if (getNestedSelectForFullSqlValue() != -1) {
            jos.writeBoolean("NestedSelectForFullSql", isNestedSelectForFullSql());
        }

        if (getViewLinkAccessorRetainedValue() != -1) {
            jos.writeBoolean("ViewLinkAccessorRetained", isViewLinkAccessorRetained());
        }
    }

    /**
     * Reads the tag names that writeContents and writeChildren produce and stores them through the
     * normal setters, so each value also reaches the edit object. A string tag that is absent
     * leaves the field unchanged. A malformed number makes Integer.parseInt or Short.parseShort
     * throw NumberFormatException.
     */
    public void loadXMLContents(DefElement xmlElement)
    {
        super.loadXMLContents(xmlElement);

        String strVal = xmlElement.readString("Name");
        if (strVal != null) setName(strVal);

        strVal = xmlElement.readString("QueryHint");
        if (strVal != null) setQueryHint(strVal);

        strVal = xmlElement.readString("SQLQuery");
        if (strVal != null) setUserDefinedQuery(strVal);

        int intVal;
        // A flag that reads as 0 is treated as absent and the field keeps its current value.
        if ((intVal = xmlElement.readInt("SelectListFlags")) != 0) {
            setSelectClauseFlags(intVal);
        }

        if ((intVal = xmlElement.readInt("FromListFlags")) != 0) {
            setFromClauseFlags(intVal);
        }

        if ((intVal = xmlElement.readInt("WhereFlags")) != 0) {
            setWhereClauseFlags(intVal);
        }

        strVal = xmlElement.readString("SelectList");
        if (strVal != null) setSelectClause(strVal);

        strVal = xmlElement.readString("Where");
        if (strVal != null) setWhereClause(strVal);

        strVal = xmlElement.readString("OrderBy");
        if (strVal != null) setOrderByClause(strVal);

        strVal = xmlElement.readString("RowMatch");
        if (strVal != null) setRowMatch(strVal);

        strVal = xmlElement.readString("SortBy");
        if (strVal != null) setSortBy(strVal);

        strVal = xmlElement.readString("MaxFetchSize");
        if (strVal != null) setMaxFetchSize(Integer.parseInt(strVal.trim()));

        strVal = xmlElement.readString("FetchSize");
        if (strVal != null) setFetchSize(Short.parseShort(strVal.trim()));

        strVal = xmlElement.readString("FetchMode");
        // "FETCH_ALL" and "FETCH_DEFAULT" map to their constants; any other text maps to
        // FETCH_AS_NEEDED.
        if (strVal != null) setFetchMode("FETCH_ALL".equals(strVal) ? ViewObjectImpl.FETCH_ALL
                                         : "FETCH_DEFAULT".equals(strVal) ? ViewObjectImpl.FETCH_DEFAULT
                                         : ViewObjectImpl.FETCH_AS_NEEDED);

        strVal = xmlElement.readString("QueryMode");
        if (strVal != null) setQueryMode(Integer.parseInt(strVal.trim()));

        strVal = xmlElement.readString("NestedSelectForFullSql");
        // Boolean.valueOf gives true only for "true" in any case; for example "yes" gives false
        // and stores 0, not -1.
        if (strVal != null) setNestedSelectForFullSql(Boolean.valueOf(strVal).booleanValue());

        strVal = xmlElement.readString("ViewLinkAccessorRetained");
        if (strVal != null) setViewLinkAccessorRetained(Boolean.valueOf(strVal).booleanValue());

        /* Load View Criteria Definitions */
        ArrayList vcs = xmlElement.getChildrenList("ViewCriteria");
        for (int j=0; j < vcs.size(); j++) {
            DefElement childElem = (DefElement)vcs.get(j);
            // Each criteria is created bound to the static definition's full name, filled from its
            // element and stored under the name it loaded.
            ViewCriteriaImpl vc = (ViewCriteriaImpl)createViewCriteria();
            vc.loadXMLContents(childElem);
            putViewCriteria(vc.getName(), vc);
        }
        
        /* Load view attributes */
        ArrayList attrElems = xmlElement.getChildrenList("ViewAttribute");
        for (int i=0; i < attrElems.size(); i++) {
            DefElement elem = (DefElement)attrElems.get(i);
            loadXMLAttrDefContents(elem);
        }
        
        /* Get set of hidden attribute names */
        ArrayList vec = xmlElement.readStringArrayList("HiddenAttributes");
        if (vec != null && vec.size() > 0) {
            setHiddenAttributes(vec);
        }
        
        /* Load personalized attributes */
        ArrayList persAttrElems = xmlElement.getChildrenList("PDefAttribute");
        for (int i=0; i < persAttrElems.size(); i++) {
            DefElement elem = (DefElement)persAttrElems.get(i);
            // The element's position i is passed along with it.
            loadXMLPersAttrDefContents(elem, i);
        }
        
        /* Load declarative where-clause if any */
        DefElement elem = xmlElement.findChildElement("DeclarativeWhereClause");
        // An existing declarative where clause is reused and reloaded, and its criteria becomes
        // mReqdVC directly rather than through setReqdVC.
        if (elem != null) {
            if (mDeclWC == null) {
                mDeclWC = new DeclarativeWhereClause();
            }
            mDeclWC.loadXMLContents(elem);
            mReqdVC = mDeclWC.getViewCriteria();
        }
        
        /* Load db sortcriteria list if any */
        elem = xmlElement.findChildElement("SortCriteria");
        // An existing collection is reused; unlike setDBSortCriteria, loading it here leaves
        // mOrderByClause as it was.
        if (elem != null) {
            if (mDBSortCollection == null) {
                mDBSortCollection = new DBSortCriteriaCollection();
            }
            mDBSortCollection.loadXMLContents(elem);
            mDBSortCriteria = mDBSortCollection.getSortCriteriaList();
        }
    }
    
    public void loadXMLAttrDefContents(DefElement elem)
    {
        ViewAttributeDefImpl.loadFromXML(elem, this);
    }

    /**
     * The new criteria refers to the static definition by full name, or to null when there is no
     * static definition; it is not stored until putViewCriteria is called.
     */
    public ViewCriteria createViewCriteria()
    {
        String staticDefName = getStaticDef() != null ? 
            getStaticDef().getFullName() : null;
        return new ViewCriteriaImpl(MetaObjectManager.getSingleton(), 
                                    null, staticDefName);
    }
    
    /**
     * Creates the manager on first use, so every method that goes through here, even a name
     * lookup, allocates it.
     */
    public ViewCriteriaManagerImpl getViewCriteriaManager() {
        if (mCriteriaManager == null) {
            mCriteriaManager = new ViewCriteriaManagerImpl(null);
        }
        return mCriteriaManager;
    }
    
    public ViewCriteria getViewCriteria(String vcName) {
        return getViewCriteriaManager().getViewCriteria(vcName);
    }
    
    public ViewCriteria[] getAllViewCriterias() {
        return (mCriteriaManager != null) ? 
            mCriteriaManager.getAllViewCriterias() : new ViewCriteria[0];
    }
    
    public String[] getAllViewCriteriaNames() {
        return (mCriteriaManager != null) ? 
            mCriteriaManager.getAllViewCriteriaNames() : new String[0];
    }
    
    public String[] getAvailableViewCriteriaNames() {
        return (mCriteriaManager != null) ? 
            mCriteriaManager.getAvailableViewCriteriaNames() : new String[0];
    }
    
    /**
     * A criteria that is not a ViewCriteriaImpl is replaced by a ViewCriteriaImpl copy with the
     * same structure def and dirty flag before storing, which is what writeChildren's cast depends
     * on.
     */
    public void putViewCriteria(String vcName, ViewCriteria vc) {
        checkEditable();
        PDefViewObject pEdit = (PDefViewObject)getEditObject();
        if (pEdit != null) {
            pEdit.putViewCriteria(vcName, vc);
        }

        if (!(vc instanceof ViewCriteriaImpl)) {
            ViewCriteria copy = new ViewCriteriaImpl(MetaObjectManager.getSingleton(), vc.getStructureDef());
            copy.copyFrom(vc);
            copy.setDirty(vc.isDirty());
            vc = copy;
        }
        getViewCriteriaManager().putViewCriteria(vcName, vc);
    }
    
    /**
     * With no manager there is nothing to clear, and criteriaChanged is not called.
     */
    public void clearViewCriterias() {
        checkEditable();
        PDefViewObject pEdit = (PDefViewObject)getEditObject();
        if (pEdit != null) {
            pEdit.clearViewCriterias();
        }

        if (mCriteriaManager != null) {
            mCriteriaManager.clearViewCriterias();
            criteriaChanged(null);
        }
    }
    
    /**
     * The name is dropped from the applied names before the criteria itself is removed; the
     * removed criteria, as the manager returns it, is the result.
     */
    public ViewCriteria removeViewCriteria(String vcName) {
        checkEditable();
        PDefViewObject pEdit = (PDefViewObject)getEditObject();
        if (pEdit != null) {
            pEdit.removeViewCriteria(vcName);
        }

        removeApplyViewCriteriaName(vcName);
        return getViewCriteriaManager().removeViewCriteria(vcName);
    }
    
    public boolean removeApplyViewCriteriaName(String vcName) {
        checkEditable();
        PDefViewObject pEdit = (PDefViewObject)getEditObject();
        if (pEdit != null) {
            pEdit.removeApplyViewCriteriaName(vcName);
        }

        boolean retVal = getViewCriteriaManager().removeApplyViewCriteriaName(vcName);
        criteriaChanged(null);
        return retVal;
    }
    
    public ViewCriteria getViewCriteria() {
        return getViewCriteriaManager().getViewCriteria();
    }
    
    public void applyViewCriteria(ViewCriteria vc) {
        checkEditable();
        PDefViewObject pEdit = (PDefViewObject)getEditObject();
        if (pEdit != null) {
            pEdit.applyViewCriteria(vc);
        }

        // Returns early when nothing is applied and null is passed, so no change is reported for a
        // no-op.
        if ((getViewCriteria() == null) && (vc == null))
            return;
        if (vc != null && !(vc instanceof ViewCriteriaImpl)) {
            // The copy is made with a null structure def, unlike putViewCriteria, which passes the
            // source's structure def.
            ViewCriteria copy = new ViewCriteriaImpl(MetaObjectManager.getSingleton(), null);
            copy.copyFrom(vc);
            copy.setDirty(vc.isDirty());
            vc = copy;
        }
        getViewCriteriaManager().applyViewCriteria(vc);
        criteriaChanged(null);
    }
    
    public void setApplyViewCriteriaName(String vcName) {
        checkEditable();
        PDefViewObject pEdit = (PDefViewObject)getEditObject();
        if (pEdit != null) {
            pEdit.setApplyViewCriteriaName(vcName);
        }

        // A single name becomes a one-element array, replacing any names already applied.
        setApplyViewCriteriaNames(new String[] { vcName });        
    }
  
    public void setApplyViewCriteriaNames(String[] vcNames) {
        checkEditable();
        PDefViewObject pEdit = (PDefViewObject)getEditObject();
        if (pEdit != null) {
            pEdit.setApplyViewCriteriaNames(vcNames);
        }

        getViewCriteriaManager().setApplyViewCriteriaNames(vcNames);
        criteriaChanged(null);
    }
    
    public ViewCriteria[] getApplyViewCriterias(int vcModeMask) {
        return (mCriteriaManager != null) ? 
            mCriteriaManager.getApplyViewCriterias(vcModeMask) : new ViewCriteria[0];
    } 
    
    public String[] getApplyViewCriteriaNames() {
        return (mCriteriaManager != null) ? 
            mCriteriaManager.getApplyViewCriteriaNames() : new String[0];
    }
    
    /**
     * This definition builds no SQL: this method and buildViewCriteriaClauses return null, and
     * criteriaChanged does nothing.
     */
    public String getViewCriteriaClause(boolean fromSelect) {
        return null;
    }
    
    public CriteriaClauses buildViewCriteriaClauses(ViewCriteria crit) {
        return null;
    }
    
    public void criteriaChanged(ViewCriteria crit) {
    }
    
    /**
     * Keeps the declarative where clause in step: null clears both fields, while a criteria
     * creates the clause if needed and stores the criteria in it, so writeChildren persists it.
     * Unlike the other setters it does not call checkEditable or forward to an edit object.
     */
    public void setReqdVC(ViewCriteria reqdVC) {
        mReqdVC = reqdVC;
        if (mReqdVC == null) {
            mDeclWC = null;
        }
        else {
            if (mDeclWC == null) {
                mDeclWC = new DeclarativeWhereClause();
            }
            mDeclWC.setViewCriteria(mReqdVC);
        }
    }
    
    public ViewCriteria getReqdVC() {
        return mReqdVC;
    }
    
    /**
     * Throws before any change when the personalization contradicts itself. It runs three checks:
     * a personalized attribute must not be hidden; each sortBy attribute must not be hidden; each
     * attribute used by a view criteria item must not be hidden. For sortBy, and for criteria used
     * for row match, a personalized attribute whose base kind is 0 or 1 must also be selected. For
     * example, a hidden list holding "Sal" plus a personalized "Sal" gives HiddenDefException with
     * "<voName> (Personalized)".
     */
    void validate(Object instance) {
        ViewObjectImpl vo = (ViewObjectImpl)instance;
        getAttributeDefs();
        ArrayList pAttrs = getPersonalizedAttributes();
        ArrayList hiddenAttrNames = getHiddenAttributesList();
        int j;
        if ((hiddenAttrNames != null) && (pAttrs != null)) {
            for (j=0; j < pAttrs.size(); j++) {
                PDefAttribute pAttr = (PDefAttribute)pAttrs.get(j);                    
                if (hiddenAttrNames.contains(pAttr.getName())) {            
                    throw new HiddenDefException(131, 
                                                 pAttr.getName(), 
                                                 vo.getName() + " (Personalized)");
                }
            }
        }
        
        String strVal = getSortBy();
        if (strVal != null) {
            // The sortBy text is parsed into criteria so each attribute name can be checked on its
            // own.
            SortCriteria[] sortCriteria = JboEnvUtil.parseSortBy(strVal);
            if (sortCriteria != null && sortCriteria.length > 0) {
                for (int i=0; i < sortCriteria.length; i++) {
                    String strAttrName = sortCriteria[i].getAttributeName();
                    if ((hiddenAttrNames != null) && 
                        (hiddenAttrNames.contains(strAttrName))) {
                        throw new HiddenDefException(131, 
                                                     strAttrName, 
                                                     vo.getName() + " (sortBy)");
                    }
                    
                    // Check if the attribute is selected.
                    PDefAttribute pAttr = getPersonalizeAttribute(strAttrName);
                    if (pAttr != null) {
                        ViewAttributeDefImpl attr = 
                            (ViewAttributeDefImpl)vo.getViewDef().lookupAttributeDef(pAttr.getName());
                        if (attr != null) {
                            byte attrKind = attr.getAttributeKind();
                            // Kind 1 is what addViewAttribute gives an attribute with an
                            // expression; attributes of other kinds skip the selection
                            // requirement.
                            if (((attrKind == 0) || 
                                 (attrKind == 1)) && 
                                (!pAttr.isSelected())) {
                                throw new AttrNotSelectedException(131, 
                                                                   strAttrName, 
                                                                   vo.getName() + " (sortBy for in-memory sorting)");
                            }
                        }
                    }
                }
            }
        }
        
        ViewCriteria[] vcs = getAllViewCriterias();
        for (j=0; (vcs != null) && (j < vcs.length); j++) {
            ViewCriteria vc = vcs[j];
            List vcRows = vc.getRows();
            for (int rowIdx=0; (vcRows != null) && (rowIdx < vcRows.size()); rowIdx++) {
                ViewCriteriaRow vcr = (ViewCriteriaRow)vcRows.get(rowIdx);
                ViewCriteriaItem[] vcItems = vcr.getCriteriaItemArray();
                for (int itemIdx=0; 
                     (vcItems != null) && (itemIdx < vcItems.length); 
                     itemIdx++) {
                    ViewCriteriaItem vcItem = vcItems[itemIdx];
                    if (vcItem != null) {
                        AttributeDef attrDef = vcItem.getAttributeDef();
                        if (attrDef != null) {            
                            String strAttrName = attrDef.getName();
                            if ((hiddenAttrNames != null) &&             
                                (hiddenAttrNames.contains(strAttrName))) {            
                                throw new HiddenDefException(131, 
                                                             strAttrName, 
                                                             vo.getName() + " (ViewCriteria: " + vc.getName() + " )");
                            }
                    
                            // The selection check applies only to criteria used for row match;
                            // other criteria are checked only against the hidden list.
                            if (vc.isCriteriaForRowMatch()) {
                                // Check if the attribute is selected.
                                PDefAttribute pAttr = getPersonalizeAttribute(strAttrName);
                                if (pAttr != null) {
                                    ViewAttributeDefImpl attr = 
                                        (ViewAttributeDefImpl)vo.getViewDef().lookupAttributeDef(pAttr.getName());
                                    if (attr != null) {
                                        byte attrKind = attr.getAttributeKind();
                                        if (((attrKind == 0) || 
                                             (attrKind == 1)) && 
                                            (!pAttr.isSelected())) {
                                            throw new AttrNotSelectedException(131, 
                                                                               strAttrName, 
                                                                               vo.getName() + " (ViewCriteria: " + vc.getName() + " for in-memory filtering)");
                                        }
                                    }
                                }
                            }
                        }                
                    }        
                } // end of inner for loop
            } // end of outer for loop
        } // end of outermost for loop
    }       
    
    public SortCriteria[] getDBSortCriteria() {
        return mDBSortCriteria;
    }
    
    /**
     * Always clears mOrderByClause. A null array drops the collection, so writeChildren writes no
     * SortCriteria element; otherwise the existing collection is reused and refilled. Like
     * setReqdVC, it does not call checkEditable or forward to an edit object.
     */
    public void setDBSortCriteria(SortCriteria[] sortCrit) {
        mOrderByClause = null;
        if (sortCrit == null) {
            mDBSortCollection = null;
        }
        else {
            if (mDBSortCollection == null) {
                mDBSortCollection = new DBSortCriteriaCollection();
            }
            mDBSortCollection.setSortCriteriaList(sortCrit);
        }
        mDBSortCriteria = sortCrit;
    }
}
