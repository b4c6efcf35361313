package oracle.jbo.server;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import oracle.jbo.AttributeDef;
import oracle.jbo.AttributeList;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.NoDefException;
import oracle.jbo.PersistenceException;
import oracle.jbo.SortCriteria;
import oracle.jbo.StructureDef;
import oracle.jbo.ValidationException;
import oracle.jbo.ViewCriteria;
import oracle.jbo.common.DBSortCriteriaCollection;
import oracle.jbo.common.DeclarativeWhereClause;
import oracle.jbo.common.JBOClass;
import oracle.jbo.common.JboNameUtil;
import oracle.jbo.common.ListBindingDef;
import oracle.jbo.common.PropertyMetadata;
import oracle.jbo.common.ViewCriteriaImpl;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefWriter;
import oracle.jbo.server.security.XSPermissionHelper;

/**
 * The definition of a view object (root element &lt;ViewObject&gt;): its query, its entity usages
 * (EntityReference), its attributes (ViewAttributeDefImpl), bind variables, view criteria, view
 * accessors, list bindings and alternate keys, the class of its rows (ViewRowImpl by default) and
 * of its instances (ViewObjectImpl by default), and its fetch settings.
 * <p>
 * The query is either a full SQL statement (SQLQuery) or made of clauses: the select list
 * (SelectList, else built from the attributes), the FROM list (FromList, else built from the
 * entity usages, joined on their associations), the WHERE clause (Where) and ORDER BY (OrderBy).
 * <p>
 * XML form:
 * <pre>
 *   &lt;ViewObject Name="DeptView" ComponentClass="model.DeptViewImpl" RowClass="model.DeptViewRowImpl"
 *               SelectList="Dept.DEPTNO, Dept.DNAME" FromList="DEPT Dept" Where="Dept.DEPTNO &gt; 0"
 *               OrderBy="Dept.DEPTNO" BindingStyle="OracleName" FetchMode="FETCH_AS_NEEDED"
 *               FetchSize="10" MaxFetchSize="-1"&gt;
 *     &lt;EntityUsage Name="Dept" Entity="model.Dept"/&gt;
 *     &lt;EntityUsage Name="Loc" Entity="model.Loc" Reference="true" ReadOnly="true"
 *                  Association="model.DeptLocAssoc" SourceUsage="Dept" JoinType="LEFT OUTER JOIN"/&gt;
 *     &lt;ViewAttribute Name="Deptno" EntityUsage="Dept" EntityAttrName="Deptno"/&gt;
 *     &lt;ViewAttribute Name="Total" Expression="(SELECT COUNT(*) FROM EMP)" SQLType="NUMERIC"
 *                    Type="java.lang.Long"/&gt;
 *     &lt;Variable Name="pDeptno" Type="java.lang.Integer"/&gt;
 *     &lt;ViewCriteria Name="ByName"&gt;...&lt;/ViewCriteria&gt;
 *   &lt;/ViewObject&gt;
 * </pre>
 * Settings of the &lt;ViewObject&gt; element: Name, Extends (a view definition this one extends:
 * its contents are read first), ComponentClass, ComponentInterface, ClientProxyName,
 * RowClientProxyName, MsgBundleClass, RowClass, SQLQuery, SelectList, FromList, Where, OrderBy,
 * SelectListFlags, FromListFlags, WhereFlags, QueryHint, BindingStyle (Oracle, OracleName, JDBC;
 * Oracle when absent), FetchMode (FETCH_AS_NEEDED, FETCH_ALL), FetchSize, MaxFetchSize (-1: no
 * limit), ReadOnly, ManageRowsByKey, FetchAhead (true when absent), Passivate (false or None: not
 * saved; All: with its transient attributes), ViewLinkAccessorRetained, RuntimeSQLGeneration,
 * SelectAllAttributes (true when absent), FinderView, PLSQLView, EffectiveDated, IterMode. Children:
 * &lt;EntityUsage&gt; (Name, Entity, ReadOnly, Reference, Association, AssociationEnd: the end of
 * this usage's entity, SourceUsage: the usage joined to, JoinType: INNER JOIN, LEFT OUTER JOIN,
 * RIGHT OUTER JOIN, FULL OUTER JOIN), &lt;ViewAttribute&gt; (see ViewAttributeDefImpl),
 * &lt;ViewLinkAccessor Name ViewLink ViewLinkOtherEnd Type/&gt; (an accessor attribute of a view
 * link; ViewLinkOtherEnd names the link end of this view, Type oracle.jbo.RowIterator for a row
 * set, a Row class for one row), &lt;Variable&gt; (the bind variables),
 * &lt;ViewCriteria&gt;, &lt;DeclarativeWhereClause&gt; (the required criteria), &lt;SortCriteria&gt;,
 * &lt;ViewAccessor&gt;, &lt;ListBinding&gt;, &lt;AltKey Name&gt; with &lt;Attributes&gt;,
 * &lt;StaticList Rows Columns/&gt; (values from the message bundle), &lt;DataSource ClassName/&gt;,
 * &lt;Properties&gt;.
 */
public class ViewDefImpl extends ComponentDefImpl implements StructureDef, RowDef
{
    static final String EFFECTIVE_DATE_ATTR_NAME = EntityDefImpl.EFFECTIVE_DATE_ATTR_NAME;

    /** the select list set (SelectList), or null */
    String mSelect;
    /** the FROM list set (FromList), or null */
    String mFrom;
    /** the WHERE clause set (Where), or null */
    String mWhere;
    /** true when the attributes hold every primary key attribute of every entity usage */
    boolean mHasAllEOPKs;

    private String mOrderBy;
    private String mQuery;
    private boolean mFullSql;
    private String mQueryHint;
    private int mSelectFlags;
    private int mFromFlags;
    private int mWhereFlags;
    /**
     * These are the values used when neither the element nor a base sets them: fetch size 1, no
     * maximum (-1), passivation and fetch ahead on, and all attributes selected.
     */
    private byte mFetchMode = ViewObjectImpl.FETCH_AS_NEEDED;
    private short mFetchSize = 1;
    private int mMaxFetchSize = -1;
    private int mIterMode = 1;
    private boolean mReadOnly;
    private boolean mManageRowsByKey;
    private boolean mFetchAhead = true;
    private boolean mPassivationEnabled = true;
    private boolean mPassivateTransients;
    private boolean mViewLinkAccessorRetained;
    private boolean mRuntimeSQLGeneration;
    private boolean mSelectAllAttributes = true;
    private boolean mFinderView;
    private boolean mPLSQLView;
    private boolean mEffectiveDated;
    private boolean mDefaultVO;
    private String mRowClassName;
    private Class mRowClass;
    private String mRowClientProxyName;
    /**
     * -1 means the view is not a static list; isStatic tests for >= 0.
     */
    private int mStaticRows = -1;
    private int mStaticColumns;
    private EntityDefImpl.DataSourceDef mDataSourceDef;

    private final ArrayList mEntityRefs = new ArrayList(2);
    private final ArrayList mAttrs = new ArrayList();
    /**
     * This map is kept in step with mAttrs by putAttribute.
     */
    private HashMap mAttrsByName = new HashMap();
    private ViewAttributeDefImpl[] mAttrArray;
    private MapInfo[] mMapInfo;
    private boolean mDefResolved = true;
    private boolean mAssocsProcessed;
    private EntityAssociationReference[] mAssocRefs;
    private ViewAttributeDefImpl mEffDtAttr;
    private String mGeneratedSelect;

    private final LinkedHashMap mViewCriterias = new LinkedHashMap();
    private ViewCriteria mReqdVC;
    private SortCriteria[] mDBSortCriteria;
    private final ArrayList mAltKeys = new ArrayList(1);
    private ArrayList mExtendedDefs;

    public ViewDefImpl()
    {
        this(1, null);
    }

    public ViewDefImpl(int defScope, String name)
    {
        super(defScope);
        if (name != null)
        {
            setName(name);
        }
    }

    //
    // Finding definitions
    //

    /**
     * Finds (loading it when needed) the view definition of that full name; an unknown name raises
     * NoDefException.
     */
    public static ViewDefImpl findDefObject(String viewDefName)
    {
        // 111 is the value getDefTypeId returns.
        return (ViewDefImpl)MetaObjectManager.findMetaObject(viewDefName, 111, ViewDefImpl.class, true);
    }

    /**
     * As findDefObject, without the substitutions of definition names.
     */
    public static ViewDefImpl findDefObjectNoSub(String viewDefName)
    {
        return (ViewDefImpl)MetaObjectManager.findMetaObject(viewDefName, 111, ViewDefImpl.class, false);
    }

    public Class getBaseComponentClass()
    {
        return ViewObjectImpl.class;
    }

    public String getDefXMLElementTag()
    {
        return "ViewObject";
    }

    public int getDefTypeId()
    {
        return 111;
    }

    //
    // XML
    //

