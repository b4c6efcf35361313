/*
 * Holds the metadata for one attribute of a row definition: column, SQL and Java types, key and
 * update flags, default value, validators, listeners, expressions and UI hints. It uses that
 * metadata at runtime to load, convert, validate, store and format values. Definitions are built
 * in one of three ways: the full constructor through initAttributeDef, XML through initFromXML or
 * loadUserDefinedAttr, or copying another definition. Setting a value runs vetoable listeners,
 * then validators, then the store, then change notifications. Type factories, XML factories,
 * compiled expressions and the format-availability flag are resolved on first use and cached in
 * fields.
 */
package oracle.jbo.server;

import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import oracle.adf.share.security.binding.BindingPermissionDef;
import oracle.jbo.AttrValException;
import oracle.jbo.AttributeDef;
import oracle.jbo.AttributeHints;
import oracle.jbo.AttributeList;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.ExprEval;
import oracle.jbo.ExprValueSupplier;
import oracle.jbo.JboException;
import oracle.jbo.LocaleContext;
import oracle.jbo.PersistenceException;
import oracle.jbo.ReadOnlyAttrException;
import oracle.jbo.Row;
import oracle.jbo.Transaction;
import oracle.jbo.ViewObject;
import oracle.jbo.common.AttributeDefHelper;
import oracle.jbo.common.AttributeHintsMap;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JBOClass;
import oracle.jbo.common.JboCompOper;
import oracle.jbo.common.JboNameUtil;
import oracle.jbo.common.JboTypeMap;
import oracle.jbo.common.JboXMLUtil;
import oracle.jbo.common.ResourceBundleDef;
import oracle.jbo.common.ResourceBundleOwner;
import oracle.jbo.common.WeakHashtable;
import oracle.jbo.domain.DataCreationException;
import oracle.jbo.domain.DomainAttributeDef;
import oracle.jbo.domain.DomainInterface;
import oracle.jbo.domain.DomainOwnerInterface;
import oracle.jbo.domain.TypeFactory;
import oracle.jbo.domain.XMLDomainFactory;
import oracle.jbo.domain.XMLDomainReaderFactory;
import oracle.jbo.domain.XMLValueFactory;
import oracle.jbo.expr.JIEvalException;
import oracle.jbo.format.Formatter;
import oracle.jbo.format.FormatterFactory;
import oracle.jbo.mom.DefinitionObject;
import oracle.jbo.mom.PersistableDefObject;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefWriter;
import oracle.jbo.rules.JboValidatorContext;
import oracle.jbo.rules.JboValidatorHints;
import oracle.jbo.rules.JboValidatorInterface;
import oracle.jbo.rules.RulesBeanUtils;
import oracle.jbo.server.util.PropertyChangeEvent;
import oracle.jbo.server.util.PropertyChangeListener;
import oracle.jbo.server.util.VetoableChangeListener;
import oracle.sql.ORADataFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AttributeDefImpl extends DefObject implements ExprValueSupplier,
                                                           oracle.jbo.rules.ValidationManager, ResourceBundleOwner,
                                                           AttributeHints, AttributeDef {
    /**
     * Load modes kept in mAttrLoad and passed to the SQL builder when a value is read.
     * convertAttrLoadStringToEnum maps the XML strings Each, Bulk and Skip onto these values and
     * falls back to ATTR_LOAD_EACH.
     */
    public static final byte ATTR_LOAD_EACH = 0;
    public static final byte ATTR_LOAD_BULK = 1;
    public static final byte ATTR_LOAD_SKIP = 2;
    /**
     * Interned so that setName and initAttributeDef can spot the object-table REF and OID
     * attributes with ==. That comparison matches only names that were themselves interned, as
     * initAttributeDef and loadUserDefinedAttr do before calling setName.
     */
    static final String OBJTAB_REF_ATTR_NAME = "REF$".intern();
    static final String OBJTAB_OID_ATTR_NAME = "SYS_NC_OID$".intern();
    protected String mColumnName;
    private String mTransientExpression;
    /**
     * Compiled form of mRecalcExpression, built on first use by shouldEvaluateTransientExpression
     * and discarded whenever a new recalc expression is set.
     */
    private ExprEval mRecalcExpressionScript;
    private String mRecalcExpression;
    /**
     * Single-bit masks packed into mSelectStmtFlags. Each is a distinct power of two, so
     * setSelectStmtFlag can change one without disturbing the others.
     */
    private static final byte IS_SELECTED = 1;
    private static final byte IN_WHERE_ORDER_GROUP = 2;
    private static final byte IN_CACHED_VIEW_CRITERIA = 4;
    private byte mSelectStmtFlags;
    protected boolean mQueriable;
    protected boolean mUnique;
    protected boolean mPrimaryKey;
    /**
     * Counter that setPrimaryKey moves by one on each real change of the key flag and that
     * changeAltKeyCount moves by any amount. getAltKeyCount reports it.
     */
    private int mAltKey;
    protected boolean mDiscrColumn;
    protected boolean mMandatory;
    protected boolean mRetrievedOnInsert;
    protected boolean mRetrievedOnUpdate;
    protected RowDef mDef;
    protected boolean mObjectTableRef;
    protected boolean mObjectTableOID;
    protected String[] mOIDAttrNames;
    protected String mObjectType;
    protected boolean mNotNull;
    protected int mPrecision;
    protected int mScale;
    protected byte mUpdateable;
    /**
     * Attribute kind code read by the predicates below: isPersistent 0, isRow 2, isTransient 3,
     * isDynamic 4, isEntityDerived 5, isRowIterator 6 and isViewAccessorAttribute 7. Kind 1 is
     * what convertKindStringToFlag gives for Calculated and what an Expression element sets.
     */
    protected byte mKind;
    private boolean mIsSessionScope;
    protected byte mAttrLoad;
    protected int mType;
    protected int mIndex;
    protected Object mDefaultValue;
    protected String mDomainName;
    protected Class mJavaType;
    protected Class mElemType;
    /**
     * Vetoable listeners, which set runs before the store. The validators in mValidators run after
     * them, and the property-change listeners in mAfterVec run after the store; mAfterVec is
     * created only when the first such listener is added.
     */
    private ArrayList mBeforeVec;
    private ArrayList mValidators;
    private ArrayList mAfterVec;
    protected Method mReadMethod;
    protected Method mWriteMethod;
    /**
     * Filled by initTypeFactory. mTypeFactoryInitialized records that the lookup was attempted, so
     * a type without a factory is not probed again on each load.
     */
    protected Object mTypeFactory;
    protected Object mElemFactory;
    protected boolean mTypeFactoryInitialized;
    protected SQLBuilder mSQLBuilder;
    protected boolean mResolveAccessors;
    private boolean mCascadeUpdateParticipant;
    /**
     * Context map handed to every domain value of this attribute by processDomainValue. It is
     * built once by initDomainContextMap and shared by all those values.
     */
    private HashMap mContextMap;
    private String mLOVName;
    /**
     * Tri-state cache used by hasFormatInformation. The three state values are assigned in
     * initFields, and mHasFormatInfo starts uninitialized so the formatter lookup runs on the
     * first call.
     */
    private byte FORMAT_INFO_UNINITIALIZED;
    private byte FORMAT_INFO_NOT_AVAILABLE;
    private byte FORMAT_INFO_AVAILABLE;
    private byte mHasFormatInfo;

    /**
     * Sets the starting values for most fields. Both constructors call it before anything else, so
     * a new definition is selected and queriable, typed VARCHAR, has update flag 0, has empty
     * validator and vetoable-listener lists and has no cached factories or expressions.
     */
    private void initFields() {
        mSelectStmtFlags = IS_SELECTED;
        mQueriable = true;
        mUnique = false;
        mPrimaryKey = false;
        mAltKey = 0;
        mDiscrColumn = false;
        mMandatory = false;
        mRetrievedOnInsert = false;
        mRetrievedOnUpdate = false;
        mObjectTableRef = false;
        mObjectTableOID = false;
        mOIDAttrNames = null;
        mObjectType = null;
        mNotNull = false;
        mPrecision = 0;
        mScale = -127;
        mUpdateable = (byte)0;
        mType = Types.VARCHAR;
        mDomainName = null;
        mJavaType = null;
        mElemType = null;
        mBeforeVec = new ArrayList(2);
        mValidators = new ArrayList(3);
        mReadMethod = null;
        mWriteMethod = null;
        mTypeFactory = null;
        mElemFactory = null;
        mTypeFactoryInitialized = false;
        mSQLBuilder = null;
        mResolveAccessors = false;
        mCascadeUpdateParticipant = false;
        mContextMap = null;
        mLOVName = null;
        FORMAT_INFO_UNINITIALIZED = -1;
        FORMAT_INFO_NOT_AVAILABLE = 0;
        FORMAT_INFO_AVAILABLE = 1;
        mHasFormatInfo = FORMAT_INFO_UNINITIALIZED;
        mName = null;
        mHistoryKind = HISTORY_NOT_DEFINED;
        mEffectiveDateType = EFFECTIVE_DATE_TYPE_NONE;
        mXMLFactoryInit = XML_FAC_UNINIT;
        mPermissionDef = null;
        mDataSecurity = false;
    }


    /**
     * Besides naming the XML attribute that marks a null value, this interned string serves two
     * more roles. It is the lock for creating and filling xmlFactoryMap, and it is the marker
     * stored there for classes that have no XML factory.
     */
    static final String XML_NULL_ATTR_TAG = "null".intern();
    static final String XML_NULL_ATTR_VAL = "true";

    /**
     * Values of mHistoryKind. convertHistoryColumnStringToFlag derives them from the HistoryColumn
     * setting, and getHistoryContext uses them to decide which automatic value to supply.
     */
    public static final byte HISTORY_NOT_DEFINED = 0;
    public static final byte HISTORY_CREATE_DATE = 1;
    public static final byte HISTORY_MODIFY_DATE = 2;
    public static final byte HISTORY_CREATE_USER = 3;
    public static final byte HISTORY_MODIFY_USER = 4;
    public static final byte HISTORY_MODIFY_VERSION = 5;
    
    public static final byte EFFECTIVE_DATE_TYPE_NONE = 0;
    public static final byte EFFECTIVE_DATE_TYPE_START = 1;
    public static final byte EFFECTIVE_DATE_TYPE_END = 2;
    
    /**
     * isACLIdColumn treats a kind-1 attribute whose expression text begins with
     * SYS_GET_ACLIDS_FUNC as an ACL id column.
     */
    static final String SYS_ACLID_ATTR_NAME = "SysGetAclids".intern();
    static final String SYS_GET_ACLIDS_FUNC = "SYS_GET_ACLIDS".intern();

    String mName;
    protected byte mHistoryKind;
    protected byte mEffectiveDateType;
    /**
     * States for mXMLDomainFactory, derived from which factory interfaces it implements. INIT
     * means no usable factory, so plain text conversion is used. SERIALIZER means reader only,
     * DOMAINFAC means element factory only, and BOTH means both. getXMLContentValue relies on this
     * order when it tests for a value greater than XML_FAC_SERIALIZER to mean BOTH.
     */
    static final byte XML_FAC_UNINIT = 0;
    static final byte XML_FAC_INIT = 1;
    static final byte XML_FAC_DOMAINFAC = 2;
    static final byte XML_FAC_SERIALIZER = 3;
    static final byte XML_FAC_BOTH = 4;
    byte mXMLFactoryInit;
    XMLValueFactory mXMLDomainFactory;
    /**
     * Compiled transient expression, built on the first call to evaluateTransientExpression and
     * reused after that.
     */
    private ExprEval mExprEval;
    /**
     * Comparison operators this attribute declares in XML. The list stays null when there are
     * none, and populateCompOperList merges it over the base operators for the SQL type group.
     */
    ArrayList mCompOpers;
    BindingPermissionDef mPermissionDef;
    private boolean mDataSecurity;
    /**
     * Names of attributes this one depends on (backward) or that depend on it (forward).
     * Duplicates and the attribute's own name are filtered out when entries are added.
     */
    protected ArrayList mBackwardDep;
    protected ArrayList mForwardDep;

    /**
     * Used by loadFromXML. It passes the same def scope of 1 that the other constructor uses when
     * no row definition is given, and the name, types and flags are filled in later by initFromXML
     * or loadUserDefinedAttr.
     */
    protected AttributeDefImpl() {
        super(1);
        initFields();
    }

    AttributeDefImpl(String name, String columnName, RowDef def,
                     Object defaultValue, byte updateable, boolean primaryKey, boolean discrColumn,
                     boolean retrievedOnInsert, boolean retrievedOnUpdate, boolean notNull, byte attrLoad, int index,
                     int type, byte kind, Class javaType, Class elemType) {
        // The def scope follows the owning row definition, or is 1 without one. initFields sets
        // defaults first, and initAttributeDef then overwrites them with the given values.
        super(def == null ? 1 : def.getDefScope());
        initFields();
        initAttributeDef(name, columnName, def, defaultValue, updateable, primaryKey, discrColumn,
                         retrievedOnInsert, retrievedOnUpdate, notNull, attrLoad, index, type, kind, javaType, elemType);
    }
    
    /**
     * After the base class records the parent, a persistable parent's def scope is copied onto
     * this attribute so both report the same scope.
     */
    protected void setParent(oracle.jbo.common.NamedObjectImpl parent) {
        super.setParent(parent);
        if (parent instanceof PersistableDefObject) {
            setDefScope(((PersistableDefObject)parent).getDefScope());
        }
    }

    /**
     * Merges the base definition's validators into this one once the base is set. A named
     * validator (JboValidatorHints) is added only when no validator of the same name is already
     * here, and unnamed validators are always appended. For example, own validators {A} and base
     * {A, B, unnamed X} leave {A, B, X}, with the own A kept.
     */
    public void setBaseDefObject(DefinitionObject baseDefObject) {
        super.setBaseDefObject(baseDefObject);
        AttributeDefImpl baseDef = (AttributeDefImpl)getBaseDefObject();

        int ct;
        if ((baseDef != null) && (ct = baseDef.getValidatorCount()) > 0) {
            // names of the validators this attribute already has, so inherited ones are not added twice
            HashMap valMap = new HashMap(20);
            for (int j = 0; j < mValidators.size(); j++) {
                JboValidatorInterface val = (JboValidatorInterface)getValidator(j);
                if (val instanceof JboValidatorHints) {
                    valMap.put(((JboValidatorHints)val).getName(), val);
                }
            }
            for (int j = 0; j < ct; j++) {
                JboValidatorInterface val = (JboValidatorInterface)baseDef.getValidator(j);
                if (val instanceof JboValidatorHints) {
                    if (valMap.get(((JboValidatorHints)val).getName()) == null) {
                        mValidators.add(val);
                    }
                } else {
                    mValidators.add(val);
                }
            }
        }
    }

    /**
     * Fills the core fields from explicit values. mJavaType and mElemType are assigned before the
     * default value is converted, because convertToJava builds the typed default from mJavaType;
     * with no Java type the raw default is kept.
     */
    void initAttributeDef(String name, String columnName, RowDef def, Object defaultValue,
                          byte updateable, boolean primaryKey, boolean discrColumn, boolean retrievedOnInsert,
                          boolean retrievedOnUpdate, boolean notNull, byte attrLoad, int index, int type, byte kind,
                          Class javaType, Class elemType) {
        setName(name.intern());
        mColumnName = columnName != null ? columnName.intern() : null;
        mDef = def;
        mUpdateable = updateable;
        setPrimaryKey(primaryKey);
        mDiscrColumn = discrColumn;
        mRetrievedOnInsert = retrievedOnInsert;
        mRetrievedOnUpdate = retrievedOnUpdate;
        mNotNull = notNull;
        mIndex = index;
        // Types.CHAR is stored as VARCHAR, and every other type id is kept as given.
        mType = type == Types.CHAR ? Types.VARCHAR : type;
        mKind = kind;
        mAttrLoad = attrLoad;
        mJavaType = javaType;
        mElemType = elemType;
        mDefaultValue = convertToJava(defaultValue);
        if (mName == OBJTAB_REF_ATTR_NAME) {
            mObjectTableRef = true;
        } else if (mName == OBJTAB_OID_ATTR_NAME) {
            mObjectTableOID = true;
        } else if (mColumnName == EntityImpl.ORACLE_ROWID_COLUMN && primaryKey) {
            mRetrievedOnInsert = true;
            checkForBatchUpdate();
        }
    }

    /**
     * Makes this definition a copy of another. copyAttribute takes the flag and type fields, then
     * owner, parent, name, index and both expressions are copied. Validators, listeners and cached
     * factories are not copied.
     */
    void cloneAttribute(AttributeDefImpl attrDef) {
        copyAttribute(attrDef);
        setDef(attrDef.getDef());
        setParent(attrDef.getParent());
        setName(attrDef.getName());
        setIndex(attrDef.getIndex());
        setTransientExpression(attrDef.getTransientExpression());
        setRecalcExpression(attrDef.getRecalcExpression());
    }

    /**
     * Copies field by field. The dependency lists, default value and Java classes are shared by
     * reference, while the property map gets a shallow clone, so adding or removing properties
     * here leaves the source's map unchanged.
     */
    void copyAttribute(AttributeDefImpl attrDef) {
        mColumnName = attrDef.mColumnName;
        mSelectStmtFlags = attrDef.mSelectStmtFlags;
        mQueriable = attrDef.mQueriable;
        mUnique = attrDef.mUnique;
        mUpdateable = attrDef.mUpdateable;
        mPrimaryKey = attrDef.mPrimaryKey;
        mNotNull = attrDef.mNotNull;
        mRetrievedOnInsert = attrDef.mRetrievedOnInsert;
        mRetrievedOnUpdate = attrDef.mRetrievedOnUpdate;
        mPrecision = attrDef.mPrecision;
        mScale = attrDef.mScale;
        mKind = attrDef.mKind;
        mType = attrDef.mType;
        mDefaultValue = attrDef.mDefaultValue;
        mJavaType = attrDef.mJavaType;
        mElemType = attrDef.mElemType;
        mObjectTableRef = attrDef.mObjectTableRef;
        mObjectTableOID = attrDef.mObjectTableOID;
        mLOVName = attrDef.mLOVName;
        mEffectiveDateType = attrDef.mEffectiveDateType;
        mBackwardDep = attrDef.mBackwardDep;
        mForwardDep = attrDef.mForwardDep;
        if (attrDef.mProperties != null) {
            mProperties = (HashMap)attrDef.mProperties.clone();
        }
        // An object-table OID attribute becomes read-only (flag 0) when this object's current
        // owner is a view definition. The test uses the mDef already set on this object, not the
        // source's.
        if (attrDef.mObjectTableOID && (mDef instanceof ViewDefImpl)) {
            mUpdateable = 0;
        }
    }

    /**
     * Also flags the object-table REF and OID attributes by identity comparison. These flags are
     * only ever set here, never cleared.
     */
    public void setName(String name) {
        mName = name;
        if (mName == OBJTAB_REF_ATTR_NAME) {
            mObjectTableRef = true;
        } else if (mName == OBJTAB_OID_ATTR_NAME) {
            mObjectTableOID = true;
        }
        super.setName(name);
    }

    /**
     * Looks up get<Name>() and set<Name>(javaType) on the row class through JboNameUtil.
     * mResolveAccessors is set first, so resolveGet and resolveSet do the lookup once even when
     * neither method exists; a null method makes them fall back to index-based access.
     */
    void initAccessors(Class rowClz) {
        mResolveAccessors = true;
        mReadMethod = JboNameUtil.findMethod(rowClz, "get" + mName, new Class[0], EntityImpl.class);
        mWriteMethod = JboNameUtil.findMethod(rowClz, "set" + mName, new Class[] { mJavaType }, EntityImpl.class);
    }

    boolean isTransient() {
        return mKind == 3;
    }

    boolean isDynamic() {
        return mKind == 4;
    }

    boolean isPersistent() {
        return mKind == 0;
    }

    boolean isEntityDerived() {
        return mKind == 5;
    }

    boolean isRow() {
        return mKind == 2;
    }

    boolean isRowIterator() {
        return mKind == 6;
    }

    /**
     * True when any vetoable listener or validator is registered, which are the two lists set runs
     * before storing a value.
     */
    boolean isConstrained() {
        return mBeforeVec.size() != 0 || mValidators.size() != 0;
    }

    boolean isBound() {
        return mAfterVec != null && mAfterVec.size() > 0;
    }

    /**
     * Sets or clears a single bit. For example, flags 0b011 with IN_WHERE_ORDER_GROUP cleared
     * become 0b001, and the IS_SELECTED bit is left untouched.
     */
    private void setSelectStmtFlag(byte flag, boolean b) {
        if (b) {
            mSelectStmtFlags |= flag;
        } else {
            mSelectStmtFlags &= ~flag;
        }
    }

    public boolean isSelected() {
        return ((mSelectStmtFlags & IS_SELECTED) != 0);
    }

    public void setSelected(boolean b) {
        setSelectStmtFlag(IS_SELECTED, b);
    }

    public boolean isInWhereOrderGroup() {
        return ((mSelectStmtFlags & IN_WHERE_ORDER_GROUP) != 0);
    }

    void setInWhereOrderGroup(boolean b) {
        setSelectStmtFlag(IN_WHERE_ORDER_GROUP, b);
    }

    public boolean isInCachedViewCriteria() {
        return ((mSelectStmtFlags & IN_CACHED_VIEW_CRITERIA) != 0);
    }

    void setInCachedViewCriteria(boolean b) {
        setSelectStmtFlag(IN_CACHED_VIEW_CRITERIA, b);
    }

    public boolean isQueriable() {
        return mQueriable;
    }

    public void setQueriable(boolean b) {
        mQueriable = b;
    }

    public byte getUpdateableFlag() {
        return mUpdateable;
    }

    public void setUpdateableFlag(byte updateable) {
        mUpdateable = updateable;
    }

    public boolean isSessionScope() {
        return mIsSessionScope;
    }

    void setSessionScope(boolean sessScope) {
        mIsSessionScope = sessScope;
    }

    public boolean isDiscrColumn() {
        return mDiscrColumn;
    }

    public void setDiscrColumn(boolean b) {
        mDiscrColumn = b;
    }

    public boolean isPrimaryKey() {
        return mPrimaryKey;
    }

    /**
     * mAltKey changes only when the flag actually flips, so repeated calls with the same value do
     * not move the count. Turning the key on and then off returns the count to its earlier value.
     */
    public void setPrimaryKey(boolean b) {
        if (b != mPrimaryKey) {
            mPrimaryKey = b;
            if (mPrimaryKey) {
                ++mAltKey;
            } else {
                --mAltKey;
            }
        }
    }

    public int getAltKeyCount() {
        return mAltKey;
    }

    void changeAltKeyCount(int count) {
        mAltKey += count;
    }

    public boolean isRetrievedOnInsert() {
        return mRetrievedOnInsert;
    }

    public void setRetrievedOnInsert(boolean b) {
        mRetrievedOnInsert = b;
    }

    public boolean isRetrievedOnUpdate() {
        return mRetrievedOnUpdate;
    }

    public void setRetrievedOnUpdate(boolean b) {
        mRetrievedOnUpdate = b;
    }

    /**
     * Both this getter and setMandatory work on mNotNull, the flag loaded from IsNotNull.
     */
    public boolean isMandatory() {
        return mNotNull;
    }

    public void setMandatory(boolean b) {
        mNotNull = b;
    }

    public boolean isObjectTableRef() {
        return mObjectTableRef;
    }

    public boolean isObjectTableOID() {
        return mObjectTableOID;
    }

    public String[] getOIDAttrNames() {
        return mOIDAttrNames;
    }

    /**
     * Ignored unless this is the object-table REF attribute, so other attributes keep a null name
     * list.
     */
    void setOIDAttrNames(String[] attrNames) {
        if (isObjectTableRef())
            mOIDAttrNames = attrNames;
    }

    public String getObjectType() {
        return mObjectType;
    }

    public int getPrecision() {
        return mPrecision;
    }

    public int getScale() {
        return mScale;
    }

    /**
     * Stores precision and scale. When precision is positive, it also adds a precision/scale
     * validator named <attribute>_PrecisionScale_Val, and every such call appends another one.
     */
    public void setPrecisionScale(int prec, int scale) {
        mPrecision = prec;
        mScale = scale;
        if (mPrecision > 0) {
            oracle.jbo.rules.JboPrecisionScaleValidator val = new oracle.jbo.rules.JboPrecisionScaleValidator();
            val.setName(getName() + "_PrecisionScale_Val");
            val.setPrecision(mPrecision);
            val.setScale(mScale);
            if (val != null)
                addValidator(val);
        }
    }

    /**
     * Returns null when the owner is not an entity definition, for example a view definition.
     */
    public EntityDefImpl getEntityDef() {
        return (mDef instanceof EntityDefImpl) ? (EntityDefImpl)mDef : null;
    }

    public RowDef getDef() {
        return mDef;
    }

    void setDef(RowDef def) {
        mDef = def;
    }

    public int getIndex() {
        return mIndex;
    }

    void setIndex(int index) {
        mIndex = index;
    }

    public int getSQLType() {
        return mType;
    }

    public void setSQLType(int typ) {
        mType = typ;
    }

    public void setDomainName(String domainName) {
        mDomainName = domainName;
    }

    public String getDomainName() {
        return mDomainName;
    }

    public void setObjectType(String objType) {
        mObjectType = objType;
    }

    public byte getAttributeKind() {
        return mKind;
    }

    void setAttributeKind(byte kind) {
        mKind = kind;
    }

    public byte getAttrLoad() {
        return mAttrLoad;
    }

    public void setAttrLoad(byte attrLoad) {
        mAttrLoad = attrLoad;
    }

    public Class getJavaType() {
        return mJavaType;
    }

    void setJavaType(Class cls) {
        mJavaType = cls;
    }

    public Class getElemType() {
        return mElemType;
    }

    /**
     * Maps the element class name to a SQL type id through JboTypeMap. An element class unknown
     * there but implementing AttributeList is reported as STRUCT. With no element type, or an
     * unknown class that is not an AttributeList, the result is Types.NULL.
     */
    public int getElemSQLType() {
        int id = Types.NULL;
        if (mElemType != null) {
            id = JboTypeMap.javaTypeToSQLTypeId(mElemType.getName());
            if (id == Types.NULL && AttributeList.class.isAssignableFrom(mElemType))
                return JboTypeMap.columnTypeToSQLTypeId("STRUCT", 0);
        }
        return id;
    }

    public void setElemType(Class cls) {
        mElemType = cls;
    }

    /**
     * Primary-key defaults go through TypeFactory with the extra true argument on each call, while
     * other defaults are returned exactly as stored.
     */
    public Object getDefaultValue() {
        return mPrimaryKey ? TypeFactory.getInstance(mJavaType, mDefaultValue, true) : mDefaultValue;
    }

    public void setDefaultValue(Object val) {
        mDefaultValue = val;
    }

    public void setColumnName(String colName) {
        mColumnName = colName;
    }

    public String getColumnName() {
        return mColumnName;
    }

    public void setTransientExpression(String expr) {
        mTransientExpression = expr;
    }

    /**
     * Null or empty input is ignored, so an existing recalc expression stays in place. A new
     * expression drops the compiled script so that the next evaluation recompiles it.
     */
    public void setRecalcExpression(String expr) {
        if (expr != null && expr.length() > 0) {
            mRecalcExpression = expr;
            mRecalcExpressionScript = null;
        }
    }

    public String getTransientExpression() {
        return mTransientExpression;
    }

    public String getRecalcExpression() {
        return mRecalcExpression;
    }

    /**
     * With no recalc condition, the transient expression is always re-evaluated. Otherwise the
     * condition is compiled once, evaluated against the row and coerced to Boolean by TypeFactory.
     */
    public boolean shouldEvaluateTransientExpression(Row row) {
        if (mRecalcExpression == null)
            return true;
        if (mRecalcExpressionScript == null) {
            mRecalcExpressionScript = new ExprEval(mRecalcExpression, -1);
        }
        boolean val = ((Boolean)TypeFactory.getInstance(Boolean.class,
                                                        mRecalcExpressionScript.evaluateForRow(row))).booleanValue();
        if (Diagnostic.isOn())
            Diagnostic.println("RecalcExpression " + mRecalcExpression + "resovles to " + val);
        return val;
    }

    /**
     * Compiles the transient expression on the first call and converts each result to the
     * attribute's Java type. Without an expression the result is null.
     */
    public Object evaluateTransientExpression(Row row) {
        if (mTransientExpression == null)
            return null;
        if (mExprEval == null) {
            mExprEval = new ExprEval(mTransientExpression, -1);
        }
        return convertToJava(mExprEval.evaluateForRow(row));
    }


    /**
     * Qualifies the column with the definition's alias, so alias E and column EMPNO give E.EMPNO.
     * The object-table REF attribute selects REF(E) instead.
     */
    public String getColumnNameForQuery() {
        String eAlias = getDef().getAliasName();
        String colNameForQuery;
        if (isObjectTableRef()) {
            colNameForQuery = "REF(" + eAlias + ")";
        } else {
            colNameForQuery = eAlias + "." + getColumnName();
        }
        return colNameForQuery;
    }

    /**
     * Converts through TypeFactory to mJavaType. Data is returned untouched when no Java type is
     * set, and a failed conversion surfaces as DataCreationException.
     */
    public Object convertToJava(Object data) throws DataCreationException {
        if (mJavaType != null) {
            return TypeFactory.getInstance(mJavaType, data);
        } else {
            return data;
        }
    }

    /**
     * Calls a static getORADataFactory declared on the Java type, and on the element type if there
     * is one, and keeps the results. Any exception, including a missing method, leaves that
     * factory null. The main factory is also dropped when the SQL builder reports the column type,
     * SQL type and Java type as an invalid datum-factory combination. The initialized flag is set
     * first, so the work happens once.
     */
    void initTypeFactory() {
        if (!mTypeFactoryInitialized && mTypeFactory == null) {
            mTypeFactoryInitialized = true;
            SQLBuilder sqlb = getSQLBuilder();
            try {
                Method mth = mJavaType.getDeclaredMethod("getORADataFactory", null);
                mTypeFactory = (ORADataFactory)mth.invoke(null, null);
                if ((mTypeFactory != null) &&
                    sqlb.invalidDatumFactoryUsage(getColumnType(), getSQLType(), getJavaType())) {
                    mTypeFactory = null;
                }
            } catch (Exception Ex) {
            }
            if (mElemType != null) {
                try {
                    Method mth = mElemType.getDeclaredMethod("getORADataFactory", null);
                    mElemFactory = (ORADataFactory)mth.invoke(null, null);
                } catch (Exception Ex) {
                }
            }
        }
    }

    /**
     * Both factory getters trigger initTypeFactory on first use, so callers never see factories
     * from a lookup that has not yet run.
     */
    public Object getTypeFactory() {
        if (!mTypeFactoryInitialized) {
            initTypeFactory();
        }
        return mTypeFactory;
    }

    public Object getElemFactory() {
        if (!mTypeFactoryInitialized) {
            initTypeFactory();
        }
        return mElemFactory;
    }

    /**
     * Builds the context map once. It always holds the attribute index under "0", and with an
     * element type it also holds the element factory under "1", the column type under "4" and the
     * element class under "5". The element factory must already be resolved, which
     * processDomainValue ensures by calling initTypeFactory first.
     */
    private void initDomainContextMap() {
        if (mContextMap == null) {
            mContextMap = new HashMap(4);
            if (mElemType != null) {
                mContextMap.put("1", mElemFactory);
                mContextMap.put("4", getColumnType());
                mContextMap.put("5", getElemType());
            }
            mContextMap.put("0", new Integer(mIndex));
        }
    }

    void processDomainValue(DomainInterface data, DomainOwnerInterface owner, DBTransaction dbTrans) {
        if (!mTypeFactoryInitialized) {
            initTypeFactory();
        }
        if (mContextMap == null) {
            initDomainContextMap();
        }
        data.setContext(owner, dbTrans, mContextMap);
    }

    /**
     * Gives a domain value its owning entity and transaction before it is stored at this
     * attribute's index. Other values are stored as they are.
     */
    final void setValueInSparseArray(Object data, SparseArrayInterface ar, EntityImpl entity, DBTransaction dbTrans) {
        if (data instanceof DomainInterface) {
            processDomainValue((DomainInterface)data, entity, dbTrans);
        }
        ar.set(mIndex, data);
    }

    /**
     * Delegates the JDBC read to the SQL builder with the cached factories, the Java type and the
     * load mode. A domain result receives its context with a null owner before it is returned.
     */
    public Object loadFromResultSet(ResultSet rs, int index, DBTransactionImpl trans) throws DataCreationException {
        if (!mTypeFactoryInitialized) {
            initTypeFactory();
        }
        Object data =
        getSQLBuilder().doLoadFromResultSet(mTypeFactory, mElemFactory, getJavaType(), getAttrLoad(), rs, index, trans);
        if (data instanceof DomainInterface) {
            processDomainValue((DomainInterface)data, null, trans);
        }
        return data;
    }

    /**
     * Same delegation for statement output parameters, but domain results do not receive a context
     * here.
     */
    public Object loadFromStatement(PreparedStatement cs, int index, Transaction trans) throws DataCreationException {
        if (!mTypeFactoryInitialized) {
            initTypeFactory();
        }
        return getSQLBuilder().doLoadFromStatement(mTypeFactory, mElemFactory, getJavaType(), cs, index, trans);
    }

    /**
     * When no ORAData factory is known, a domain value is unwrapped to its raw data, and anything
     * else passes through. It reads mTypeFactory directly, so it reflects whatever initTypeFactory
     * has resolved so far.
     */
    public Object convertToStorage(Object data, DBTransactionImpl trans) {
        if ((mTypeFactory == null) && (data instanceof DomainInterface)) {
            return ((DomainInterface)data).getData();
        }
        return data;
    }

    void addPropertyChangeListener(PropertyChangeListener listener) {
        if (mAfterVec == null) {
            mAfterVec = new ArrayList(2);
        }
        mAfterVec.add(listener);
    }

    void removePropertyChangeListener(PropertyChangeListener listener) {
        if (mAfterVec != null) {
            mAfterVec.remove(listener);
        }
    }

    void addVetoableChangeListener(VetoableChangeListener listener) {
        mBeforeVec.add(listener);
    }

    /**
     * Returns the live list, not a copy. loadAttributeCustomizations appends a super attribute's
     * listeners to it directly.
     */
    ArrayList getVetoableChangeListener() {
        return mBeforeVec;
    }

    void removeVetoableChangeListener(VetoableChangeListener listener) {
        mBeforeVec.remove(listener);
    }


    public int getValidatorCount() {
        return mValidators.size();
    }

    public JboValidatorInterface getValidator(int indx) {
        return (JboValidatorInterface)mValidators.get(indx);
    }

    /**
     * Returns a shallow copy, so callers can change the list without affecting this definition's
     * validators.
     */
    public ArrayList getValidators() {
        return (ArrayList)mValidators.clone();
    }

    public void addValidator(JboValidatorInterface listener) {
        mValidators.add(listener);
    }

    public void removeValidator(JboValidatorInterface listener) {
        mValidators.remove(listener);
    }

    public String getLOVName() {
        return mLOVName;
    }

    void setLOVName(String LOVName) {
        mLOVName = LOVName;
    }


    /**
     * Attributes of this class have no accessor view object, and subclasses may return one.
     */
    public ViewObject getAccessorVO(ViewObject originVO) {
        return null;
    }

    public boolean isEffectiveStartDate() {
        return mEffectiveDateType == EFFECTIVE_DATE_TYPE_START;
    }

    public boolean isEffectiveEndDate() {
        return mEffectiveDateType == EFFECTIVE_DATE_TYPE_END;
    }

    public void setEffectiveDateType(byte effDtType) {
        mEffectiveDateType = effDtType;
    }

    /**
     * Reads by index from the row's internal storage, with no accessor method involved. A null row
     * gives null.
     */
    Object get(Row instance) {
        if (instance == null) {
            return null;
        }
        return ((RowImpl)instance).getAttributeInternal(mIndex);
    }

    Object get(Row instance, ViewDefImpl qInfo) {
        return get(instance);
    }

    /**
     * Runs five steps in order: the updateability check, vetoable listeners, validators, the store
     * and change notifications. A failure in any of the first three throws before the value is
     * stored. When the transaction is not in bundled-exception mode, checks fail at the first
     * error. The property-change event built for the vetoable listeners is reused for
     * notification, and otherwise one is built only when listeners exist.
     */
    void set(Row instance, Object newValue) {
        if (instance == null) {
            return;
        }

        EntityImpl entity = (EntityImpl)instance;
        if (!entity.isAttributeUpdateable(mIndex)) {
            throw new ReadOnlyAttrException(121, CSMessageBundle.class, "27004",
                                            getDef().getFullName(), getName());
        }

        PropertyChangeEvent ev = null;
        if (mBeforeVec.size() > 0) {
            ev = new PropertyChangeEvent(instance, mName, entity.getAttributeValue(this), newValue);
            AttrValException jboe = validate(entity, ev, !entity.getDBTransactionImpl().isBundledExceptionMode());
            if (jboe != null)
                throw jboe;
        }
        if (mValidators.size() > 0) {
            JboValidatorContext valCtx =
                new EntityValidatorContext(entity, this, entity.getAttributeValue(this), newValue);
            JboException jboe = RulesBeanUtils.validate(mValidators.iterator(), entity, valCtx,
                                                        !entity.getDBTransactionImpl().isBundledExceptionMode());
            if (jboe != null)
                throw jboe;
        }

        entity.setAttributeValue(mIndex, newValue);

        // Returns early when no property-change listener was ever added or all have been removed.
        if (mAfterVec == null || ((mAfterVec != null) && (mAfterVec.size() <= 0)))
            return;
        int ii, size;
        if ((size = mAfterVec.size()) > 0) {
            if (ev == null) {
                ev = new PropertyChangeEvent(instance, mName, entity.getAttributeValue(this), newValue);
            }
            for (ii = 0; ii < size; ii++) {
                ((PropertyChangeListener)mAfterVec.get(ii)).propertyChange(ev);
            }
        }
    }

    /**
     * In non-deferred mode each listener runs in order, the first exception propagates and null
     * means all passed. In deferred mode every JboException is caught and collected. If any were
     * thrown, they are wrapped in one AttrValException carrying the new value and the row key. For
     * example, three listeners of which two throw yield one exception holding two details.
     */
    AttrValException validate(EntityImpl entity, PropertyChangeEvent ev, boolean notDeferred) {
        ArrayList al = null;
        int ii, size = mBeforeVec.size();
        if (notDeferred)
        {
            for (ii = 0; ii < size; ii++)
            {
                ((VetoableChangeListener)mBeforeVec.get(ii)).vetoableChange(ev);
            }
            return null;
        } else
        {
            for (ii = 0; ii < size; ii++) {
                try {
                    (((VetoableChangeListener)mBeforeVec.get(ii))).vetoableChange(ev);
                } catch (JboException e) {
                    if (al == null)
                        al = new ArrayList(5);
                    al.add(e);
                }
            }
        }
        if (al != null) {
            AttrValException jboEx =
                new AttrValException(CSMessageBundle.class, "27025", getDef().getFullName(),
                                     getName(), ev.getNewValue(), al, true);
            jboEx.setRowKey(121, entity.getKey());
            return jboEx;
        }
        return null;
    }


    /**
     * Uses a typed getter on the row class when one exists, looked up once from the class of the
     * first row seen. Otherwise it falls back to index-based get, and reflection failures
     * propagate as Exception.
     */
    Object resolveGet(Row instance) throws Exception {
        if (!mResolveAccessors)
            initAccessors(instance.getClass());
        Method getter = mReadMethod;
        if (getter == null) {
            return get(instance);
        } else {
            return getter.invoke(instance, (Object[])null);
        }
    }

    /**
     * Uses set<Name> when it exists. The fallback writes through setAttributeInternal rather than
     * set, so the updateability check, listeners and validators of set are not run on that path.
     */
    void resolveSet(EntityImpl entity, Object val) throws Exception {
        if (!mResolveAccessors)
            initAccessors(entity.getClass());
        Method setter = mWriteMethod;
        if (setter == null) {
            entity.setAttributeInternal(getIndex(), val);
        } else {
            Object[] params = { val };
            setter.invoke(entity, params);
        }
    }

    /**
     * Reads Precision. Only with a positive precision is Scale read, and only for a numeric SQL
     * type with a known column type; otherwise mScale keeps its earlier value. The validator is
     * added only when PrecisionRule is true. The column type comes from mObjectType, so
     * readObjectType must run first.
     */
    private void loadPrecisionValidator(DefElement xmlElement) {
        mPrecision = xmlElement.readInt("Precision");
        if (mPrecision > 0) {
            String colType = getColumnType();
            if (colType != null && JboTypeMap.isNumericType(mType)) {
                mScale = xmlElement.readInt("Scale");
            }
            if (xmlElement.readBoolean("PrecisionRule")) {
                setPrecisionScale(mPrecision, mScale);
            }
        }
    }


    static byte convertUpdateableStringToFlag(String str) {
        return oracle.jbo.common.AttributeDefHelper.convertUpdateableStringToFlag(str);
    }

    static String convertUpdateableFlagToString(byte updateable) {
        return oracle.jbo.common.AttributeDefHelper.convertUpdateableFlagToString(updateable);
    }

    /**
     * Null or unrecognised strings map to ATTR_LOAD_EACH, so a missing AttrLoad element means load
     * each.
     */
    static byte convertAttrLoadStringToEnum(String str) {
        if (str != null) {
            if (str.equals("Each")) return ATTR_LOAD_EACH;
            else if (str.equals("Bulk")) return ATTR_LOAD_BULK;
            else if (str.equals("Skip")) return ATTR_LOAD_SKIP;
        }
        return ATTR_LOAD_EACH;
    }

    /**
     * Inverse of the mapping above. A byte outside the three constants gives null.
     */
    static String convertAttrLoadEnumToString(byte attrLoad) {
        String strVal = null;
        switch (attrLoad) {
        case ATTR_LOAD_EACH:
            strVal = "Each";
            break;
        case ATTR_LOAD_BULK:
            strVal = "Bulk";
            break;
        case ATTR_LOAD_SKIP:
            strVal = "Skip";
            break;
        }
        return strVal;
    }

    /**
     * Calculated maps to kind 1 and Transient to kind 3. Any other string, including null, gives
     * kind 0.
     */
    static byte convertKindStringToFlag(String str) {
        if (str != null) {
            if (str.equals("Calculated")) return 1;
            else if (str.equals("Transient")) return 3;
        }
        return 0;
    }

    public String getDefXMLElementTag() {
        return "Attribute";
    }

    /**
     * Writes only values that differ from their defaults: AttrLoad unless Each, IsUpdateable
     * unless the flag is 2, IsPersistent, IsSelected and IsQueriable only when false, and
     * DiscrColumn and the effective-date markers only when true. The default value is written as
     * its string form, after the primary-key conversion in getDefaultValue.
     */
    void writeCommonContents(DefWriter jos) {
        byte attrLoad = getAttrLoad();
        if (attrLoad != ATTR_LOAD_EACH) {
            jos.writeString("AttrLoad", convertAttrLoadEnumToString(attrLoad));
        }
        byte updateable = getUpdateableFlag();
        if (updateable != 2) {
            jos.writeString("IsUpdateable", convertUpdateableFlagToString(updateable));
        }
        boolean bVal = isPersistent();
        if (bVal == false) {
            jos.writeBoolean("IsPersistent", bVal);
        }
        bVal = isSelected();
        if (bVal == false) {
            jos.writeBoolean("IsSelected", bVal);
        }
        bVal = isQueriable();
        if (bVal == false) {
            jos.writeBoolean("IsQueriable", bVal);
        }
        bVal = isDiscrColumn();
        if (bVal) {
            jos.writeBoolean("DiscrColumn", bVal);
        }
        Object dfltVal = getDefaultValue();
        if (dfltVal != null) {
            jos.writeString("DefaultValue", dfltVal.toString());
        }

        bVal = isEffectiveStartDate();
        if (bVal)
            jos.writeBoolean("IsEffectiveStartDate", bVal);
        bVal = isEffectiveEndDate();
        if (bVal)
            jos.writeBoolean("IsEffectiveEndDate", bVal);
    }

    /**
     * Writes both expressions as user objects under the same names that initFromXML and
     * loadUserDefinedAttr read back with readUserObjectTrim.
     */
    public void writeChildren(DefWriter jos) {
        super.writeChildren(jos);
        if (mTransientExpression != null)
            jos.writeUserObject("TransientExpression", mTransientExpression);
        if (mRecalcExpression != null)
            jos.writeUserObject("RecalcCondition", mRecalcExpression);
    }

    /**
     * For kind 1 the column-name field holds the expression and is written as Expression,
     * mirroring how initFromXML stores an Expression into the column name. Type, ColumnType
     * (derived from the Java type name by JboTypeMap) and SQLType are always written. The Java
     * type must be set, because its name is read here.
     */
    public void writeContents(DefWriter jos) {
        writeCommonContents(jos);
        String strVal = getColumnName();
        if (strVal != null && strVal.length() > 0) {
            if (getAttributeKind() == 1) {
                jos.writeString("Expression", strVal);
            } else {
                jos.writeString("ColumnName", strVal);
            }
        }
        if (isPrimaryKey()) {
            jos.writeBoolean("PrimaryKey", true);
        }
        strVal = getJavaType().getName();
        jos.writeString("Type", strVal);
        strVal = JboTypeMap.javaTypeToColumnType(strVal);
        jos.writeString("ColumnType", strVal);
        strVal = JboTypeMap.sqlTypeIdToSQLType(getSQLType());
        jos.writeString("SQLType", strVal);
    }

    static AttributeDefImpl loadFromXML(DefElement xmlElement, RowDef parent, int index) {
        AttributeDefImpl ad = new AttributeDefImpl();
        ad.initFromXML(xmlElement, parent, index);
        return ad;
    }

    /**
     * Reads one Attribute element. It first gathers the values initAttributeDef needs, then
     * applies the settings that build on them: domain, selection, OID names, object type,
     * precision, properties, history and expressions. It ends with dependencies, comparison
     * operators, the LOV name, effective-date markers and permission. Order matters, because
     * initAttributeDef sets mJavaType for later conversions and readObjectType must precede
     * loadPrecisionValidator.
     */
    protected void initFromXML(DefElement xmlElement,
                               RowDef parent,
                               int index) {
        String attrName = xmlElement.readString("Name").intern();
        String colName = xmlElement.readString("ColumnName");
        String defValue = xmlElement.readString("DefaultValue");
        // An empty DefaultValue is treated the same as no default at all.
        if (defValue != null && defValue.length() == 0)
            defValue = null;

        byte editable;
        // The ROWID column is read-only (flag 0) whatever IsUpdateable says. ColumnName is
        // dereferenced here, before its $none$ marker is turned into null further down.
        if (colName.equalsIgnoreCase(EntityImpl.ORACLE_ROWID_COLUMN)) {
            editable = 0;
        } else {
            editable = convertUpdateableStringToFlag(xmlElement.readString("IsUpdateable"));
        }
        boolean bSessScope = xmlElement.readBoolean("IsSessionScope");
        boolean pkey = xmlElement.readBoolean("PrimaryKey");
        boolean discrCol = xmlElement.readBoolean("DiscrColumn");
        boolean rtrdInsert = xmlElement.readBoolean("RetrievedOnInsert");
        boolean rtrdUpdate = xmlElement.readBoolean("RetrievedOnUpdate");
        boolean notNull = xmlElement.readBoolean("IsNotNull");
        byte attrLoad = convertAttrLoadStringToEnum(xmlElement.readString("AttrLoad"));
        boolean rtrdChgInd = xmlElement.readBoolean("ChangeIndicator");
        // The history kind depends on the update flag, so a read-only attribute gets no history
        // kind at all.
        byte historyKind =
                convertHistoryColumnStringToFlag(xmlElement.readString("HistoryColumn"), editable);

        // Starts as kind 0 when IsPersistent is true and as kind 3 otherwise. An Expression
        // element later switches it to kind 1.
        byte kind = xmlElement.readBoolean("IsPersistent") ? (byte)0 :
                    (byte)3;
        String javaType = xmlElement.readString("Type");
        String elemType = xmlElement.readString("ElemType");
        String sqlType = xmlElement.readString("SQLType");
        // The $none$ marker means no column or no SQL type. A null SQL type becomes Types.NULL in
        // getSQLTypeStringToId, and initAttributeDef keeps it.
        if (colName.equals("$none$"))
            colName = null;
        if (sqlType != null && sqlType.equals("$none$")) {
            sqlType = null;
        }
        int sqlTypeId = getSQLTypeStringToId(sqlType);
        Class dataClass = oracle.jbo.common.JBOClass.findDataClass(javaType);

        Class elemClass = null;
        if (elemType != null) {
            elemClass = oracle.jbo.common.JBOClass.findDataClass(elemType);
        }

        initAttributeDef(attrName, colName, parent, defValue, editable, pkey, discrCol, rtrdInsert, rtrdUpdate, notNull,
                         attrLoad, index, sqlTypeId, kind, dataClass, elemClass);
        mDomainName = xmlElement.readString("Domain");
        setSelected(xmlElement.readBoolean("IsSelected"));
        mQueriable = xmlElement.readBoolean("IsQueriable");
        mUnique = xmlElement.readBoolean("IsUnique");


        // Splits OIDAttrNames on ';' and keeps only the names followed by a semicolon. "A;B;"
        // gives [A, B], while the C of "A;B;C" is dropped because no semicolon follows it.
        if (isObjectTableRef()) {
            String oidAttrNames = xmlElement.readString("OIDAttrNames");
            ArrayList nameVec = new ArrayList();
            while (oidAttrNames != null && oidAttrNames.length() > 0) {
                int semiIndex = oidAttrNames.indexOf(';');
                if (semiIndex < 0)
                    break;
                nameVec.add(oidAttrNames.substring(0, semiIndex));
                oidAttrNames = oidAttrNames.substring(semiIndex + 1);
            }
            int ns = nameVec.size();
            if (ns > 0) {
                setOIDAttrNames((String[])nameVec.toArray(new String[ns]));
            }
        }

        readObjectType(xmlElement);
        loadPrecisionValidator(xmlElement);
        loadProperties(xmlElement);
        // A change-indicator attribute registers itself with its parent, which is cast to an
        // entity definition.
        if (rtrdChgInd && parent != null) {
            ((EntityDefImpl)parent).setChangeIndicatorColumn(this);
        }
        setHistoryKind(historyKind);
        // An Expression turns the attribute into kind 1 and is stored in the column-name slot,
        // which getColumnName and isACLIdColumn then read.
        String expression = xmlElement.readString("Expression");
        if (expression != null) {
            setAttributeKind((byte)1);
            setColumnName(expression);
        }
        // RecalcCondition is read only when a transient expression exists. Without one, the recalc
        // condition stays unset.
        expression = xmlElement.readUserObjectTrim("TransientExpression");
        if (expression != null) {
            setTransientExpression(expression);
            setRecalcExpression(xmlElement.readUserObjectTrim("RecalcCondition"));
        }
        setSessionScope(bSessScope);

        // Checked here as well, because initAttributeDef calls checkForBatchUpdate only for keys
        // on the ROWID column.
        if (pkey && rtrdInsert)
            checkForBatchUpdate();

        loadDependencies(xmlElement);
        // A comparison operator with a description code but no message bundle borrows the owning
        // definition's bundle. If that bundle is missing too, a PersistenceException naming the
        // code is thrown. The list is created only when the first operator arrives.
        ArrayList operList = xmlElement.getChildrenList("CompOper");
        for (int j = 0; operList != null && j < operList.size(); j++) {
            DefElement elem = (DefElement)operList.get(j);
            JboCompOper oper = new JboCompOper();
            oper.loadXMLContent(elem);
            if (oper.getOperDescStrCode() != null && oper.getMessageBundleClass() == null) {
                Class msgBundleClass = getDef().getMessageBundleClass();
                if (msgBundleClass == null) {
                    throw new PersistenceException("26083",
                                                   new String[] { oper.getOperDescStrCode() });
                }
                oper.setMessageBundleClass(msgBundleClass);
            }
            if (mCompOpers == null)
                mCompOpers = new ArrayList(operList.size());
            mCompOpers.add(oper);
        }
        mLOVName = xmlElement.readString("LOVName");
        // When both markers are true, the end-date type is applied last and wins.
        boolean isEffectiveStartDate = xmlElement.readBoolean("IsEffectiveStartDate");
        if (isEffectiveStartDate)
            setEffectiveDateType(EFFECTIVE_DATE_TYPE_START);
        boolean isEffectiveEndDate = xmlElement.readBoolean("IsEffectiveEndDate");
        if (isEffectiveEndDate)
            setEffectiveDateType(EFFECTIVE_DATE_TYPE_END);
        loadPermission(xmlElement);
        xmlElement = null;
    }

    /**
     * A primary key that is refreshed on insert or update forces the entity's batch threshold to
     * 0. For example, a threshold of 10 becomes 0, and a warning is printed when diagnostics are
     * on. mDef must be an EntityDefImpl.
     */
    final void checkForBatchUpdate() {
        if (mPrimaryKey && (mRetrievedOnInsert || mRetrievedOnUpdate)) {
            int bt = ((EntityDefImpl)mDef).mBatchThreshold;
            if (bt > 0) {
                if (Diagnostic.isOn()) {
                    Diagnostic.println(new StringBuffer("*** WARNING : BatchThreshold Reset to 0 as key attribute:").append(getName()).append(" with Refresh-On-Insert or Update property.").toString());
                    Diagnostic.println(new StringBuffer("*** Entity definition name :").append(mDef.getName()).toString());
                }
                ((EntityDefImpl)mDef).mBatchThreshold = 0;
            }
        }
    }

    /**
     * Alternative XML loader that sets fields through the setters instead of initAttributeDef. The
     * Java and element types may stay null when their elements are absent. The default value is
     * converted only after setJavaType, so it takes the declared type.
     */
    void loadUserDefinedAttr(DefElement xmlElement, PersistableDefObject parent, int index) {
        setName(xmlElement.readString("Name").intern());
        if (parent instanceof RowDef)
            setDef((RowDef)parent);
        setParent(parent);
        setUpdateableFlag(convertUpdateableStringToFlag(xmlElement.readString("IsUpdateable")));
        setSessionScope(xmlElement.readBoolean("IsSessionScope"));
        setPrimaryKey(xmlElement.readBoolean("PrimaryKey"));
        setDiscrColumn(xmlElement.readBoolean("DiscrColumn"));
        setRetrievedOnInsert(xmlElement.readBoolean("RetrievedOnInsert"));
        setRetrievedOnUpdate(xmlElement.readBoolean("RetrievedOnUpdate"));
        setMandatory(xmlElement.readBoolean("IsNotNull"));
        setIndex(index);

        String javaType = xmlElement.readString("Type");
        Class javaClass = javaType != null ? oracle.jbo.common.JBOClass.findDataClass(javaType) : null;
        setJavaType(javaClass);
        javaType = xmlElement.readString("ElemType");
        javaClass = javaType != null ? oracle.jbo.common.JBOClass.findDataClass(javaType) : null;
        setElemType(javaClass);
        setAttrLoad(convertAttrLoadStringToEnum(xmlElement.readString("AttrLoad")));
        setDefaultValue(convertToJava(xmlElement.readString("DefaultValue")));

        setAttributeKind(xmlElement.readBoolean("IsPersistent") ? (byte)0 :
                         (byte)3);
        String sqlType = xmlElement.readString("SQLType");
        String expression = xmlElement.readString("Expression");
        // An Expression requires a SQLType and makes the attribute kind 1, with the expression
        // stored as its column name. Without an Expression the attribute becomes kind 3, replacing
        // the kind just set from IsPersistent.
        if (expression != null) {
            if (sqlType == null) {
                throw new PersistenceException("26011", new String[] {mName} );
            }
            setAttributeKind((byte)1);
            setColumnName( expression );
        } else {
            setAttributeKind((byte)3);
        }
        expression = xmlElement.readUserObjectTrim("TransientExpression");
        if( expression != null ) {
            setTransientExpression( expression );
            setRecalcExpression( xmlElement.readUserObjectTrim("RecalcCondition"));
        }
        setSQLType( getSQLTypeStringToId( sqlType ));
        // A missing SQLType (Types.NULL) and CHAR are both stored as VARCHAR.
        switch( getSQLType() ) {
        case Types.NULL:
        case Types.CHAR:
            mType = Types.VARCHAR;
            break;
        }
        setSelected(xmlElement.readBoolean("IsSelected"));
        setQueriable(xmlElement.readBoolean("IsQueriable"));
        readObjectType(xmlElement);
        loadPrecisionValidator(xmlElement);
        loadProperties(xmlElement);
        loadPermission(xmlElement);
        loadDependencies(xmlElement);
    }

    /**
     * Applies customization overrides. A DefaultValue that fails conversion is ignored, and the
     * previous default stays. For an entity-owned attribute the entity loads validators from the
     * element, and then the super attribute's vetoable listeners are appended to this attribute's
     * live list.
     */
    void loadAttributeCustomizations(DefElement xmlElement, AttributeDefImpl superAttr) {
        String defaultStr = xmlElement.readString("DefaultValue");
        if (defaultStr != null) {
            try {
                this.mDefaultValue = convertToJava(defaultStr);
            } catch (oracle.jbo.domain.DataCreationException dce) {
            }
        }
        if (mDef instanceof EntityDefImpl) {
            ((EntityDefImpl)mDef).loadValidators(xmlElement, this, true);
            if (superAttr != null) {
                ArrayList validators = superAttr.getVetoableChangeListener();
                if (validators != null && validators.size() > 0) {
                    for (int i = 0; i < validators.size(); i++)
                        getVetoableChangeListener().add(validators.get(i));
                }
            }
        }
    }

    /**
     * A permission definition is built only when exactly one Permission child exists. With none or
     * several, mPermissionDef keeps its current value.
     */
    protected void loadPermission(DefElement xmlElement) {
        ArrayList elemList = xmlElement.getChildrenList("Permission");
        DefElement elem = null;
        if (elemList != null && elemList.size() == 1) {
            elem = (DefElement)elemList.get(0);
            mPermissionDef = new BindingPermissionDef();
            mPermissionDef.retrieveFromXML((Node)elem);
        }
    }
    
    public static int getSQLTypeStringToId(String sqlType) {
        if (sqlType != null)
            return JboTypeMap.sqlTypeToSQLTypeId(sqlType);
        return java.sql.Types.NULL;
    }

    /**
     * Falls back to a readable placeholder: an id n that JboTypeMap cannot name becomes
     * "UNKNOWN_SQLTYPE_n".
     */
    public static String getSQLTypeIdToString(int typeId) {
        String retVal = JboTypeMap.sqlTypeIdToSQLType(typeId);
        if (retVal == null) {
            return "UNKNOWN_SQLTYPE_" + typeId;
        }
        return retVal;
    }

    public int getDefTypeId() {
        return 31;
    }

    protected void setDefForComponent(ComponentObjectImpl comp) {
    }

    protected void unsetDefForComponent(ComponentObjectImpl comp) {
    }

    /**
     * Each attribute definition creates its own builder from SQLBuilderFactory on first use and
     * keeps it afterwards.
     */
    protected SQLBuilder getSQLBuilder() {
        if (mSQLBuilder == null) {
            mSQLBuilder = SQLBuilderFactory.create();
        }
        return mSQLBuilder;
    }

    /**
     * Copies this attribute's row value into the bean's public field of the same name, converted
     * to the field's type by TypeFactory. A missing or inaccessible field is rethrown as
     * JboException.
     */
    public void storeToBean(Object bean, Row store) {
        Class beanClass = bean.getClass();
        try {
            Field attrib = beanClass.getField(getName());
            Object val = store.getAttribute(getIndex());
            attrib.set(bean, TypeFactory.getInstance(attrib.getType(), val));
        } catch (IllegalAccessException ex) {
            throw new oracle.jbo.JboException(ex);
        }
        catch (NoSuchFieldException ex) {
            throw new oracle.jbo.JboException(ex);
        }
    }

    /**
     * Reverse of storeToBean. The field value is passed to the row unconverted, so the row's own
     * setAttribute handles typing.
     */
    public void beanToStore(Object bean, Row store) {
        Class beanClass = bean.getClass();

        try {
            Field attrib = beanClass.getField(getName());
            Object val = attrib.get(bean);
            store.setAttribute(getIndex(), val);
        } catch (IllegalAccessException ex) {
            throw new oracle.jbo.JboException(ex);
        }
        catch (NoSuchFieldException ex) {
            throw new oracle.jbo.JboException(ex);
        }
    }


    /**
     * An XML_ELEMENT property overrides the tag, and printXMLDefinition treats the tag "#hide" as
     * "leave this attribute out".
     */
    public String getXMLElementTag() {
        String theName = (String)getProperty("XML_ELEMENT");
        return theName != null ? theName : getName();
    }


    /**
     * On the first call the XML factory is resolved. Without an element type the shared class
     * cache is used, and with one the Java type's static getXMLDomainFactory is called with the
     * element class and the result is classified. The value then comes from the first text or
     * CDATA child when there is no usable factory, from the serialized-XML reader when serializer
     * is true and the factory supports both, or from the element factory. Other combinations give
     * null.
     */
    Object getXMLContentValue(Element attrElem,
                              boolean serializer) {
        Object retVal = null;
        String attrValue = null;
        if (attrElem != null && mXMLFactoryInit == XML_FAC_UNINIT) {
            if (mElemType == null) {
                byte[] facType = { XML_FAC_INIT };
                mXMLDomainFactory = getXMLValueFactory(mJavaType, facType);
                mXMLFactoryInit = facType[0];
            } else {
                try {
                    Class[] arg = { (mElemType == null) ? mJavaType : mElemType };
                    Method mth = mJavaType.getMethod("getXMLDomainFactory", Class.class);
                    mXMLDomainFactory = (XMLValueFactory)mth.invoke(null, arg);
                } catch (Exception e) {
                }
                mXMLFactoryInit =
                            mXMLDomainFactory instanceof XMLDomainReaderFactory ? (mXMLDomainFactory instanceof oracle.jbo.domain.XMLDomainFactory ?
                                                                                   XML_FAC_BOTH : XML_FAC_SERIALIZER) : (mXMLDomainFactory instanceof oracle.jbo.domain.XMLDomainFactory ?
                                                                                         XML_FAC_DOMAINFAC : XML_FAC_INIT);
            }
        }

        // The null marker is compared case-insensitively, so null="TRUE" also gives a null value.
        if (!XML_NULL_ATTR_VAL.equalsIgnoreCase(attrElem.getAttribute(XML_NULL_ATTR_TAG))) {
            if (mXMLDomainFactory == null || mXMLFactoryInit == XML_FAC_INIT) {
                Node valNode = JboXMLUtil.getFirstChildByType(attrElem, Node.TEXT_NODE);
                if (valNode == null)
                    valNode = JboXMLUtil.getFirstChildByType(attrElem, Node.CDATA_SECTION_NODE);
                if (valNode != null) {
                    attrValue = valNode.getNodeValue();
                    if (attrValue != null)
                        retVal = convertToJava(attrValue);
                } else {
                    // An element with neither text nor CDATA is treated as an empty string, and
                    // that is converted to the attribute's type.
                    retVal = convertToJava("");
                }
            } else if (serializer && (mXMLFactoryInit > XML_FAC_SERIALIZER)) {
                retVal = ((XMLDomainReaderFactory)mXMLDomainFactory).createDomainFromSerializedXML(attrElem);
            } else if (mXMLFactoryInit == XML_FAC_DOMAINFAC || mXMLFactoryInit == XML_FAC_BOTH) {
                retVal = ((XMLDomainFactory)mXMLDomainFactory).createDomainFromXMLElement(attrElem);
            }
        }
        return retVal;
    }

    /**
     * Makes the same three-way choice for a type given by class name, using the shared factory
     * cache each time. A plain type converts the first child's text. An unknown class name returns
     * that text unconverted, after an optional diagnostic.
     */
    static Object getXMLContentValue(String type, Element attrElem, boolean serializer) {
        try {
            Class clz = JBOClass.forName(type);
            byte[] facType = { XML_FAC_INIT };
            XMLValueFactory xmlFactory = getXMLValueFactory(clz, facType);
            if (facType[0] == XML_FAC_INIT) {
                return TypeFactory.getInstance(clz, attrElem.getFirstChild().getNodeValue());
            } else if (serializer && (facType[0] > XML_FAC_SERIALIZER)) {
                return ((XMLDomainReaderFactory)xmlFactory).createDomainFromSerializedXML(attrElem);
            } else if (facType[0] == XML_FAC_DOMAINFAC || facType[0] == XML_FAC_BOTH) {
                return ((XMLDomainFactory)xmlFactory).createDomainFromXMLElement(attrElem);
            } else
                return TypeFactory.getInstance(clz, attrElem.getFirstChild().getNodeValue());
        } catch (ClassNotFoundException e) {
            if (Diagnostic.isOn()) {
                Diagnostic.println("Warning! Ignoring following exception during parameter activation.");
                Diagnostic.println(e.getMessage());
            }
            return attrElem.getFirstChild().getNodeValue();
        }
    }

    static XMLValueFactory getXMLValueFactory(Class clz) {
        return getXMLValueFactory(clz, null);
    }

    /**
     * Cache entry pairing a factory with its classified XML_FAC_* type, so later lookups need no
     * instanceof checks.
     */
    static class FacObj {
        byte facType;
        XMLValueFactory xmlFac;

        FacObj(XMLValueFactory fac, byte type) {
            xmlFac = fac;
            facType = type;
        }
    }

    /**
     * Shared by all attribute definitions. It maps a class to a FacObj or to the no-factory marker
     * and is created on the first call to getXMLValueFactory.
     */
    static WeakHashtable xmlFactoryMap = null;

    // Caches the XML factory per class; XML_NULL_ATTR_TAG marks classes without one.
    static XMLValueFactory getXMLValueFactory(Class clz, byte[] returnFacType) {
        // On creation the map is filled with the domain classes that JboTypeMap lists as lacking
        // an XML factory, so those classes are never probed by reflection.
        if (xmlFactoryMap == null) {
            synchronized (XML_NULL_ATTR_TAG) {
                xmlFactoryMap = new WeakHashtable();
                ArrayList classArr = JboTypeMap.getDomainsWithNoXMLFactory();
                if (classArr != null) {
                    for (int i = 0; i < classArr.size(); i++)
                        xmlFactoryMap.put(classArr.get(i), XML_NULL_ATTR_TAG);
                }
            }
        }
        // A cached marker returns null and leaves returnFacType unchanged, so the caller's preset
        // XML_FAC_INIT remains in place.
        Object obj = xmlFactoryMap.get(clz);
        if (obj != null) {
            if (obj == XML_NULL_ATTR_TAG)
                return null;
            if (returnFacType != null)
                returnFacType[0] = ((FacObj)obj).facType;
            return ((FacObj)obj).xmlFac;
        }
        byte facType = XML_FAC_INIT;
        XMLValueFactory xmlFac = null;
        // Classes in java.* are neither probed nor cached. They return null and leave
        // returnFacType untouched.
        if (!clz.getName().startsWith("java.")) {
            Class[] arg = { clz };
            try {
                Method mth = clz.getMethod("getXMLDomainFactory", Class.class);

                xmlFac = (XMLValueFactory)mth.invoke(null, arg);
                facType =
                            xmlFac instanceof XMLDomainReaderFactory ? (xmlFac instanceof oracle.jbo.domain.XMLDomainFactory ?
                                                                        XML_FAC_BOTH : XML_FAC_SERIALIZER) : (xmlFac instanceof oracle.jbo.domain.XMLDomainFactory ?
                                                                              XML_FAC_DOMAINFAC : XML_FAC_INIT);
            } catch (Exception e) {
                if (Diagnostic.isOn() ) {
                    Diagnostic.println("Warning! Ignoring following exception getXMLDomainFactory.");
                    Diagnostic.println(e.getMessage());
                }
            }
            synchronized (XML_NULL_ATTR_TAG) {
                // A factory that implements neither interface is classified INIT and cached as the
                // no-factory marker. This call still returns it, but later lookups for the class
                // return null.
                if (facType != XML_FAC_INIT) {
                    xmlFactoryMap.put(clz, new FacObj(xmlFac, facType));
                } else {
                    xmlFactoryMap.put(clz, XML_NULL_ATTR_TAG);
                }
            }
            if (returnFacType != null)
                returnFacType[0] = facType;
        }
        return xmlFac;
    }


    /**
     * Writes DTD declarations for this attribute to pw and returns the tag for the parent's
     * content model, or null to omit it. allDefs holds tags already declared, and such a tag is
     * returned unchanged without printing. Row (kind 2) and row-set (kind 6) attributes recurse
     * only while depthCount is positive, are declared as one or more nested row tags and are
     * returned with a trailing "?". Other kinds are handled by DomainAttributeDef.
     */
    protected String printXMLDefinition(Row row,
                                        Hashtable allDefs,
                                        PrintWriter pw,
                                        int depthCount) {
        String xmlTag = getXMLElementTag();
        if (xmlTag.equals("#hide"))
            return null;
        if (allDefs.get(xmlTag) == null) {
            switch (mKind) {
            case 2:
                if (depthCount > 0) {
                    RowImpl assocRow = (RowImpl)row.getAttribute(mIndex);
                    String rowTag = assocRow.printXMLDefinition(allDefs, pw, depthCount);
                    pw.println("<!ELEMENT " + xmlTag + " (" + rowTag + "+)>");
                    allDefs.put(xmlTag, xmlTag);
                    xmlTag = xmlTag + "?";
                } else {
                    xmlTag = null;
                }
                break;
            case 6:
                if (depthCount > 0) {
                    String rowTag;
                    if (mKind == 6) {
                        RowSetImpl rs = (RowSetImpl)row.getAttribute(mIndex);
                        rowTag = rs.printXMLDefinition(allDefs, pw, depthCount);
                    } else {
                        rowTag = ((ViewRowImpl)row.getAttribute(mIndex)).printXMLDefinition(allDefs, pw, depthCount);
                    }
                    pw.println("<!ELEMENT " + xmlTag + " (" + rowTag + "+)>");
                    allDefs.put(xmlTag, xmlTag);
                    xmlTag = xmlTag + "?";
                } else {
                    xmlTag = null;
                }
                break;
            default:
                xmlTag =
                        DomainAttributeDef.printAttrXMLDefinition(row, xmlTag, this, allDefs, pw, depthCount > 0);
                break;
            }
        }
        return xmlTag;
    }

    /**
     * Keeps the column type as the object type and strips a leading "REF ", so "REF ADDR_T"
     * becomes "ADDR_T".
     */
    private void readObjectType(DefElement xmlElement) {
        mObjectType = xmlElement.readString("ColumnType");
        if (mObjectType != null && mObjectType.startsWith("REF ")) {
            mObjectType = mObjectType.substring(4);
        }
    }

    private String getColumnType() {
        return getObjectType();
    }


    public AttributeHints getUIHelper() {
        return (AttributeHints)this;
    }


    public String getLocaleName(LocaleContext locale, String sName) {
        return JboNameUtil.getLocaleName(locale, sName);
    }

    /**
     * Resource lookups go through the owning definition's bundle. With no owner there is none.
     */
    public ResourceBundleDef getResourceBundleDef() {
        return ((getDef() != null) ? getDef().getResourceBundleDef() : null);
    }

    /**
     * Resource keys for this attribute are prefixed with its name and an underscore, for example
     * "Sal_" for an attribute named Sal.
     */
    public String getResourcePrefix() {
        return (getName() + "_");
    }

    public Object getProperty(String hintName) {
        return getProperty(hintName, null);
    }
    
    /**
     * When the normal lookup finds nothing, an attribute without a base definition but with a
     * domain name asks that domain definition. Attributes that have a base definition skip the
     * domain here.
     */
    protected Object resolvePropertyRaw(String property, LocaleContext locale) {
        Object value = super.resolvePropertyRaw(property, locale);
        if (value == null) {
            AttributeDefImpl baseDef = (AttributeDefImpl)getBaseDefObject();
            if (baseDef == null  && mDomainName != null) {
                DomainDefImpl dInfo = DomainDefImpl.findDefObject(mDomainName);
                value = dInfo.resolvePropertyRaw(property, locale);
            }
        }
        return value;
    }

    /**
     * Domain properties are collected into the map first, and then this attribute's own properties
     * are added to the same map.
     */
    public HashMap getAllProperties(HashMap map, LocaleContext locale) {
        AttributeDefImpl baseDef = (AttributeDefImpl)getBaseDefObject();
        if (baseDef == null  && mDomainName != null) {
            DomainDefImpl dInfo = DomainDefImpl.findDefObject(mDomainName);
            map = dInfo.getAllProperties(map, locale);
        }
        map =  super.getAllProperties(map, locale);
        return map;
    }

    /**
     * Falls back to the attribute name when no LABEL property exists.
     */
    public final String getLabel(LocaleContext locale) {
        String sLabel = (String)getProperty("LABEL", locale);

        if (sLabel == null) {
            sLabel = getName();
        }

        return sLabel;
    }

    /**
     * When inclBase is true, the list starts with the standard operators for the type group of the
     * SQL type, and this attribute's own operators are then merged in.
     */
    void populateCompOperList(ArrayList list, boolean inclBase) {
        if (inclBase)
            JboCompOper.getCompOperList(JboTypeMap.getTypeGroup(mType), list);
        if (mCompOpers != null)
            JboCompOper.mergeEntries(mCompOpers, list);
    }

    ArrayList getRawCompOperList() {
        return mCompOpers;
    }

    public ArrayList getCompOpers() {
        ArrayList list = new ArrayList(20);
        populateCompOperList(list, true);
        return list;
    }

    public String[][] getCompOpers(LocaleContext locale) {
        ArrayList list = new ArrayList(20);
        populateCompOperList(list, true);
        return JboCompOper.processCompOpers(locale, list);
    }

    public final String getTooltip(LocaleContext locale) {
        return (String)getProperty("TOOLTIP", locale);
    }

    /**
     * Defaults to "Display" when no DISPLAYHINT property is set.
     */
    public final String getDisplayHint(LocaleContext locale) {
        String sDisplayHint = (String)getProperty("DISPLAYHINT", locale);

        if (sDisplayHint == null) {
            sDisplayHint = "Display";
        }

        return sDisplayHint;
    }

    public final int getControlType(LocaleContext locale) {
        final String sValue = (String)getProperty("CONTROLTYPE", locale);
        return JboNameUtil.resolveControlControlType(sValue);
    }

    /**
     * Parses DISPLAYWIDTH as an int, so non-numeric text throws NumberFormatException. Without the
     * property the precision is used; a precision of 30 gives a width of 30, and an unset
     * precision gives 0.
     */
    public final int getDisplayWidth(LocaleContext locale) {
        final String sValue = (String)getProperty("DISPLAYWIDTH", locale);

        if (sValue != null) {
            return Integer.parseInt(sValue);
        }

        return getPrecision();
    }

    /**
     * Parses DISPLAYHEIGHT the same way and defaults to a single line (1).
     */
    public final int getDisplayHeight(LocaleContext locale) {
        final String sValue = (String)getProperty("DISPLAYHEIGHT", locale);

        if (sValue != null) {
            return Integer.parseInt(sValue);
        }

        return 1;
    }

    /**
     * The standard hint names go through the typed getters so their defaults apply, for example
     * label falling back to the name and width to the precision. Numeric hints are returned as
     * decimal strings, and any other hint is the property's toString or null.
     */
    public String getHint(LocaleContext locale, String sHintName) {
        if (sHintName.equals("LABEL")) {
            return getLabel(locale);
        } else if (sHintName.equals("TOOLTIP")) {
            return getTooltip(locale);
        } else if (sHintName.equals("DISPLAYWIDTH")) {
            return Integer.toString(getDisplayWidth(locale));
        } else if (sHintName.equals("DISPLAYHEIGHT")) {
            return Integer.toString(getDisplayHeight(locale));
        } else if (sHintName.equals("CONTROLTYPE")) {
            return Integer.toString(getControlType(locale));
        } else if (sHintName.equals("DISPLAYHINT")) {
            return getDisplayHint(locale);
        } else {
            Object val = getProperty(sHintName, locale);
            return val != null ? val.toString() : null;
        }
    }

    /**
     * Unlike getHint, returns the raw property with no defaults applied. A non-String property
     * value fails the cast.
     */
    public String getHintValue(LocaleContext locale, String sHintName) {
        return (String)getProperty(sHintName, locale);
    }

    /**
     * Null when no formatter class is configured. Otherwise FMT_FORMAT is used, falling back to
     * the formatter's default format string.
     */
    public final String getFormat(LocaleContext locale) {
        if (!hasFormatInformation(locale))
            return null;
        String format = (String)getProperty("FMT_FORMAT", locale);
        if (format == null) {
            format = getFormatter((LocaleContext)locale).getDefaultFormatString();
        }
        return format;
    }


    public final Formatter getFormatter(LocaleContext locale) {
        if (!hasFormatInformation(locale))
            return null;
        return FormatterFactory.getFormatter(getFormatterClassName(locale),
                                             (LocaleContext)locale);
    }

    /**
     * Decided once and cached for the whole definition, using the locale of the first call. A
     * formatter class name that is null or empty means there is no format information.
     */
    public final boolean hasFormatInformation(LocaleContext locale) {
        if (mHasFormatInfo == FORMAT_INFO_UNINITIALIZED) {
            String sFormatter = getFormatterClassName(locale);
            mHasFormatInfo = (byte)((sFormatter == null || sFormatter.equals("")) ? FORMAT_INFO_NOT_AVAILABLE :
                             FORMAT_INFO_AVAILABLE);
        }
        return mHasFormatInfo == FORMAT_INFO_AVAILABLE;
    }

    /**
     * A null value stays null, an empty string stays "", and without format information the
     * value's toString is returned. Any formatting failure is wrapped in JboException.
     */
    public final String getFormattedAttribute(AttributeList attrList,
                                              LocaleContext locale) {
        Object aValue = attrList.getAttribute(getIndex());
        if (aValue == null)
            return null;
        if ("".equals(aValue))
            return "";
        if (!hasFormatInformation(locale))
            return aValue.toString();
        try {
            Formatter formatter = getFormatter(locale);
            String sFormat = getFormat(locale);
            String sRet = formatter.format(sFormat, aValue);
            return sRet;
        } catch (Exception ex) {
            throw new oracle.jbo.JboException(ex);
        }
    }
    
    public final Object parseFormattedAttribute(String sValue,
                                              LocaleContext locale) {
        return AttributeDefHelper.parseFormattedAttribute(this, sValue, locale);
    }

    /**
     * True only when the FORMTYPE property equals "Summary" exactly.
     */
    public final boolean displayInShortForm(LocaleContext locale) {
        return "Summary".equals(getProperty("FORMTYPE", locale));
    }

    public final String getFormatterClassName(LocaleContext locale) {
        return (String)getProperty("FMT_FORMATTER", locale);
    }

    public Map getHints() {
        return new AttributeHintsMap(this, (LocaleContext)null, (String)null);
    }

    public HashMap getHintsFromResource(LocaleContext locale) {
        return getAllProperties(null, locale);
    }
    public byte getHistoryKind() {

        return mHistoryKind;
    }

    /**
     * Supplies the automatic value for a history column. Date kinds take the current database time
     * from the entity cache, user kinds take the session's user principal name, and the version
     * kind takes the next version number. Each value is converted to the attribute's type, and
     * other kinds give null.
     */
    Object getHistoryContext(EntityImpl entity, DBTransaction dbTrans) {
        Object data = null;
        switch (mHistoryKind) {
        case HISTORY_MODIFY_DATE:
        case HISTORY_CREATE_DATE:
            data = convertToJava(entity.getEntityCache().getCurrentDbTime());
            break;
        case HISTORY_CREATE_USER:
        case HISTORY_MODIFY_USER:
            data = convertToJava(((SessionImpl)((DBTransactionImpl)dbTrans).getSession()).getUserPrincipalName());
            break;
        case HISTORY_MODIFY_VERSION:
            data = getNextValueForHistoryVersion(entity.getAttributeInternal(mIndex));
            break;
        default:
            break;
        }
        return data;
    }

    void setHistoryKind(byte historyKind) {
        mHistoryKind = historyKind;
    }

    boolean isHistoryColumn() {
        return mHistoryKind != HISTORY_NOT_DEFINED;
    }

    /**
     * A read-only attribute (flag 0) never gets a history kind. DateHistory and UserHistory give
     * the create variant when the flag is 1 and the modify variant otherwise, so DateHistory with
     * flag 2 gives HISTORY_MODIFY_DATE. Any other non-null string must parse as a byte, taken as a
     * custom kind; otherwise a JboException wrapping the parse error is thrown.
     */
    static byte convertHistoryColumnStringToFlag(String str, byte editable) {
        if (editable == 0)
            return HISTORY_NOT_DEFINED;
        if (str != null) {
            if (str.equals("DateHistory")) {
                return editable == 1 ? HISTORY_CREATE_DATE : HISTORY_MODIFY_DATE;
            } else if (str.equals("UserHistory")) {
                return editable == 1 ? HISTORY_CREATE_USER : HISTORY_MODIFY_USER;
            } else if (str.equals("VersionHistory")) {
                return HISTORY_MODIFY_VERSION;
            } else if (str.equals("NonHistory")) {
                return HISTORY_NOT_DEFINED;
            } else {
                try {
                    return Byte.valueOf(str);
                } catch (NumberFormatException ex) {
                    JboException throwEx =
                        new JboException("Cannot convert the custom history type into a byte constant");
                    throwEx.addToExceptions(ex);
                    throw throwEx;
                }
            }
        }
        return HISTORY_NOT_DEFINED;
    }

    /**
     * A null version starts at 1. Otherwise the current value is converted to Long and
     * incremented, so 7 becomes 8, and the result is converted back to the attribute's type.
     */
    Object getNextValueForHistoryVersion(Object data) {
        if (data == null)
            data = convertToJava(new Long(1));
        else {
            Long version = (Long)TypeFactory.getInstance(Long.class, data);
            data = convertToJava(new Long(version.longValue() + 1));
        }
        return data;
    }

    void setCascadeUpdateParticipant(boolean flag) {
        mCascadeUpdateParticipant = flag;
    }

    final protected boolean isCascadeUpdateParticipant() {
        return mCascadeUpdateParticipant;
    }

    public Class getMessageBundleClass() {
        return getDef().getMessageBundleClass();
    }

    /**
     * Only a kind-1 attribute can qualify, since its column name holds the expression text tested
     * here.
     */
    boolean isACLIdColumn() {
        if ((mKind == 1) &&
            getColumnName().startsWith(AttributeDefImpl.SYS_GET_ACLIDS_FUNC)) {
            return true;
        }
        return false;
    }

    BindingPermissionDef getPermissionDef() {
        return mPermissionDef;
    }

    void setIsDataSecurity(boolean isSecurity) {
        mDataSecurity = isSecurity;
    }
    
    boolean isDataSecurity() {
        return mDataSecurity;
    }
    
    /**
     * An attribute without an owning definition is never treated as a view accessor.
     */
    boolean isViewAccessorAttribute() {
        if (getDef() == null) {
            return false;
        }
        return getAttributeKind() == 7;
    }
    
    /**
     * Ignores this attribute's own name and duplicates, and creates the list lazily. copyAttribute
     * shares this list by reference, so an addition made after copying shows in both definitions.
     */
    public void addBackwardDependency(String attrName) {
        if (attrName.equals(mName)) {
            return;
        }
        if (mBackwardDep == null) {
            mBackwardDep = new ArrayList();
        }
        if (!mBackwardDep.contains(attrName)) {
            mBackwardDep.add(attrName);
        }
    }

    public void addForwardDependency(String attrName) {
        if (attrName.equals(mName)) {
            return;
        }
        if (mForwardDep == null) {
            mForwardDep = new ArrayList();
        }
        if (!mForwardDep.contains(attrName)) {
            mForwardDep.add(attrName);
        }
    }    

    /**
     * Every Item Value under every Dependencies child becomes a backward dependency. Missing
     * children simply leave the list unchanged.
     */
    protected void loadDependencies(DefElement xmlElement) {
        ArrayList depdArray = xmlElement.getChildrenList("Dependencies");
        for (int i = 0; depdArray != null && i < depdArray.size(); i++) {
            DefElement elem = (DefElement)depdArray.get(i);
            ArrayList items = elem.getChildrenList("Item");
            for (int j = 0; items != null && j < items.size(); j++) {
                DefElement itemElem = (DefElement)items.get(j);
                addBackwardDependency(itemElem.readString("Value"));
            }
        }

    }    

    /**
     * Expression variables resolve to this definition's properties. A missing or null property
     * raises JIEvalException.
     */
    public Object getExprVarVal(String varName) {
        Object value = getProperty(varName);
        if (value != null)
            return value;
        throw new JIEvalException(CSMessageBundle.class,
                                  "25077",
                                  new Object[] { varName, this });
    }

    /**
     * Expression variables are read-only here, so every assignment attempt raises JIEvalException.
     */
    public void setExprVarVal(String varName, Object val) {
        throw new JIEvalException(CSMessageBundle.class,
                                  "25077",
                                  new Object[] { varName, this });
    }
}