    public void loadXMLContents(DefElement xmlElement)
    {
        String name = xmlElement.readString("Name");
        String baseName = xmlElement.readString("Extends");
        if (baseName != null && baseName.length() > 0)
        {
            // The base's contents come first; this element then adds to and overrides them.
            loadXMLContents(MetaObjectManager.loadBaseElement(baseName));
            // Extends: the base's element is read into this same object first, and may itself
            // extend another definition. Everything read afterwards adds to those contents or
            // overrides them.
            ViewDefImpl baseDef = findDefObjectNoSub(baseName);
            setBaseDefObject(baseDef);
            // The link back from the base lets findDefForDiscrValues reach this definition from
            // its base.
            baseDef.addExtendedDefObject(this);
        }
        // The Name is set after the base's contents are read, so the base's Name does not stick.
        if (name != null)
        {
            setName(name);
        }
        ComponentDefImpl.loadFromXML(xmlElement, this);
        loadProperties(xmlElement);
        loadVariables(xmlElement);

        String strVal;
        if ((strVal = xmlElement.readString("RowClass")) != null)
        {
            // The class is reset so that it is found again from the new name on first use.
            mRowClassName = strVal;
            mRowClass = null;
        }
        if ((strVal = xmlElement.readString("RowClientProxyName")) != null)
            mRowClientProxyName = strVal;
        // Without SQLQuery, mFullSql keeps what the base set.
        if ((strVal = xmlElement.readString("SQLQuery")) != null)
        {
            mQuery = strVal;
            mFullSql = true;
        }
        if ((strVal = xmlElement.readString("SelectList")) != null)
            mSelect = strVal;
        if ((strVal = xmlElement.readString("FromList")) != null)
            mFrom = strVal;
        if ((strVal = xmlElement.readString("Where")) != null)
            mWhere = strVal;
        if ((strVal = xmlElement.readString("OrderBy")) != null)
            mOrderBy = strVal;
        if ((strVal = xmlElement.readString("QueryHint")) != null)
            mQueryHint = strVal;
        int intVal;
        // A value of 0 leaves the flags as they were, for example as inherited from the base.
        if ((intVal = xmlElement.readInt("SelectListFlags")) != 0)
            mSelectFlags = intVal;
        if ((intVal = xmlElement.readInt("FromListFlags")) != 0)
            mFromFlags = intVal;
        if ((intVal = xmlElement.readInt("WhereFlags")) != 0)
            mWhereFlags = intVal;
        if ((strVal = xmlElement.readString("BindingStyle")) != null)
            mBindingStyle = BaseSQLBuilderImpl.getBindingStyleValue(strVal);
        if ((strVal = xmlElement.readString("FetchMode")) != null)
            mFetchMode = readFetchMode(strVal);
        // The value is trimmed and parsed as a short, so a value outside the short range throws
        // NumberFormatException.
        if ((strVal = xmlElement.readString("FetchSize")) != null)
            mFetchSize = Short.parseShort(strVal.trim());
        if ((strVal = xmlElement.readString("MaxFetchSize")) != null)
            mMaxFetchSize = Integer.parseInt(strVal.trim());
        if ((strVal = xmlElement.readString("IterMode")) != null)
            mIterMode = Integer.parseInt(strVal.trim());
        if ((strVal = xmlElement.readString("Passivate")) != null)
        {
            // Matching ignores case. "false" or "None" turns passivation off. "All" turns it on
            // together with transients. Any other value turns it on without transients.
            mPassivationEnabled = !("false".equalsIgnoreCase(strVal) || "None".equalsIgnoreCase(strVal));
            mPassivateTransients = "All".equalsIgnoreCase(strVal);
        }
        if ((strVal = xmlElement.readString("FetchAhead")) != null)
            mFetchAhead = Boolean.valueOf(strVal.trim()).booleanValue();
        if ((strVal = xmlElement.readString("SelectAllAttributes")) != null)
            mSelectAllAttributes = Boolean.valueOf(strVal.trim()).booleanValue();
        // Flags are ORed, so a true inherited from a base cannot be turned off by the extending
        // element.
        mReadOnly |= xmlElement.readBoolean("ReadOnly");
        mManageRowsByKey |= xmlElement.readBoolean("ManageRowsByKey");
        mViewLinkAccessorRetained |= xmlElement.readBoolean("ViewLinkAccessorRetained");
        mRuntimeSQLGeneration |= xmlElement.readBoolean("RuntimeSQLGeneration");
        mFinderView |= xmlElement.readBoolean("FinderView");
        mPLSQLView |= xmlElement.readBoolean("PLSQLView");
        mEffectiveDated |= xmlElement.readBoolean("EffectiveDated");

        ArrayList elems = xmlElement.getChildrenList("EntityUsage");
        for (int i = 0; i < elems.size(); i++)
        {
            loadEntityUsage((DefElement)elems.get(i));
        }
        elems = xmlElement.getChildrenList("ViewAttribute");
        for (int i = 0; i < elems.size(); i++)
        {
            DefElement elem = (DefElement)elems.get(i);
            // An attribute of the same name as one already read, for instance from the base, keeps
            // that attribute's index and has it as its base definition.
            ViewAttributeDefImpl old = (ViewAttributeDefImpl)mAttrsByName.get(elem.readString("Name"));
            int index = (old != null) ? old.getIndex() : mAttrs.size();
            ViewAttributeDefImpl attr = ViewAttributeDefImpl.loadFromXML(elem, this, index);
            if (old != null)
            {
                attr.setBaseDefObject(old);
            }
            putAttribute(attr);
        }
        elems = xmlElement.getChildrenList("ViewLinkAccessor");
        for (int i = 0; i < elems.size(); i++)
        {
            loadViewLinkAccessor((DefElement)elems.get(i));
        }
        elems = xmlElement.getChildrenList("ViewAccessor");
        for (int i = 0; i < elems.size(); i++)
        {
            addViewAccessor(ViewAccessorDef.loadFromXML((DefElement)elems.get(i)));
        }
        loadListBindings(xmlElement);
        loadAltKeys(xmlElement);

        elems = xmlElement.getChildrenList("ViewCriteria");
        for (int i = 0; i < elems.size(); i++)
        {
            ViewCriteriaImpl vc = new ViewCriteriaImpl(MetaObjectManager.getSingleton(), this);
            vc.loadXMLContents((DefElement)elems.get(i));
            vc.setDirty(false);
            // A criteria of the same name read later, as in an extending definition, replaces the
            // earlier one. It is marked clean because it was just loaded.
            mViewCriterias.put(vc.getName(), vc);
        }
        DefElement elem = xmlElement.findChildElement("DeclarativeWhereClause");
        if (elem != null)
        {
            DeclarativeWhereClause dwc = new DeclarativeWhereClause();
            dwc.loadXMLContents(elem);
            mReqdVC = dwc.getViewCriteria();
        }
        elem = xmlElement.findChildElement("SortCriteria");
        if (elem != null)
        {
            DBSortCriteriaCollection sorts = new DBSortCriteriaCollection();
            sorts.loadXMLContents(elem);
            mDBSortCriteria = sorts.getSortCriteriaList();
        }
        elem = xmlElement.findChildElement("StaticList");
        if (elem != null)
        {
            mStaticRows = elem.readInt("Rows");
            mStaticColumns = elem.readInt("Columns");
        }
        elem = xmlElement.findChildElement("DataSource");
        if (elem != null)
        {
            mDataSourceDef = new EntityDefImpl.DataSourceDef(elem.readString("ClassName"));
        }
        // This runs after every usage and attribute is read, since the primary key check needs
        // both.
        attributesChanged();
    }

    private static byte readFetchMode(String str)
    {
        str = str.trim();
        // "FETCH_ALL" or "1" gives FETCH_ALL; any other value gives FETCH_AS_NEEDED.
        if ("FETCH_ALL".equalsIgnoreCase(str) || "1".equals(str))
            return ViewObjectImpl.FETCH_ALL;
        return ViewObjectImpl.FETCH_AS_NEEDED;
    }

    /**
     * Writes the fetch mode as FetchMode (FETCH_AS_NEEDED, FETCH_ALL or FETCH_DEFAULT).
     */
    static void writeFetchMode(DefWriter jos, int fetchMode)
    {
        String str;
        switch (fetchMode)
        {
            case ViewObjectImpl.FETCH_ALL:
                str = "FETCH_ALL";
                break;
            case ViewObjectImpl.FETCH_DEFAULT:
                str = "FETCH_DEFAULT";
                break;
            default:
                str = "FETCH_AS_NEEDED";
                break;
        }
        jos.writeString("FetchMode", str);
    }

    /**
     * Writes the maximum fetch size as MaxFetchSize (-1 for no limit).
     */
    static void writeMaxFetchSize(DefWriter jos, int maxFetchSize)
    {
        jos.writeInt("MaxFetchSize", maxFetchSize);
    }

    private void loadEntityUsage(DefElement elem)
    {
        String usageName = elem.readString("Name");
        String entityName = elem.readString("Entity");
        // Both Name and Entity are required for a usage.
        if (usageName == null || entityName == null)
        {
            throw new PersistenceException("26012", new String[] { getName() });
        }
        EntityReference eRef = doAddEntityUsage(usageName, EntityDefImpl.findDefObject(entityName),
                                                elem.readBoolean("ReadOnly"), elem.readBoolean("Reference"));
        String joinType = elem.readString("JoinType");
        if (joinType != null)
        {
            eRef.setJoinType(joinTypeOf(joinType));
        }
        String assocName = elem.readString("Association");
        if (assocName != null)
        {
            // The association is resolved later, in processEntityAssociations, because the source
            // usage may appear after this usage. Resetting the flag makes that happen again.
            mUsageAssocs.put(usageName, new String[] { assocName, elem.readString("AssociationEnd"),
                                                       elem.readString("SourceUsage") });
            mAssocsProcessed = false;
        }
    }

    /** usage name -> { association name, association end of the usage, source usage name } */
    private final HashMap mUsageAssocs = new HashMap(2);

    private static int joinTypeOf(String str)
    {
        // The check is on trimmed, upper-cased prefixes, so "left outer join" and "LEFT JOIN" both
        // give 2. An unrecognised text gives 0.
        String s = str.trim().toUpperCase();
        if (s.startsWith("LEFT"))
            return 2;
        if (s.startsWith("RIGHT"))
            return 3;
        if (s.startsWith("FULL"))
            return 4;
        if (s.startsWith("INNER"))
            return 1;
        return 0;
    }

    private void loadViewLinkAccessor(DefElement elem)
    {
        String name = elem.readString("Name");
        ViewAttributeDefImpl old = (ViewAttributeDefImpl)mAttrsByName.get(name);
        int index = (old != null) ? old.getIndex() : mAttrs.size();
        AttributeDefImpl accessor = AssociationDefImpl.loadViewLinkFromXML(elem, this, index);
        ViewAttributeDefImpl attr =
            new ViewAttributeDefImpl(name, null, accessor, index, accessor.getAttributeKind(), null, false, null,
                                     null, null, null, this);
        attr.setUpdateableFlag(accessor.getUpdateableFlag());
        putAttribute(attr);
    }

    private void loadAltKeys(DefElement xmlElement)
    {
        ArrayList elems = xmlElement.getChildrenList("AltKey");
        for (int i = 0; i < elems.size(); i++)
        {
            DefElement elem = (DefElement)elems.get(i);
            ArrayList names = elem.readStringArrayList("Attributes");
            ArrayList attrs = new ArrayList(names != null ? names.size() : 0);
            for (int j = 0; names != null && j < names.size(); j++)
            {
                // The attribute names may be qualified; only the last part is kept. Alternate key
                // indexes start at 1 and follow the order of the AltKey elements.
                attrs.add(JboNameUtil.getLastPartOfName((String)names.get(j)));
            }
            mAltKeys.add(new AltKeyDef(elem.readString("Name"), mAltKeys.size() + 1, attrs));
        }
    }

    void addExtendedDefObject(ViewDefImpl def)
    {
        // Extending definitions may be registered from different threads. Each one is recorded
        // once.
        synchronized (this)
        {
            if (mExtendedDefs == null)
            {
                mExtendedDefs = new ArrayList(2);
            }
            if (!mExtendedDefs.contains(def))
            {
                mExtendedDefs.add(def);
            }
        }
    }

    //
    // Building at run time
    //

    /**
     * Adds the entity usage <code>usageName</code> of the entity definition of that full name.
     */
    public EntityReference addEntityUsage(String usageName, String entityDefName, boolean readOnly)
    {
        return doAddEntityUsage(usageName, EntityDefImpl.findDefObject(entityDefName), readOnly, false);
    }

    private EntityReference doAddEntityUsage(String usageName, EntityDefImpl entityDef, boolean readOnly,
                                             boolean reference)
    {
        EntityReference old = getEntityReference(usageName);
        // A redefined usage keeps the position of the old one, so the order indexes held by the
        // view attributes and MapInfo stay valid.
        int orderIndex = (old != null) ? old.getOrderIndex() : mEntityRefs.size();
        EntityReference eRef = new EntityReference(usageName, entityDef, this, orderIndex, readOnly, reference);
        if (old != null)
        {
            // A usage redefined by an extending definition (a sub-entity): its attributes are
            // mapped again, by name, to the attributes of the new entity.
            mEntityRefs.set(orderIndex, eRef);
            for (int i = 0; i < mAttrs.size(); i++)
            {
                ViewAttributeDefImpl attr = (ViewAttributeDefImpl)mAttrs.get(i);
                if (attr.getEntityReference() == old)
                {
                    // If the new entity has no attribute of that name, the old entity attribute is
                    // kept.
                    AttributeDefImpl eoAttr = entityDef.getAttributeDefImpl(attr.getAttributeDefImpl().getName());
                    ViewAttributeDefImpl newAttr = createEntityViewAttribute(attr.getName(), attr.getAliasName(), eRef,
                                                                             eoAttr != null ? eoAttr : attr.getAttributeDefImpl(),
                                                                             attr.getIndex());
                    newAttr.setBaseDefObject(attr);
                    putAttribute(newAttr);
                }
            }
        }
        else
        {
            mEntityRefs.add(eRef);
        }
        // Any change to the usages invalidates the joins and the primary key check.
        mAssocsProcessed = false;
        attributesChanged();
        return eRef;
    }

    /**
     * Adds a view attribute for each queried or transient attribute of the entity of the usage,
     * named as the entity attributes.
     */
    public void addAllEntityAttributes(String usageName)
    {
        EntityReference eRef = getEntityReference(usageName);
        if (eRef == null)
        {
            throw new NoDefException(111, usageName, getName());
        }
        AttributeDefImpl[] eoAttrs = eRef.getEntityDef().getAttributeDefImpls();
        for (int i = 0; i < eoAttrs.length; i++)
        {
            byte kind = eoAttrs[i].getAttributeKind();
            if ((kind == 0 || kind == 1 || kind == 3) && !(eoAttrs[i] instanceof AssociationDefImpl)
                && mAttrsByName.get(eoAttrs[i].getName()) == null)
            {
                putAttribute(createEntityViewAttribute(eoAttrs[i].getName(), null, eRef, eoAttrs[i], mAttrs.size()));
            }
        }
        attributesChanged();
    }

    /**
     * A view attribute mapped to the entity attribute eoAttr of the usage eRef: kind 0 for a
     * queried attribute (1 for an SQL expression), 5 for a transient one.
     */
    ViewAttributeDefImpl createEntityViewAttribute(String name, String aliasName, EntityReference eRef,
                                                   AttributeDefImpl eoAttr, int index)
    {
        byte eoKind = eoAttr.getAttributeKind();
        byte kind = (eoKind == 0 || eoKind == 1) ? eoKind : (byte)5;
        return new ViewAttributeDefImpl(name, aliasName, eoAttr, index, kind, null, false, null, eRef, null, null,
                                        this);
    }

    /**
     * Adds (or, under an existing name, replaces) an attribute of this definition.
     */
    private void putAttribute(ViewAttributeDefImpl attr)
    {
        int index = attr.getIndex();
        ViewAttributeDefImpl old = (ViewAttributeDefImpl)mAttrsByName.get(attr.getName());
        // A replacement takes the old attribute's index. A new attribute goes to the end. Either
        // way its own index is overwritten, so an attribute's index always equals its position in
        // mAttrs.
        if (old != null)
        {
            index = old.getIndex();
            attr.setIndex(index);
            mAttrs.set(index, attr);
        }
        else
        {
            attr.setIndex(mAttrs.size());
            mAttrs.add(attr);
        }
        mAttrsByName.put(attr.getName(), attr);
        // The cached arrays and the generated select list depend on the attributes, so they are
        // rebuilt on next use.
        mAttrArray = null;
        mMapInfo = null;
        mGeneratedSelect = null;
    }

    /**
     * Adds an attribute for a column of the query (a full SQL query's result column): kind 1, the
     * column as its expression and alias.
     */
    public ViewAttributeDefImpl addSQLDerivedAttrDef(String name, String columnName, Class javaType, int sqlType)
    {
        ViewAttributeDefImpl attr = new ViewAttributeDefImpl(name, columnName, null, mAttrs.size(), (byte)1,
                                                             javaType, false, columnName, null, null, null, this);
        attr.setSQLType(sqlType);
        attr.setUpdateableFlag((byte)2);
        putAttribute(attr);
        attributesChanged();
        return attr;
    }

    /**
     * Whether the attributes of this definition are known; a definition made at run time from
     * SQL alone takes its attributes from the query's columns (ViewUsageHelper, with
     * addSQLDerivedAttrDef) when first used.
     */
    public boolean isDefResolved()
    {
        // This is a definition built from SQL alone that has no attributes or usages yet.
        if (mDefResolved && mAttrs.isEmpty() && mEntityRefs.isEmpty()
            && ((mQuery != null && mQuery.length() > 0) || (mSelect != null && mSelect.length() > 0)))
        {
            // SQL without attributes: they are still to be read from the query's columns
            return false;
        }
        return mDefResolved;
    }

    public void setDefResolved(boolean resolved)
    {
        mDefResolved = resolved;
    }

    /**
     * Works out what depends on the set of attributes and usages.
     */
    private void attributesChanged()
    {
        mAttrArray = null;
        mMapInfo = null;
        mGeneratedSelect = null;
        // With no usages the result is false. For example, with usages Dept (key Deptno) and Emp
        // (key Empno) and a view attribute only for Deptno, the result is false.
        boolean hasAll = mEntityRefs.size() > 0;
        for (int i = 0; hasAll && i < mEntityRefs.size(); i++)
        {
            EntityReference eRef = (EntityReference)mEntityRefs.get(i);
            AttributeDefImpl[] keys = eRef.getEntityDef().getPrimaryKeys();
            for (int k = 0; hasAll && k < keys.length; k++)
            {
                hasAll = (viewAttrFor(eRef, keys[k]) != null);
            }
        }
        mHasAllEOPKs = hasAll;
    }

    /**
     * Resolves the entity associations between the usages once the definition is complete.
     */
    public void resolveDefObject()
    {
        processEntityAssociations();
        setObjectResolved(true);
    }

    void setDefForComponent(ComponentObjectImpl comp)
    {
        if (!isObjectResolved())
        {
            resolveDefObject();
        }
    }

    /**
     * Makes the association references that join the usages: for each usage with an Association
     * and a SourceUsage, one that relates the source usage (at the end of the source usage's
     * entity) to that usage (at the other end); the source usage's attributes mapped to its end's
     * attributes are then the foreign keys of the join.
     */
    public synchronized void processEntityAssociations()
    {
        if (mAssocsProcessed)
        {
            return;
        }
        // The flag is set before the work and reset by any later change to the usages or
        // associations.
        mAssocsProcessed = true;
        ArrayList refs = new ArrayList(mUsageAssocs.size());
        for (int i = 0; i < mEntityRefs.size(); i++)
        {
            EntityReference eRef = (EntityReference)mEntityRefs.get(i);
            String[] assoc = (String[])mUsageAssocs.get(eRef.getName());
            if (assoc == null)
            {
                continue;
            }
            EntityAssociation ea = EntityAssociation.findEntityAssociation(assoc[0]);
            // If SourceUsage is named, that usage is taken. Otherwise it is the first other usage
            // that owns the opposite end.
            EntityReference srcRef = (assoc[2] != null) ? getEntityReference(assoc[2]) : findUsageOfOtherEnd(ea, eRef);
            if (srcRef == null)
            {
                throw new PersistenceException("26038", new String[] { getName(), assoc[0], eRef.getName() });
            }
            // If AssociationEnd is named, that end is taken. Otherwise it is the end owned by this
            // usage's entity, with the destination end tried first.
            AssociationEnd myEnd = (assoc[1] != null) ? ea.findEndByName(assoc[1]) : endOwnedBy(ea, eRef, null);
            if (myEnd == null)
            {
                throw new PersistenceException("26038", new String[] { getName(), assoc[0], eRef.getName() });
            }
            AssociationEnd srcEnd = (myEnd == ea.getSourceEnd()) ? ea.getDestinationEnd() : ea.getSourceEnd();
            EntityAssociationReference aRef = (EntityAssociationReference)
                ComponentObjectImpl.createRef(eRef.getName() + "_" + JboNameUtil.getLastPartOfName(assoc[0]), ea);
            aRef.setEndName(srcEnd.getName());
            aRef.setOtherEndName(myEnd.getName());
            aRef.setEntityReference(srcRef);
            aRef.setOtherEntityReference(eRef);
            // The usages of one view definition know the joins between them (not the view links).
            srcRef.addAssociationReference(aRef);
            eRef.addAssociationReference(aRef);
            refs.add(aRef);

            // The source usage's attributes mapped to the source end's attributes are marked as
            // the join's foreign keys.
            AttributeDefImpl[] fkAttrs = srcEnd.getAttributeDefImpls();
            for (int k = 0; fkAttrs != null && k < fkAttrs.length; k++)
            {
                ViewAttributeDefImpl vAttr = viewAttrFor(srcRef, fkAttrs[k]);
                if (vAttr != null)
                {
                    vAttr.addEntityAssociationReference(aRef);
                }
            }
        }
        // The result is null when no usage is joined.
        mAssocRefs = refs.isEmpty() ? null
                     : (EntityAssociationReference[])refs.toArray(new EntityAssociationReference[refs.size()]);
    }

    private EntityReference findUsageOfOtherEnd(EntityAssociation ea, EntityReference eRef)
    {
        AssociationEnd myEnd = endOwnedBy(ea, eRef, null);
        AssociationEnd otherEnd = (myEnd == ea.getSourceEnd()) ? ea.getDestinationEnd() : ea.getSourceEnd();
        for (int i = 0; i < mEntityRefs.size(); i++)
        {
            EntityReference ref = (EntityReference)mEntityRefs.get(i);
            if (ref != eRef && ownsEnd(ref, otherEnd))
            {
                return ref;
            }
        }
        return null;
    }

    private static AssociationEnd endOwnedBy(EntityAssociation ea, EntityReference eRef, AssociationEnd not)
    {
        // The destination end is tried first, so an association between an entity and itself
        // resolves to its destination end.
        if (ea.getDestinationEnd() != not && ownsEnd(eRef, ea.getDestinationEnd()))
        {
            return ea.getDestinationEnd();
        }
        if (ea.getSourceEnd() != not && ownsEnd(eRef, ea.getSourceEnd()))
        {
            return ea.getSourceEnd();
        }
        return null;
    }

    private static boolean ownsEnd(EntityReference eRef, AssociationEnd end)
    {
        DefObject owner = (end != null) ? end.getOwner() : null;
        // An end counts as owned only when its owner is an entity definition for which
        // isBaseDefFor holds against the usage's entity.
        return (owner instanceof EntityDefImpl) && ((EntityDefImpl)owner).isBaseDefFor(eRef.getEntityDef());
    }

    /**
     * The association references that join the usages, or null.
     */
    public EntityAssociationReference[] getEntityAssociationReferences()
    {
        // The joins are resolved on first use.
        processEntityAssociations();
        return mAssocRefs;
    }

    //
    // Entity usages
    //

    /**
     * The entity usages in order (an empty array when there are none).
     */
    public EntityReference[] getEntityReferences()
    {
        return (EntityReference[])mEntityRefs.toArray(new EntityReference[mEntityRefs.size()]);
    }

    /**
     * The usages of the given attributes' entities, each once, in usage order.
     */
    public EntityReference[] getEntityReferences(AttributeDef[] attrDefs)
    {
        ArrayList refs = new ArrayList(mEntityRefs.size());
        for (int i = 0; i < mEntityRefs.size(); i++)
        {
            EntityReference eRef = (EntityReference)mEntityRefs.get(i);
            for (int j = 0; attrDefs != null && j < attrDefs.length; j++)
            {
                if (attrDefs[j] instanceof ViewAttributeDefImpl
                    && ((ViewAttributeDefImpl)attrDefs[j]).getEntityReference() == eRef)
                {
                    // A usage is listed once as soon as any attribute maps to it.
                    refs.add(eRef);
                    break;
                }
            }
        }
        return (EntityReference[])refs.toArray(new EntityReference[refs.size()]);
    }

    /**
     * The usage of that index, or null.
     */
    public EntityReference getEntityReference(int index)
    {
        return (index >= 0 && index < mEntityRefs.size()) ? (EntityReference)mEntityRefs.get(index) : null;
    }

    /**
     * The usage of that name, or null.
     */
    public EntityReference getEntityReference(String usageName)
    {
        for (int i = 0; usageName != null && i < mEntityRefs.size(); i++)
        {
            EntityReference eRef = (EntityReference)mEntityRefs.get(i);
            if (usageName.equals(eRef.getName()))
            {
                return eRef;
            }
        }
        return null;
    }

    /**
     * The position of the usage (of this definition, or of the usage of the same name), or -1.
     */
    public int getEntityIndex(EntityReference eRef)
    {
        if (eRef == null)
        {
            return -1;
        }
        int index = mEntityRefs.indexOf(eRef);
        if (index < 0)
        {
            // A usage of another definition, such as the base, is matched by name.
            EntityReference mine = getEntityReference(eRef.getName());
            index = (mine != null) ? mine.getOrderIndex() : -1;
        }
        return index;
    }

    public int getEntityDefCount()
    {
        return mEntityRefs.size();
    }

    public EntityDefImpl getEntityDef(int index)
    {
        EntityReference eRef = getEntityReference(index);
        return (eRef != null) ? eRef.getEntityDef() : null;
    }

    /**
     * The entity of a usage whose entity is the definition of that full name, or extends it; null
     * when no usage has one.
     */
    public EntityDefImpl getEntityDef(String entityDefName)
    {
        for (int i = 0; entityDefName != null && i < mEntityRefs.size(); i++)
        {
            EntityDefImpl eDef = ((EntityReference)mEntityRefs.get(i)).getEntityDef();
            // The walk goes up the base chain and stops on a definition that is its own base. It
            // returns the usage's entity, not the matching base.
            for (Object cur = eDef; cur instanceof EntityDefImpl; cur = ((EntityDefImpl)cur).getBaseDefObject())
            {
                if (entityDefName.equals(((EntityDefImpl)cur).getFullName()))
                {
                    return eDef;
                }
                if (((EntityDefImpl)cur).getBaseDefObject() == cur)
                {
                    break;
                }
            }
        }
        return null;
    }

    /**
     * The entities of the usages, in usage order.
     */
    public EntityDefImpl[] getEntityDefs()
    {
        EntityDefImpl[] defs = new EntityDefImpl[mEntityRefs.size()];
        for (int i = 0; i < defs.length; i++)
        {
            defs[i] = getEntityDef(i);
        }
        return defs;
    }

    /**
     * The attributes mapped to entity usages.
     */
    public ViewAttributeDefImpl[] getEntityReferenceAttributes()
    {
        ArrayList attrs = new ArrayList(mAttrs.size());
        for (int i = 0; i < mAttrs.size(); i++)
        {
            ViewAttributeDefImpl attr = (ViewAttributeDefImpl)mAttrs.get(i);
            if (attr.getEntityAttributeDef() != null)
            {
                attrs.add(attr);
            }
        }
        return (ViewAttributeDefImpl[])attrs.toArray(new ViewAttributeDefImpl[attrs.size()]);
    }

    /**
     * The names of the attributes mapped to the primary key attributes of the usage's entity.
     */
    public ArrayList getKeyViewAttrs(EntityReference eRef)
    {
        ArrayList names = new ArrayList(2);
        AttributeDefImpl[] keys = eRef.getEntityDef().getPrimaryKeys();
        for (int k = 0; k < keys.length; k++)
        {
            ViewAttributeDefImpl attr = viewAttrFor(eRef, keys[k]);
            if (attr != null)
            {
                names.add(attr.getName());
            }
        }
        return names;
    }

    /**
     * The attribute mapped to that entity attribute of the usage, or null.
     */
    private ViewAttributeDefImpl viewAttrFor(EntityReference eRef, AttributeDefImpl eoAttr)
    {
        for (int i = 0; i < mAttrs.size(); i++)
        {
            ViewAttributeDefImpl attr = (ViewAttributeDefImpl)mAttrs.get(i);
            if (attr.getEntityReference() == eRef && sameEntityAttr(attr.getEntityAttributeDef(), eoAttr))
            {
                return attr;
            }
        }
        return null;
    }

    /**
     * True for the same entity attribute, or the attribute of the same index and name in an entity
     * definition that extends the other's (or is extended by it).
     */
    private static boolean sameEntityAttr(AttributeDefImpl a, AttributeDefImpl b)
    {
        if (a == null || b == null)
        {
            return false;
        }
        if (a == b)
        {
            return true;
        }
        // Distinct attributes match only when both index and name agree.
        if (a.getIndex() != b.getIndex() || !a.getName().equals(b.getName()))
        {
            return false;
        }
        // The two entity definitions must be related through isBaseDefFor, in either direction.
        EntityDefImpl da = a.getEntityDef(), db = b.getEntityDef();
        return da != null && db != null && (da.isBaseDefFor(db) || db.isBaseDefFor(da));
    }

    /**
     * The indexes of the attributes mapped to the entity attribute (an empty array when none).
     */
    public int[] viewAttrsForEntityAttr(AttributeDefImpl eoAttr)
    {
        ArrayList found = null;
        for (int i = 0; eoAttr != null && i < mAttrs.size(); i++)
        {
            ViewAttributeDefImpl attr = (ViewAttributeDefImpl)mAttrs.get(i);
            if (sameEntityAttr(attr.getEntityAttributeDef(), eoAttr))
            {
                if (found == null)
                {
                    found = new ArrayList(2);
                }
                found.add(Integer.valueOf(i));
            }
        }
        return toIntArray(found);
    }

    /**
     * The indexes of the attributes mapped to attributes of usages whose entity is eoDef or one it
     * extends (an empty array when none).
     */
    public int[] viewAttrsForEntityDef(EntityDefImpl eoDef)
    {
        ArrayList found = null;
        for (int i = 0; eoDef != null && i < mAttrs.size(); i++)
        {
            ViewAttributeDefImpl attr = (ViewAttributeDefImpl)mAttrs.get(i);
            EntityReference eRef = attr.getEntityReference();
            if (eRef != null && attr.getEntityAttributeDef() != null && eRef.getEntityDef().isBaseDefFor(eoDef))
            {
                if (found == null)
                {
                    found = new ArrayList(4);
                }
                found.add(Integer.valueOf(i));
            }
        }
        return toIntArray(found);
    }

    private static int[] toIntArray(ArrayList list)
    {
        if (list == null)
        {
            return new int[0];
        }
        int[] ints = new int[list.size()];
        for (int i = 0; i < ints.length; i++)
        {
            ints[i] = ((Integer)list.get(i)).intValue();
        }
        return ints;
    }

    /**
     * A usage whose entity rows are only read: true when the definition says so, or when it has
     * usages and every one is read-only.
     */
    public boolean isReadOnly()
    {
        if (mReadOnly)
        {
            return true;
        }
        // Without usages, and without the ReadOnly flag, the definition is not read-only.
        if (mEntityRefs.isEmpty())
        {
            return false;
        }
        for (int i = 0; i < mEntityRefs.size(); i++)
        {
            if (!((EntityReference)mEntityRefs.get(i)).isReadOnly())
            {
                return false;
            }
        }
        return true;
    }

    /**
     * True when rows can only come through the entities (their entity has no table and there is
     * no query of the view's own).
     */
    public boolean isQueryThruEntity()
    {
        // A full SQL query or a FROM list that has been set always gives the view a query of its
        // own.
        if (mEntityRefs.isEmpty() || mFullSql || (mFrom != null && mFrom.length() > 0))
        {
            return false;
        }
        for (int i = 0; i < mEntityRefs.size(); i++)
        {
            if (getEntityDef(i).getSource() != null)
            {
                return false;
            }
        }
        return true;
    }

    //
    // Attributes
    //

    private ViewAttributeDefImpl[] getAttrArray()
    {
        // A local copy is used, so a concurrent reset of the cache cannot make this return null.
        ViewAttributeDefImpl[] attrs = mAttrArray;
        if (attrs == null)
        {
            attrs = (ViewAttributeDefImpl[])mAttrs.toArray(new ViewAttributeDefImpl[mAttrs.size()]);
            mAttrArray = attrs;
        }
        return attrs;
    }

    public AttributeDef[] getAttributeDefs()
    {
        return getAttrArray();
    }

    public AttributeDefImpl[] getAttributeDefImpls()
    {
        return getAttrArray();
    }

    public int getAttributeCount()
    {
        return mAttrs.size();
    }

    public AttributeDef getAttributeDef(int index)
    {
        return (index >= 0 && index < mAttrs.size()) ? (AttributeDef)mAttrs.get(index) : null;
    }

    /**
     * The attribute of that name; NoDefException when there is none.
     */
    public AttributeDef findAttributeDef(String name)
    {
        AttributeDef attr = lookupAttributeDef(name);
        if (attr == null)
        {
            throw new NoDefException(131, name, getName());
        }
        return attr;
    }

    /**
     * The attribute of that name, or null.
     */
    public AttributeDef lookupAttributeDef(String name)
    {
        return (name != null) ? (AttributeDef)mAttrsByName.get(name) : null;
    }

    public int getAttributeIndexOf(String name)
    {
        AttributeDef attr = lookupAttributeDef(name);
        return (attr != null) ? attr.getIndex() : -1;
    }

    /**
     * The full name of the attribute of that index: &lt;definition full name&gt;.&lt;attribute&gt;.
     */
    public String getFullAttributeDefImplName(int index)
    {
        AttributeDef attr = getAttributeDef(index);
        return (attr != null) ? getFullName() + "." + attr.getName() : null;
    }

    public String getFullAttributeDefImplName(ViewAttributeDefImpl attrRef)
    {
        return (attrRef != null) ? getFullName() + "." + attrRef.getName() : null;
    }

    /**
     * The number of values a row keeps itself (one slot per attribute; those stored in entities
     * leave theirs empty).
     */
    public int getCalculatedAttributeCount()
    {
        return mAttrs.size();
    }

    /**
     * Where each attribute's value lives: for an attribute mapped to an entity, the entity
     * attribute index and the usage index; for any other, its own slot (its index) and -1.
     */
    public MapInfo[] getMapInfo()
    {
        MapInfo[] maps = mMapInfo;
        if (maps == null)
        {
            ViewAttributeDefImpl[] attrs = getAttrArray();
            maps = new MapInfo[attrs.length];
            for (int i = 0; i < attrs.length; i++)
            {
                AttributeDefImpl eoAttr = attrs[i].getEntityAttributeDef();
                // For example, view attribute 3 mapped to entity attribute 5 of usage 1 gives (5,
                // 1), and unmapped view attribute 7 gives (7, -1).
                maps[i] = (eoAttr != null) ? new MapInfo(eoAttr.getIndex(), attrs[i].getEntityReference().getOrderIndex())
                                           : new MapInfo(i, -1);
            }
            mMapInfo = maps;
        }
        return maps;
    }

    /**
     * The attributes mapped to discriminator attributes of the entities, or null.
     */
    public AttributeDefImpl[] getDiscrColumns()
    {
        ArrayList discr = null;
        for (int i = 0; i < mAttrs.size(); i++)
        {
            ViewAttributeDefImpl attr = (ViewAttributeDefImpl)mAttrs.get(i);
            if (attr.isDiscrColumn())
            {
                if (discr == null)
                {
                    discr = new ArrayList(1);
                }
                discr.add(attr);
            }
        }
        return (discr != null) ? (AttributeDefImpl[])discr.toArray(new AttributeDefImpl[discr.size()]) : null;
    }

    /**
     * True when definitions extending this one are loaded.
     */
    public boolean hasExtendedDefObjects()
    {
        return mExtendedDefs != null && mExtendedDefs.size() > 0;
    }

    /**
     * The definition (this one or one that extends it; with recurse, at any depth) whose
     * discriminator attributes have the given values as their defaults; the most derived match
     * wins. Null when none matches.
     */
    public DefObject findDefForDiscrValues(Object[] discrValues, boolean recurse)
    {
        ArrayList exts = mExtendedDefs;
        // Extending definitions are tried before this one, so the most derived match wins. Among
        // siblings, the first one in load order that matches wins.
        for (int i = 0; exts != null && i < exts.size(); i++)
        {
            ViewDefImpl ext = (ViewDefImpl)exts.get(i);
            DefObject found = recurse ? ext.findDefForDiscrValues(discrValues, true)
                                      : (ext.matchesDiscrValues(discrValues) ? ext : null);
            if (found != null)
            {
                return found;
            }
        }
        return matchesDiscrValues(discrValues) ? this : null;
    }

    private boolean matchesDiscrValues(Object[] discrValues)
    {
        AttributeDefImpl[] discr = getDiscrColumns();
        // There is no match when the definition has no discriminators, or when fewer values than
        // discriminators are given.
        if (discr == null || discrValues == null || discrValues.length < discr.length)
        {
            return false;
        }
        for (int k = 0; k < discr.length; k++)
        {
            Object dflt = discr[k].getDefaultValue();
            Object val = discrValues[k];
            // The value is converted to the attribute's Java type before equals. A null value
            // matches only a null default.
            if (val != null && dflt != null)
            {
                val = discr[k].convertToJava(val);
            }
            if (val == null ? dflt != null : !val.equals(dflt))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * The attribute holding the access control ids of a row (one mapped to the data security
     * attribute of its entity), or null.
     */
    ViewAttributeDefImpl getDataSecurityAttribute()
    {
        for (int i = 0; i < mAttrs.size(); i++)
        {
            ViewAttributeDefImpl attr = (ViewAttributeDefImpl)mAttrs.get(i);
            AttributeDefImpl eoAttr = attr.getEntityAttributeDef();
            if ((eoAttr != null && eoAttr.isDataSecurity()) || attr.isDataSecurity())
            {
                return attr;
            }
        }
        return null;
    }

    //
    // Query
    //

    public boolean isFullSql()
    {
        return mFullSql;
    }

    public void setFullSql(boolean fullSql)
    {
        mFullSql = fullSql;
    }

    /**
     * The full SQL query, or null.
     */
    public String getQuery()
    {
        return mQuery;
    }

    public void setQuery(String query)
    {
        mQuery = query;
    }

    /**
     * True when there is SQL to run: a full query, or a select and FROM list.
     */
    boolean hasQuery()
    {
        if (mQuery != null && mQuery.length() > 0)
        {
            return true;
        }
        String sel = getSelectClause();
        String from = getFromClause();
        return sel != null && sel.length() > 0 && from != null && from.length() > 0;
    }

    /**
     * The statement of the full query (or, without one, SELECT and FROM of the clauses), its bind
     * variables counted after noBindVars.
     */
    StmtWithBindVars getQueryStmt(int noBindVars, SQLBuilder sqlBuilder)
    {
        String stmt = mQuery;
        if (stmt == null || stmt.length() == 0)
        {
            String sel = getSelectClause();
            String from = getFromClause(sqlBuilder);
            // For example, "Dept.DEPTNO" and "DEPT Dept" give "SELECT Dept.DEPTNO FROM DEPT Dept".
            // The statement is null when either part is missing.
            stmt = (sel != null && sel.length() > 0 && from != null && from.length() > 0)
                   ? "SELECT " + sel + " FROM " + from : null;
        }
        return new StmtWithBindVars(stmt, noBindVars);
    }

    /**
     * The select list: the one set, else the queried columns of the selected attributes.
     */
    public String getSelectClause()
    {
        // A select list that has been set is returned as it is, even when empty.
        if (mSelect != null)
        {
            return mSelect;
        }
        String sel = mGeneratedSelect;
        if (sel == null)
        {
            sel = buildDefaultSelect(getAttrArray());
            mGeneratedSelect = sel;
        }
        return sel;
    }

    public void setSelectClause(String selectClause)
    {
        mSelect = selectClause;
    }

    /**
     * The select list of the given attributes: for each selected attribute of kind 0 or 1, its
     * column for the query (an SQL expression followed by its alias), comma separated; null when
     * none is queried.
     */
    static String buildDefaultSelect(AttributeDef[] attrDefs)
    {
        StringBuffer buf = new StringBuffer(20 * (attrDefs != null ? attrDefs.length : 0));
        for (int i = 0; attrDefs != null && i < attrDefs.length; i++)
        {
            AttributeDef attr = attrDefs[i];
            byte kind = attr.getAttributeKind();
            if ((kind != 0 && kind != 1) || !attr.isSelected())
            {
                continue;
            }
            String col = attr.getColumnNameForQuery();
            if (col == null)
            {
                continue;
            }
            if (buf.length() > 0)
            {
                buf.append(", ");
            }
            buf.append(col);
            if (attr instanceof ViewAttributeDefImpl)
            {
                ViewAttributeDefImpl vAttr = (ViewAttributeDefImpl)attr;
                String alias = vAttr.getAliasName();
                // Only an SQL-expression attribute with no entity attribute gets an alias, and
                // only when the alias differs from the column. For example, "SAL*12" with alias
                // "ANNUAL" gives "SAL*12 AS ANNUAL".
                if (kind == 1 && vAttr.getEntityAttributeDef() == null && alias != null && !alias.equals(col))
                {
                    buf.append(" AS ").append(alias);
                }
            }
        }
        return (buf.length() > 0) ? buf.toString() : null;
    }

    /**
     * The FROM list set, else the one built from the entity usages.
     */
    public String getFromClause()
    {
        return getFromClause(null);
    }

    /**
     * The FROM list set, else the tables of the entity usages joined on their associations (by
     * the SQL builder).
     */
    public String getFromClause(SQLBuilder sqlBuilder)
    {
        if (mFrom != null)
        {
            return mFrom;
        }
        return buildFromClause(mEntityRefs, sqlBuilder);
    }

    /**
     * A FROM list that is just the source of the one entity usage is given the usage's name as its
     * alias, the name the view's columns are qualified with.
     */
    public void setFromClause(String fromClause)
    {
        // For example, "DEPT" with the single usage Dept becomes "DEPT Dept". Any other FROM list
        // is stored as given.
        if (fromClause != null && mEntityRefs.size() == 1 && fromClause.equals(getEntityDef(0).getSource()))
        {
            fromClause = fromClause + " " + ((EntityReference)mEntityRefs.get(0)).getName();
        }
        mFrom = fromClause;
    }

    /**
     * The FROM list for the given attributes: the usages of their entities, joined.
     */
    public String buildDefaultFrom(AttributeDef[] attrDefs, SQLBuilder sqlBuilder)
    {
        EntityReference[] eRefs = getEntityReferences(attrDefs);
        ArrayList list = new ArrayList(eRefs.length);
        for (int i = 0; i < eRefs.length; i++)
        {
            list.add(eRefs[i]);
        }
        return buildFromClause(list, sqlBuilder);
    }

    private String buildFromClause(List eRefs, SQLBuilder sqlBuilder)
    {
        // One usage without a table leaves no FROM list at all. The same holds when there are no
        // usages.
        for (int i = 0; i < eRefs.size(); i++)
        {
            if (((EntityReference)eRefs.get(i)).getEntityDef().getSource() == null)
            {
                return null;
            }
        }
        if (eRefs.isEmpty())
        {
            return null;
        }
        // The join conditions come from the association references, so those must exist first.
        processEntityAssociations();
        StringBuffer buf = new StringBuffer(30 * eRefs.size());
        if (sqlBuilder instanceof BaseSQLBuilderImpl)
        {
            ((BaseSQLBuilderImpl)sqlBuilder).buildDefaultViewObjectFromClause(buf, eRefs);
        }
        else
        {
            BaseSQLBuilderImpl.buildDefaultViewObjectFromClause_static(buf, eRefs);
        }
        return buf.toString();
    }

    /**
     * The WHERE clause set, and the join conditions the SQL builder puts in the WHERE clause for
     * the usages (of the given attributes when attrDefs is not null); the bind variables are those
     * counted in noUserParams.
     */
    StmtWithBindVars getWhereClause(AttributeDef[] attrDefs, int noUserParams, SQLBuilder sqlBuilder)
    {
        StringBuffer where = new StringBuffer(mWhere != null ? mWhere.length() + 20 : 20);
        // Join conditions are added only when no FROM list has been set, since a FROM list that
        // has been set carries its own.
        if (mFrom == null && !mEntityRefs.isEmpty())
        {
            ArrayList list = new ArrayList(mEntityRefs.size());
            if (attrDefs != null)
            {
                EntityReference[] eRefs = getEntityReferences(attrDefs);
                for (int i = 0; i < eRefs.length; i++)
                    list.add(eRefs[i]);
            }
            else
            {
                list.addAll(mEntityRefs);
            }
            processEntityAssociations();
            if (sqlBuilder instanceof BaseSQLBuilderImpl)
            {
                ((BaseSQLBuilderImpl)sqlBuilder).buildDefaultViewObjectWhereClause(where, list);
            }
        }
        if (mWhere != null && mWhere.length() > 0)
        {
            // For example, the join "Emp.DEPTNO = Dept.DEPTNO" and the Where "Dept.DEPTNO > 0"
            // give "(Emp.DEPTNO = Dept.DEPTNO) AND (Dept.DEPTNO > 0)".
            if (where.length() > 0)
            {
                where.insert(0, "(").append(") AND (").append(mWhere).append(")");
            }
            else
            {
                where.append(mWhere);
            }
        }
        return new StmtWithBindVars(where.length() > 0 ? where.toString() : null, noUserParams);
    }

    public void setWhereClause(String whereClause)
    {
        mWhere = whereClause;
    }

    public String getOrderByClause()
    {
        return mOrderBy;
    }

    public void setOrderByClause(String orderByClause)
    {
        mOrderBy = orderByClause;
    }

    public String getQueryHint()
    {
        return mQueryHint;
    }

    public int getSelectClauseFlags()
    {
        return mSelectFlags;
    }

    public int getFromClauseFlags()
    {
        return mFromFlags;
    }

    public int getWhereClauseFlags()
    {
        return mWhereFlags;
    }

    /**
     * The sort criteria of the query (the &lt;SortCriteria&gt; read), or null.
     */
    public SortCriteria[] getDBSortCriteria()
    {
        return mDBSortCriteria;
    }

    /**
     * The column of the access control ids to add to a select list that was set (a generated one
     * has it in place of the data security attribute), or null.
     */
    public String getACLIdSelectClause()
    {
        if (mSelect == null)
        {
            return null;
        }
        ViewAttributeDefImpl aclAttr = getDataSecurityAttribute();
        if (aclAttr == null || aclAttr.getEntityReference() == null)
        {
            return null;
        }
        return XSPermissionHelper.generateACLIdExpression(aclAttr.getEntityReference().getName());
    }

    public boolean isRuntimeSQLGeneration()
    {
        return mRuntimeSQLGeneration;
    }

    public boolean isSelectAllAttributes()
    {
        return mSelectAllAttributes;
    }

    public boolean isFinderView()
    {
        return mFinderView;
    }

    public boolean isPLSQLView()
    {
        return mPLSQLView;
    }

    //
    // RowDef
    //

    /**
     * A view has no table of its own.
     */
    public String getSource()
    {
        return null;
    }

    public String getAliasName()
    {
        return getName();
    }

    /**
     * The class of the rows: the one named (RowClass), else the extended definition's, else
     * ViewRowImpl.
     */
    public Class getRowClass()
    {
        if (mRowClass == null)
        {
            // Only a class that is named is cached. Without one, the answer comes from the base
            // each time; the self check ends the chain.
            if (mRowClassName != null)
            {
                mRowClass = JBOClass.findCustomClass(mRowClassName, ViewRowImpl.class);
            }
            else if (getBaseDefObject() instanceof ViewDefImpl && getBaseDefObject() != this)
            {
                return ((ViewDefImpl)getBaseDefObject()).getRowClass();
            }
            else
            {
                return ViewRowImpl.class;
            }
        }
        return mRowClass;
    }

    //
    // Rows
    //

    /**
     * A new row of this definition in the row set: its entities are those given (at the usage
     * indexes eoIndices) and new ones for the other usages.
     */
    ViewRowImpl newInstance(int[] eoIndices, EntityImpl[] entities, ViewObjectImpl vo, ViewRowSetImpl vrs,
                            AttributeList attrValList)
    {
        // The row set's collection is preferred over the view object's.
        QueryCollection qc = (vrs != null) ? vrs.getQueryCollection() : vo.getQueryCollection();
        ViewRowImpl row = createBlankInstance(eoIndices, entities, vo, qc, null, attrValList, true);
        if (row == null)
        {
            throw new oracle.jbo.RowCreateException(true, getName(), null);
        }
        // The entities made for the row: of a new row, those of the usages that take part in
        // inserts become new rows; the others (and any missing beside given entities) are left
        // out until a foreign key points at them.
        for (int i = 0; i < mEntityRefs.size(); i++)
        {
            if (isGiven(i, eoIndices, entities))
            {
                continue;
            }
            EntityImpl entity = row.getEntity(i);
            if (entity == null)
            {
                continue;
            }
            // With no entities given the row is wholly new. Any other case keeps only the given
            // entities.
            if (entities == null && getEntityReference(i).isInsertParticipant())
            {
                entity.initDefaults();
            }
            else
            {
                row.setEntity(i, null);
            }
        }
        row.initDefaults();
        return row;
    }

    private static boolean isGiven(int index, int[] eoIndices, EntityImpl[] entities)
    {
        if (entities == null)
        {
            return false;
        }
        for (int j = 0; j < entities.length; j++)
        {
            // With no eoIndices, entities[j] belongs to usage j. For example, eoIndices {2} with
            // entities {e} gives usage 2.
            int at = (eoIndices != null) ? eoIndices[j] : j;
            if (at == index && entities[j] != null)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * A row of this definition (an instance of its row class) in the collection qc, with the
     * given entities and blank ones for the other usages (chosen by the discriminator values of rs
     * or attrs); null when a discriminator matches no entity definition.
     */
    ViewRowImpl createBlankInstance(int[] eoIndices, EntityImpl[] entities, ViewObjectImpl vo, QueryCollection qc,
                                    ResultSet rs, AttributeList attrs, boolean doLocate)
    {
        // The view object of this definition answers the row class (a subclass may choose it).
        Class rowClass = (vo != null && vo.getViewDef() == this) ? vo.getRowClass() : getRowClass();
        ViewRowImpl row = (ViewRowImpl)JBOClass.newInstance(rowClass);
        return row.init(eoIndices, entities, this, qc, rs, attrs, doLocate);
    }

    /**
     * The row of the current result set row: blank entities filled from the columns and then
     * taken from (or put in) their entity caches.
     */
    ViewRowImpl createInstanceFromResultSet(ViewObjectImpl vo, QueryCollection qc, ResultSet rs)
    {
        ViewRowImpl row = createBlankInstance(null, null, vo, qc, rs, null, false);
        if (row == null)
        {
            return null;
        }
        row.populate(rs);
        try
        {
            // The row joins the entity caches only after its values are filled in.
            row.entityCacheAdd();
        }
        catch (oracle.jbo.DeadEntityAccessException e)
        {
            // The row's entity was removed in this transaction: the fetch skips the row.
            return null;
        }
        return row;
    }

    /**
     * The id of the message bundle entry of a cell of a static list view: &lt;view name&gt;_&lt;row&gt;_&lt;column&gt;.
     */
    static String getStaticListCellId(String voClassPath, int row, int col)
    {
        // For example, "model.DeptView" with row 2 and column 0 gives "DeptView_2_0".
        return JboNameUtil.getLastPartOfName(voClassPath) + "_" + row + "_" + col;
    }

    /**
     * True for a view whose rows are a static list.
     */
    public boolean isStatic()
    {
        return mStaticRows >= 0;
    }

    public int getRows()
    {
        // A view that is not a static list has 0 rows.
        return mStaticRows < 0 ? 0 : mStaticRows;
    }

    public int getColumns()
    {
        return mStaticColumns;
    }

    //
    // Fetching, caching, passivation
    //

    public byte getFetchMode()
    {
        return mFetchMode;
    }

    public short getFetchSize()
    {
        return mFetchSize;
    }

    public int getMaxFetchSize()
    {
        return mMaxFetchSize;
    }

    /**
     * How the row set iterators of the view page their ranges (IterMode; when absent 1, the
     * confined mode that keeps the last page full).
     */
    public int getIterMode()
    {
        return mIterMode;
    }

    public boolean isFetchAhead()
    {
        return mFetchAhead;
    }

    /** True when ManageRowsByKey says so, and always for a view over entities (found by their keys). */
    public boolean isManageRowsByKey()
    {
        // A view over entities always manages its rows by key.
        return mManageRowsByKey || !mEntityRefs.isEmpty();
    }

    public boolean isPassivationEnabled()
    {
        return mPassivationEnabled;
    }

    public boolean isPassivateTransients()
    {
        return mPassivateTransients;
    }

    public boolean isViewLinkAccessorRetained()
    {
        return mViewLinkAccessorRetained;
    }

    /**
     * The rows of a node of the persistent collections of this view's rows (the property
     * jbo.pers.max.rows.per.node of the definition, else of the environment).
     */
    public int getMaxRowsPerNode()
    {
        return intProperty(PropertyMetadata.ENV_PERS_MAX_ROWS_PER_NODE);
    }

    /**
     * The nodes of those collections kept in memory (jbo.pers.max.active.nodes).
     */
    public int getMaxActiveNodes()
    {
        return intProperty(PropertyMetadata.ENV_PERS_MAX_ACTIVE_NODES);
    }

    private int intProperty(PropertyMetadata prop)
    {
        Object val = getProperty(prop.getName());
        // The definition's property is used first, then the environment's, then the default. A
        // non-numeric value throws NumberFormatException.
        String str = (val != null) ? val.toString() : prop.getProperty();
        if (str == null)
        {
            str = prop.getDefault();
        }
        return Integer.parseInt(str.trim());
    }

    /**
     * Marks a view made for an association accessor without a view definition of its own.
     */
    public void setDefaultVO(boolean defaultVO)
    {
        mDefaultVO = defaultVO;
    }

    //
    // Effective dating
    //

    public boolean isEffectiveDated()
    {
        if (mEffectiveDated)
        {
            return true;
        }
        for (int i = 0; i < mEntityRefs.size(); i++)
        {
            if (getEntityDef(i).isEffectiveDated())
            {
                return true;
            }
        }
        return false;
    }

    public void setEffectiveDated(boolean effectiveDated)
    {
        mEffectiveDated = effectiveDated;
    }

    public String getEffectiveDateTransientAttrName()
    {
        return EFFECTIVE_DATE_ATTR_NAME;
    }

    /**
     * The transient attribute holding the effective date of a row: the attribute of that name,
     * else one made for adding to a view object (indexed after this definition's attributes).
     */
    public AttributeDefImpl getEffectiveDateTransientAttr()
    {
        AttributeDefImpl attr = (AttributeDefImpl)lookupAttributeDef(EFFECTIVE_DATE_ATTR_NAME);
        if (attr != null)
        {
            return attr;
        }
        // The lock makes only one attribute. Its index equals the attribute count when it is made,
        // and it is not added to mAttrs. Its type is the start date type of the first usage that
        // has one, else java.sql.Date.
        synchronized (this)
        {
            if (mEffDtAttr == null)
            {
                Class type = java.sql.Date.class;
                for (int i = 0; i < mEntityRefs.size(); i++)
                {
                    AttributeDefImpl start = getEntityDef(i).getEffectiveStartDateAttr();
                    if (start != null)
                    {
                        type = start.getJavaType();
                        break;
                    }
                }
                mEffDtAttr = new ViewAttributeDefImpl(EFFECTIVE_DATE_ATTR_NAME, null, null, mAttrs.size(), (byte)3,
                                                      type, false, null, null, null, null, this);
                mEffDtAttr.setSQLType(java.sql.Types.DATE);
            }
            return mEffDtAttr;
        }
    }

    //
    // Keys
    //

    /**
     * An alternate key of the view: its name, index (from 1, the primary key being 0) and
     * attribute names; for each usage, the key of the same name of the usage's entity.
     */
    private class AltKeyDef implements ViewKeyDef
    {
        private final String mName;
        private final int mIndex;
        private final ArrayList mAttrNames;

        AltKeyDef(String name, int index, ArrayList attrNames)
        {
            mName = name;
            mIndex = index;
            mAttrNames = attrNames;
        }

        public String getName()
        {
            return mName;
        }

        public int getKeyIndex()
        {
            return mIndex;
        }

        AttributeDef[] getAttributeDefs()
        {
            AttributeDef[] attrs = new AttributeDef[mAttrNames.size()];
            for (int i = 0; i < attrs.length; i++)
            {
                // An attribute that no longer exists makes findAttributeDef throw NoDefException.
                attrs[i] = findAttributeDef((String)mAttrNames.get(i));
            }
            return attrs;
        }

        public KeyDef[] getEntityKeyDefs()
        {
            KeyDef[] keys = new KeyDef[mEntityRefs.size()];
            for (int i = 0; i < keys.length; i++)
            {
                String[] names = getEntityDef(i).getAltKeyNames();
                // Index 0 is the primary key, so the search starts at 1. A usage whose entity has
                // no key of this name is left null.
                for (int k = 1; k < names.length; k++)
                {
                    if (mName.equals(names[k]))
                    {
                        keys[i] = new EntityKeyDef(names[k], k);
                        break;
                    }
                }
            }
            return keys;
        }
    }

    /**
     * A key of an entity definition, by name and index.
     */
    private static class EntityKeyDef implements KeyDef
    {
        private final String mName;
        private final int mIndex;

        EntityKeyDef(String name, int index)
        {
            mName = name;
            mIndex = index;
        }

        public String getName()
        {
            return mName;
        }

        public int getKeyIndex()
        {
            return mIndex;
        }
    }

    /**
     * The alternate key of that name, or null.
     */
    public KeyDef lookupAltKeyDef(String keyName)
    {
        for (int i = 0; keyName != null && i < mAltKeys.size(); i++)
        {
            AltKeyDef key = (AltKeyDef)mAltKeys.get(i);
            if (keyName.equals(key.getName()))
            {
                return key;
            }
        }
        return null;
    }

    /**
     * The alternate key of that name; NoDefException when there is none.
     */
    public KeyDef findAltKeyDef(String keyName)
    {
        KeyDef key = lookupAltKeyDef(keyName);
        if (key == null)
        {
            throw new NoDefException(131, keyName, getName());
        }
        return key;
    }

    /**
     * The attributes of the alternate key of that name.
     */
    public AttributeDef[] getAltKeyAttrDefs(String keyName)
    {
        return ((AltKeyDef)findAltKeyDef(keyName)).getAttributeDefs();
    }

    //
    // View criteria
    //

    /**
     * A copy of the view criteria of that name (for a view object to apply), or null.
     */
    public ViewCriteria getViewCriteria(String name)
    {
        ViewCriteria vc = (name != null) ? (ViewCriteria)mViewCriterias.get(name) : null;
        // A name unknown here is looked up on the base, which also returns a copy. The self check
        // ends the chain.
        if (vc == null && getBaseDefObject() instanceof ViewDefImpl && getBaseDefObject() != this)
        {
            return ((ViewDefImpl)getBaseDefObject()).getViewCriteria(name);
        }
        // A copy is returned, so changes a view object makes never reach the definition.
        return (vc != null) ? copyOf(vc) : null;
    }

    /**
     * The names of the view criteria of this definition.
     */
    public String[] getViewCriteriaNames()
    {
        return (String[])mViewCriterias.keySet().toArray(new String[mViewCriterias.size()]);
    }

    /**
     * A copy of the required criteria (the declarative WHERE clause), or null.
     */
    public ViewCriteria getReqdVC()
    {
        return (mReqdVC != null) ? copyOf(mReqdVC) : null;
    }

    private ViewCriteria copyOf(ViewCriteria vc)
    {
        ViewCriteriaImpl copy = new ViewCriteriaImpl(MetaObjectManager.getSingleton(), this);
        copy.copyFrom(vc);
        copy.setDirty(false);
        return copy;
    }

    /**
     * Checks that each attribute a view criteria uses is an attribute of this definition;
     * ValidationException otherwise.
     */
    public void validateViewCriteria(ViewCriteria vc)
    {
        if (vc == null)
        {
            return;
        }
        AttributeDef[] used = vc.getUsedViewAttributes();
        for (int i = 0; used != null && i < used.length; i++)
        {
            // Attributes are checked by name only.
            if (used[i] != null && lookupAttributeDef(used[i].getName()) == null)
            {
                throw new ValidationException(CSMessageBundle.class, "25070",
                                              new Object[] { vc.getName(), used[i].getName(), getName() });
            }
        }
    }

    //
    // View accessors, list bindings, data source
    //

    private void addViewAccessor(ViewAccessorDef va)
    {
        if (mViewAccessors == null)
        {
            mViewAccessors = new ArrayList(2);
        }
        mViewAccessors.add(va);
        // The accessor's row set is held in an attribute of kind 7 of the rows.
        ViewAttributeDefImpl attr = new ViewAttributeDefImpl(va.getName(), null, null, mAttrs.size(), (byte)7,
                                                             Object.class, false, null, null, null, null, this);
        attr.setUpdateableFlag((byte)2);
        // The attribute is not selected, so buildDefaultSelect leaves it out of the query.
        attr.setSelected(false);
        putAttribute(attr);
        // The accessor finds its row set at the attribute's index.
        va.setResultIndex(attr.getIndex());
    }

    public ListBindingDef findListBindingDef(String name)
    {
        for (int i = 0; mListBindingDefs != null && i < mListBindingDefs.size(); i++)
        {
            ListBindingDef lb = (ListBindingDef)mListBindingDefs.get(i);
            if (lb.getName() != null && lb.getName().equals(name))
            {
                return lb;
            }
        }
        return null;
    }

    /**
     * The non-database source of the rows (&lt;DataSource ClassName/&gt;), or null.
     */
    public EntityDefImpl.DataSourceDef getDataSourceDef()
    {
        return mDataSourceDef;
    }

    //
    // Names, XML of rows
    //

    /**
     * The client proxy class of the rows, of this definition else of the one it extends.
     */
    public String getEffectiveRowClientProxyClassName()
    {
        if (mRowClientProxyName != null)
        {
            return mRowClientProxyName;
        }
        if (getBaseDefObject() instanceof ViewDefImpl && getBaseDefObject() != this)
        {
            return ((ViewDefImpl)getBaseDefObject()).getEffectiveRowClientProxyClassName();
        }
        return null;
    }

    /**
     * The tag of the element of a view object's rows in XML: the XML_ELEMENT property, else the
     * name.
     */
    public String getXMLElementTag()
    {
        Object tag = getProperty("XML_ELEMENT");
        return (tag != null) ? tag.toString() : getName();
    }

    /**
     * The tag of the element of one row: the XML_ROW_ELEMENT property, else &lt;name&gt;Row.
     */
    public String getXMLRowElementTag()
    {
        Object tag = getProperty("XML_ROW_ELEMENT");
        return (tag != null) ? tag.toString() : getName() + "Row";
    }

    public void writeContents(DefWriter jos)
    {
        super.writeContents(jos);
        if (mRowClassName != null)
            jos.writeString("RowClass", mRowClassName);
        // The query is written only for full SQL.
        if (mFullSql && mQuery != null)
            jos.writeString("SQLQuery", mQuery);
        if (mSelect != null)
            jos.writeString("SelectList", mSelect);
        if (mFrom != null)
            jos.writeString("FromList", mFrom);
        if (mWhere != null)
            jos.writeString("Where", mWhere);
        if (mOrderBy != null)
            jos.writeString("OrderBy", mOrderBy);
        // Default values are not written.
        if (mFetchMode != ViewObjectImpl.FETCH_AS_NEEDED)
            writeFetchMode(jos, mFetchMode);
        if (mMaxFetchSize != -1)
            writeMaxFetchSize(jos, mMaxFetchSize);
        if (mReadOnly)
            jos.writeBoolean("ReadOnly", true);
    }
}
