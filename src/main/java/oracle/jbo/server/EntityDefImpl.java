package oracle.jbo.server;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import oracle.adf.share.security.binding.BindingPermissionDef;
import oracle.jbo.AttributeList;
import oracle.jbo.ExprEval;
import oracle.jbo.JboException;
import oracle.jbo.Key;
import oracle.jbo.NoDefException;
import oracle.jbo.RowAlreadyDeletedException;
import oracle.jbo.RowCreateException;
import oracle.jbo.StructureDef;
import oracle.jbo.common.JBOClass;
import oracle.jbo.common.JboNameUtil;
import oracle.jbo.common.ListBindingDef;
import oracle.jbo.domain.BlobDomainInterface;
import oracle.jbo.domain.TypeFactory;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.rules.AbstractValidator;
import oracle.jbo.rules.JboMethodValidator;
import oracle.jbo.rules.JboValidatorHints;
import oracle.jbo.rules.JboValidatorInterface;
import oracle.jbo.rules.RulesBeanUtils;

import org.w3c.dom.Node;

/**
 * The definition of an entity object (root element &lt;Entity&gt;): the table its rows are
 * stored in, its attributes (AttributeDefImpl: columns, keys, discriminators, the change
 * indicator, history columns; AssociationDefImpl: association and view link accessors), its
 * validators, alternate keys, view accessors and list bindings. Its rows are instances of the
 * component class (EntityImpl by default); each transaction keeps them in an EntityCache (the
 * CollClass) that this definition names.
 * <p>
 * XML form:
 * <pre>
 *   &lt;Entity Name="Dept" DBObjectName="DEPT" ComponentClass="model.DeptImpl"&gt;
 *     &lt;Attribute Name="Deptno" ColumnName="DEPTNO" Type="java.lang.Integer" SQLType="NUMERIC"
 *                PrimaryKey="true" IsNotNull="true" IsPersistent="true" IsSelected="true"
 *                IsQueriable="true"/&gt;
 *     &lt;AccessorAttribute Name="Emp" Association="model.EmpDeptFkAssoc"
 *                        AssociationOtherEnd="Dept" Type="oracle.jbo.RowIterator"/&gt;
 *   &lt;/Entity&gt;
 * </pre>
 * Entity settings: Name, DBObjectName (no table: a transient entity), AliasName (the alias in
 * SQL, the name by default), Extends (the entity definition this one extends), ComponentClass,
 * MsgBundleClass, CollClass (an EntityCache subclass), BindingStyle (Oracle, OracleName or JDBC;
 * Oracle when absent), BatchThreshold, UpdateChangedColumns (true when absent),
 * UseReturningClause, UseGlueCode, SingleUseKeyStatement, RetainAssociationAccessorRowSet,
 * ThrowOnListBindingMisMatch. Children: &lt;Attribute&gt; (read by AttributeDefImpl, each with
 * its validation beans), &lt;AccessorAttribute&gt; (AssociationDefImpl; AssociationOtherEnd names
 * the association end of this entity), &lt;ViewLinkAccessor&gt; (Name, ViewLink,
 * ViewLinkOtherEnd, Type), &lt;ViewAccessor&gt;, &lt;ListBinding Name ListVOName ListRSIName
 * AttrNames ListAttrNames DerivedAttrNames ListDisplayAttrNames/&gt;, &lt;AltKey Name&gt; with
 * &lt;Attributes&gt;&lt;Item Value=".."/&gt;, &lt;EntityEvent Name RaiseOn="create update
 * delete"&gt; with &lt;Attributes&gt; (payload) and &lt;RaiseCondition Expression=".."/&gt;,
 * &lt;DataSource ClassName=".."/&gt;, &lt;Permission&gt;, &lt;Properties&gt;, &lt;Variable&gt;
 * and the entity's validation beans.
 */
public class EntityDefImpl extends ComponentDefImpl
  implements StructureDef, RowDef, oracle.jbo.rules.ValidationManager
{
  /** The name of the transient attribute that holds the effective date of a row. */
  static final String EFFECTIVE_DATE_ATTR_NAME = "SysEffectiveDate";

  /**
   * Ids start at 1 and are never handed out twice in a process until the int wraps.
   */
  private static int mDefIdCounter = 0;

  /** The attributes in index order (AttributeDefImpl). */
  ArrayList mAttrAccessors = new ArrayList();
  /** The table (or other database object) of the rows; null for a transient entity. */
  String mSource;
  AttributeDefImpl[] mPrimaryKeys = new AttributeDefImpl[0];
  /** The object table OID attribute, if any. */
  AttributeDefImpl mOIDAttribute;
  /** True when removing a row removes the rows it contains (set by the associations). */
  boolean mCascadeDelete;
  /** The number of pending rows beyond which DML is batched; 0 for no batching. */
  int mBatchThreshold;

  private final int mEntityDefId;
  private String mAliasName;
  private boolean mUpdateChangedColumns = true;
  private boolean mUseReturningClause;
  private boolean mUseGlueCode;
  private boolean mSingleUseKeyStatement;
  private boolean mAssociationAccessorRetained;
  private boolean mThrowOnListBindingMisMatch;
  private String mCollClassName;
  private Class mCollClass;

  private AttributeDefImpl[] mAttrDefs = new AttributeDefImpl[0];
  private HashMap mAttrsByName = new HashMap();
  private AttributeDefImpl[] mPersistableAttrs;
  private AttributeDefImpl[] mRetrievedOnInsertAttrs;
  private AttributeDefImpl[] mRetrievedOnInsertKeys;
  private AttributeDefImpl[] mRetrievedOnUpdateAttrs;
  private AttributeDefImpl[] mRetrievedOnUpdateKeys;
  private AttributeDefImpl[] mUniqueKeys;
  private AttributeDefImpl[] mHistoryAttrs;
  private ArrayList mLOBAttrs;
  private AssociationDefImpl[] mAssociationDefs;
  private AttributeDefImpl[] mForeignKeyAttrs;
  private AttributeDefImpl mChangeIndicator;
  private AttributeDefImpl mDataSecurityAttr;
  private AttributeDefImpl mEffectiveStartDateAttr;
  private AttributeDefImpl mEffectiveEndDateAttr;
  /**
   * -1 while the entity has no object table REF attribute.
   */
  private int mRefAttrIndex = -1;

  /** Alternate keys after the primary key: names and attributes. */
  private ArrayList mAltKeyNames = new ArrayList(2);
  private ArrayList mAltKeyAttrs = new ArrayList(2);

  private ArrayList mValidators;
  private ArrayList mExtendedDefs;
  private BindingPermissionDef mPermissionDef;
  private DataSourceDef mDataSourceDef;
  private EntityQuery mQuery;

  /** Entity events: name -> payload attribute names, and the mappings per kind of change. */
  private HashMap mEventAttrs;
  private ArrayList mCreateEvents;
  private ArrayList mUpdateEvents;
  private ArrayList mDeleteEvents;
  private ArrayList mEventParentAttrs;

  public EntityDefImpl()
  {
    this(1, null);
  }

  public EntityDefImpl(int defScope, String name)
  {
    super(defScope);
    synchronized (EntityDefImpl.class)
    {
      // Incremented under the class lock so definitions built on different threads never share an
      // id.
      mEntityDefId = ++mDefIdCounter;
    }
    if (name != null)
    {
      setName(name);
    }
  }

  //
  // Finding definitions
  //

  /**
   * Finds (loading it when needed) the entity definition of that full name; an unknown name
   * raises NoDefException.
   */
  public static EntityDefImpl findDefObject(String entityDefName)
  {
    return (EntityDefImpl)MetaObjectManager.findMetaObject(entityDefName, 121, EntityDefImpl.class, true);
  }

  /**
   * As findDefObject, without applying the substitutions of definition names.
   */
  public static EntityDefImpl findDefObjectNoSub(String entityDefName)
  {
    return (EntityDefImpl)MetaObjectManager.findMetaObject(entityDefName, 121, EntityDefImpl.class, false);
  }

  /**
   * True when attrs are exactly the primary key attributes of def (in any order).
   */
  static boolean isPrimaryKeys(EntityDefImpl def, AttributeDefImpl[] attrs)
  {
    // Compares by identity, and an empty primary key never matches. With keys {A, B}, {B, A} is
    // true, but {A, A} is false because B is not found.
    AttributeDefImpl[] keys = def.getPrimaryKeys();
    if (attrs == null || keys.length == 0 || attrs.length != keys.length)
    {
      return false;
    }
    for (int i = 0; i < keys.length; i++)
    {
      boolean found = false;
      for (int j = 0; j < attrs.length && !found; j++)
      {
        found = (attrs[j] == keys[i]);
      }
      if (!found)
      {
        return false;
      }
    }
    return true;
  }

  public Class getBaseComponentClass()
  {
    return EntityImpl.class;
  }

  public String getDefXMLElementTag()
  {
    return "Entity";
  }

  public int getDefTypeId()
  {
    return 121;
  }

  //
  // XML
  //

  public void loadXMLContents(DefElement xmlElement)
  {
    String name = xmlElement.readString("Name");
    if (name != null)
    {
      setName(name);
    }
    String baseName = xmlElement.readString("Extends");
    // An empty Extends counts as none. The base is copied first so every setting and attribute
    // read below overrides the inherited one.
    if (baseName != null && baseName.length() > 0)
    {
      inheritFrom(findDefObject(baseName));
    }
    ComponentDefImpl.loadFromXML(xmlElement, this);
    loadProperties(xmlElement);
    loadVariables(xmlElement);

    String strVal = xmlElement.readString("DBObjectName");
    if (strVal != null)
    {
      mSource = strVal;
    }
    strVal = xmlElement.readString("AliasName");
    if (strVal != null)
    {
      mAliasName = strVal;
    }
    strVal = xmlElement.readString("BindingStyle");
    if (strVal != null)
    {
      mBindingStyle = BaseSQLBuilderImpl.getBindingStyleValue(strVal);
    }
    strVal = xmlElement.readString("CollClass");
    if (strVal != null)
    {
      mCollClassName = strVal;
      // Forget the loaded class so getCollClass loads the class of the new name.
      mCollClass = null;
    }
    // Settings that the XML leaves out keep their defaults (or those of the definition extended).
    if (xmlElement.readString("BatchThreshold") != null)
    {
      // Left alone when absent, so an extended definition keeps its base's threshold.
      mBatchThreshold = xmlElement.readInt("BatchThreshold");
    }
    mUpdateChangedColumns = readFlag(xmlElement, "UpdateChangedColumns", mUpdateChangedColumns);
    mUseReturningClause = readFlag(xmlElement, "UseReturningClause", mUseReturningClause);
    mUseGlueCode = readFlag(xmlElement, "UseGlueCode", mUseGlueCode);
    mSingleUseKeyStatement = readFlag(xmlElement, "SingleUseKeyStatement", mSingleUseKeyStatement);
    mAssociationAccessorRetained = readFlag(xmlElement, "RetainAssociationAccessorRowSet",
                                            mAssociationAccessorRetained);
    mThrowOnListBindingMisMatch = readFlag(xmlElement, "ThrowOnListBindingMisMatch",
                                           mThrowOnListBindingMisMatch);

    ArrayList elems = xmlElement.getChildrenList("Attribute");
    for (int i = 0; i < elems.size(); i++)
    {
      DefElement elem = (DefElement)elems.get(i);
      String attrName = elem.readString("Name");
      AttributeDefImpl baseAttr = (AttributeDefImpl)mAttrsByName.get(attrName);
      // A redefined attribute takes the index of the inherited one it replaces; a new one goes at
      // the end.
      int index = (baseAttr != null) ? baseAttr.getIndex() : mAttrAccessors.size();
      AttributeDefImpl attr = AttributeDefImpl.loadFromXML(elem, this, index);
      if (baseAttr != null)
      {
        attr.setBaseDefObject(baseAttr);
      }
      putAttribute(attr);
      loadValidators(elem, attr, true);
    }
    // Only a definition without a base reorders. One that extends another must keep the base's
    // indexes, which its copied attributes and alternate keys rely on.
    if (getBaseDefObject() == null)
    {
      orderQueriedFirst();
    }
    // Accessors are added after the reordering, so they always follow the queried and other
    // attributes.
    elems = xmlElement.getChildrenList("AccessorAttribute");
    for (int i = 0; i < elems.size(); i++)
    {
      putAttribute(AssociationDefImpl.loadFromXML((DefElement)elems.get(i), this, indexFor((DefElement)elems.get(i))));
    }
    elems = xmlElement.getChildrenList("ViewLinkAccessor");
    for (int i = 0; i < elems.size(); i++)
    {
      putAttribute(AssociationDefImpl.loadViewLinkFromXML((DefElement)elems.get(i), this, indexFor((DefElement)elems.get(i))));
    }

    loadViewAccessors(xmlElement);
    loadListBindings(xmlElement);
    loadAltKeys(xmlElement);
    loadEvents(xmlElement);
    loadPermission(xmlElement);
    DefElement dsElem = xmlElement.findChildElement("DataSource");
    if (dsElem != null)
    {
      mDataSourceDef = new DataSourceDef(dsElem.readString("ClassName"));
    }

    // Runs once every attribute, accessor and view accessor is in place; the entity validators are
    // loaded after it.
    attributesChanged();
    loadValidators(xmlElement, null, true);
  }

  private static boolean readFlag(DefElement xmlElement, String name, boolean dflt)
  {
    // Absent gives dflt, so inherited or default values stay.
    return (xmlElement.readString(name) != null) ? xmlElement.readBoolean(name) : dflt;
  }

  /**
   * Gives the queried attributes (kinds 0 and 1) the first indexes, in the order read, and the
   * others the following ones: the SQL that selects a row lists the columns from index 0 on.
   */
  private void orderQueriedFirst()
  {
    // Keeps the read order within each group; e.g. A (kind 0), B (kind 2), C (kind 1) get indexes
    // A=0, C=1, B=2.
    ArrayList queried = new ArrayList(mAttrAccessors.size());
    ArrayList others = new ArrayList(2);
    for (int i = 0; i < mAttrAccessors.size(); i++)
    {
      AttributeDefImpl attr = (AttributeDefImpl)mAttrAccessors.get(i);
      byte kind = attr.getAttributeKind();
      ((kind == 0 || kind == 1) ? queried : others).add(attr);
    }
    mAttrAccessors.clear();
    mAttrAccessors.addAll(queried);
    mAttrAccessors.addAll(others);
    for (int i = 0; i < mAttrAccessors.size(); i++)
    {
      ((AttributeDefImpl)mAttrAccessors.get(i)).setIndex(i);
    }
  }

  /**
   * The index for an attribute read from elem: that of the inherited attribute of the same name,
   * else the next one.
   */
  private int indexFor(DefElement elem)
  {
    AttributeDefImpl baseAttr = (AttributeDefImpl)mAttrsByName.get(elem.readString("Name"));
    return (baseAttr != null) ? baseAttr.getIndex() : mAttrAccessors.size();
  }

  /**
   * Starts this definition as a copy of base: its table and settings, and a copy of each of its
   * attributes (same names and indexes) that this definition may then redefine.
   */
  private void inheritFrom(EntityDefImpl base)
  {
    // Registers with the base so its searches through extending definitions (discriminator values,
    // caches, row lists) reach this one.
    setBaseDefObject(base);
    base.addExtendedDefObject(this);
    mSource = base.mSource;
    mAliasName = base.mAliasName;
    mBindingStyle = base.mBindingStyle;
    mBatchThreshold = base.mBatchThreshold;
    mUpdateChangedColumns = base.mUpdateChangedColumns;
    mUseReturningClause = base.mUseReturningClause;
    mSingleUseKeyStatement = base.mSingleUseKeyStatement;
    mAssociationAccessorRetained = base.mAssociationAccessorRetained;
    mThrowOnListBindingMisMatch = base.mThrowOnListBindingMisMatch;
    mCollClassName = base.mCollClassName;
    AttributeDefImpl[] baseAttrs = base.getAttributeDefImpls();
    for (int i = 0; i < baseAttrs.length; i++)
    {
      AttributeDefImpl attr;
      if (baseAttrs[i] instanceof AssociationDefImpl)
      {
        attr = baseAttrs[i];   // accessors are shared: they belong to the association
      }
      else
      {
        AttributeDefImpl baseAttr = baseAttrs[i];
        attr = new AttributeDefImpl();
        attr.cloneAttribute(baseAttr);
        attr.setDef(this);
        // what cloneAttribute leaves out
        attr.changeAltKeyCount(baseAttr.getAltKeyCount() - attr.getAltKeyCount());
        attr.setDiscrColumn(baseAttr.isDiscrColumn());
        attr.setAttrLoad(baseAttr.getAttrLoad());
        attr.setDomainName(baseAttr.getDomainName());
        attr.setSessionScope(baseAttr.isSessionScope());
        attr.setHistoryKind(baseAttr.getHistoryKind());
        attr.mPermissionDef = baseAttr.mPermissionDef;
        attr.mCompOpers = baseAttr.mCompOpers;
        attr.setIsDataSecurity(baseAttr.isDataSecurity());
        attr.setBaseDefObject(baseAttr);
      }
      putAttribute(attr);
      // The change indicator follows to the copy, so attributesChanged finds it in this
      // definition's list.
      if (baseAttrs[i] == base.mChangeIndicator)
      {
        mChangeIndicatorAttr = attr;
      }
    }
    for (int i = 0; i < base.mAltKeyNames.size(); i++)
    {
      AttributeDefImpl[] keyAttrs = (AttributeDefImpl[])base.mAltKeyAttrs.get(i);
      AttributeDefImpl[] ownAttrs = new AttributeDefImpl[keyAttrs.length];
      for (int j = 0; j < keyAttrs.length; j++)
      {
        // This definition's own copies are found at the base attributes' indexes, which the copies
        // keep.
        ownAttrs[j] = (AttributeDefImpl)mAttrAccessors.get(keyAttrs[j].getIndex());
      }
      mAltKeyNames.add(base.mAltKeyNames.get(i));
      mAltKeyAttrs.add(ownAttrs);
    }
    if (base.mValidators != null)
    {
      // A new list holding the same validators, so adding to one definition's list leaves the
      // other's unchanged.
      mValidators = (ArrayList)base.mValidators.clone();
    }
    mViewAccessors = copy(base.mViewAccessors);
    mListBindingDefs = copy(base.mListBindingDefs);
    mCreateEvents = copy(base.mCreateEvents);
    mUpdateEvents = copy(base.mUpdateEvents);
    mDeleteEvents = copy(base.mDeleteEvents);
    mEventParentAttrs = copy(base.mEventParentAttrs);
    mEventAttrs = (base.mEventAttrs != null) ? (HashMap)base.mEventAttrs.clone() : null;
    mPermissionDef = base.mPermissionDef;
    mDataSourceDef = base.mDataSourceDef;
  }

  private static ArrayList copy(ArrayList list)
  {
    return (list != null) ? (ArrayList)list.clone() : null;
  }

  void addExtendedDefObject(EntityDefImpl def)
  {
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

  /**
   * Adds an attribute made at run time (at its index) to this definition.
   */
  void addAttribute(AttributeDefImpl attr)
  {
    putAttribute(attr);
    attributesChanged();
  }

  /**
   * Puts attr at its index (replacing an attribute of the same index) and names it.
   */
  private void putAttribute(AttributeDefImpl attr)
  {
    // Callers pass either an existing index to replace that attribute or the current size to
    // append. Replacing drops the old attribute's name so only the new one is found by name.
    int index = attr.getIndex();
    // A base's shared accessors keep their own parent.
    if (attr.getDef() == this)
    {
      attr.setParent(this);
    }
    if (index < mAttrAccessors.size())
    {
      mAttrsByName.remove(((AttributeDefImpl)mAttrAccessors.get(index)).getName());
      mAttrAccessors.set(index, attr);
    }
    else
    {
      mAttrAccessors.add(attr);
    }
    mAttrsByName.put(attr.getName(), attr);
  }

  private void loadViewAccessors(DefElement xmlElement)
  {
    ArrayList elems = xmlElement.getChildrenList("ViewAccessor");
    for (int i = 0; i < elems.size(); i++)
    {
      ViewAccessorDef va = ViewAccessorDef.loadFromXML((DefElement)elems.get(i));
      if (mViewAccessors == null)
      {
        mViewAccessors = new ArrayList(elems.size());
      }
      mViewAccessors.add(va);
      // The row set of the accessor is held in an attribute of kind 7 of the rows.
      AttributeDefImpl attr = new AttributeDefImpl(va.getName(), null, this, null, (byte)2,
                                                   false, false, false, false, false, (byte)0,
                                                   mAttrAccessors.size(), Types.VARCHAR, (byte)7,
                                                   Object.class, null);
      // Appended at the next index; va.setResultIndex records that slot for the accessor.
      putAttribute(attr);
      va.setResultIndex(attr.getIndex());
    }
  }

  private void loadAltKeys(DefElement xmlElement)
  {
    ArrayList elems = xmlElement.getChildrenList("AltKey");
    for (int i = 0; i < elems.size(); i++)
    {
      DefElement elem = (DefElement)elems.get(i);
      ArrayList names = elem.readStringArrayList("Attributes");
      AttributeDefImpl[] attrs = new AttributeDefImpl[names != null ? names.size() : 0];
      for (int j = 0; j < attrs.length; j++)
      {
        // Full "entity.attribute" names also work, since only the last part is used. An unknown
        // name throws NoDefException. The key's index is its position in the list plus 1.
        attrs[j] = (AttributeDefImpl)findAttributeDef(JboNameUtil.getLastPartOfName((String)names.get(j)));
        // Each attribute counts the alternate keys it belongs to.
        attrs[j].changeAltKeyCount(1);
      }
      mAltKeyNames.add(elem.readString("Name"));
      mAltKeyAttrs.add(attrs);
    }
  }

  private void loadEvents(DefElement xmlElement)
  {
    ArrayList elems = xmlElement.getChildrenList("EntityEvent");
    for (int i = 0; i < elems.size(); i++)
    {
      DefElement elem = (DefElement)elems.get(i);
      String eventName = elem.readString("Name");
      ArrayList attrs = elem.readStringArrayList("Attributes");
      if (mEventAttrs == null)
      {
        mEventAttrs = new HashMap(4);
      }
      // A later event of the same name replaces the payload names, while its mapping is still
      // added again below.
      mEventAttrs.put(eventName, attrs != null ? (String[])attrs.toArray(new String[attrs.size()]) : new String[0]);
      for (int j = 0; attrs != null && j < attrs.size(); j++)
      {
        String attrName = (String)attrs.get(j);
        // A dot after the first character marks a value read through an association; each such
        // name is kept once.
        if (attrName.indexOf('.') > 0)
        {
          if (mEventParentAttrs == null)
          {
            mEventParentAttrs = new ArrayList(2);
          }
          if (!mEventParentAttrs.contains(attrName))
          {
            mEventParentAttrs.add(attrName);
          }
        }
      }
      ArrayList conds = null;
      ArrayList condElems = elem.getChildrenList("RaiseCondition");
      for (int j = 0; j < condElems.size(); j++)
      {
        if (conds == null)
        {
          conds = new ArrayList(condElems.size());
        }
        conds.add(new ExprRaiseCondition(((DefElement)condElems.get(j)).readString("Expression")));
      }
      EventMappingImpl mapping = new EventMappingImpl(eventName, conds);
      String raiseOn = elem.readString("RaiseOn");
      // Without RaiseOn the event is raised on all three kinds of change. indexOf matches
      // substrings, so "create update" raises on create and update. One mapping object is shared
      // by the lists.
      if (raiseOn == null || raiseOn.indexOf("create") >= 0)
      {
        mCreateEvents = addTo(mCreateEvents, mapping);
      }
      if (raiseOn == null || raiseOn.indexOf("update") >= 0)
      {
        mUpdateEvents = addTo(mUpdateEvents, mapping);
      }
      if (raiseOn == null || raiseOn.indexOf("delete") >= 0)
      {
        mDeleteEvents = addTo(mDeleteEvents, mapping);
      }
    }
  }

  private static ArrayList addTo(ArrayList list, Object obj)
  {
    if (list == null)
    {
      list = new ArrayList(2);
    }
    list.add(obj);
    return list;
  }

  private void loadPermission(DefElement xmlElement)
  {
    ArrayList elems = xmlElement.getChildrenList("Permission");
    // Only a single Permission element is read; none or several leave the current, possibly
    // inherited, permission.
    if (elems != null && elems.size() == 1)
    {
      mPermissionDef = new BindingPermissionDef();
      mPermissionDef.retrieveFromXML((Node)elems.get(0));
    }
  }

  /**
   * Loads the validation beans that are children of xmlElement: onto attrDef, or onto this
   * entity when attrDef is null. With resolve, each validator is bound to the attribute (or the
   * entity) and to this definition, and method validators to the row class.
   */
  void loadValidators(DefElement xmlElement, AttributeDefImpl attrDef, boolean resolve)
  {
    ArrayList vals = new ArrayList(4);
    ArrayList persVals = new ArrayList(2);
    RulesBeanUtils.loadValidators(MetaObjectManager.getSingleton(), xmlElement, vals, persVals);
    for (int i = 0; i < vals.size(); i++)
    {
      JboValidatorInterface val = (JboValidatorInterface)vals.get(i);
      if (resolve)
      {
        // Bound to the attribute when one is given, else to the entity.
        if (val instanceof AbstractValidator)
        {
          ((AbstractValidator)val).resolve(attrDef != null ? (oracle.jbo.rules.ValidationManager)attrDef : this,
                                           this, getResourceBundleDef());
        }
        if (val instanceof JboMethodValidator)
        {
          ((JboMethodValidator)val).setObjectMethod(getRowClass(), null);
        }
      }
      if (attrDef != null)
      {
        attrDef.addValidator(val);
      }
      else
      {
        addValidator(val);
      }
    }
  }

  /**
   * Works out what depends on the set of attributes: the array by index, the keys, the special
   * attributes (change indicator, history, effective dates, LOBs, object table columns, data
   * security) and the attributes that each attribute's value depends on.
   */
  private void attributesChanged()
  {
    // Rows of an effective dated entity hold the effective date they are read for.
    AttributeDefImpl start = null, end = null;
    for (int i = 0; i < mAttrAccessors.size(); i++)
    {
      AttributeDefImpl attr = (AttributeDefImpl)mAttrAccessors.get(i);
      if (attr.isEffectiveStartDate())
        start = attr;
      else if (attr.isEffectiveEndDate())
        end = attr;
    }
    // Added only when both a start and an end date attribute exist, and only once, even when
    // attributes change later. It takes the start date's SQL and Java types.
    if (start != null && end != null && mAttrsByName.get(EFFECTIVE_DATE_ATTR_NAME) == null)
    {
      putAttribute(new AttributeDefImpl(EFFECTIVE_DATE_ATTR_NAME, null, this, null, (byte)2,
                                        false, false, false, false, false, (byte)0,
                                        mAttrAccessors.size(), start.getSQLType(), (byte)3,
                                        start.getJavaType(), null));
    }

    mAttrDefs = (AttributeDefImpl[])mAttrAccessors.toArray(new AttributeDefImpl[mAttrAccessors.size()]);
    // Dropped when the attribute it names has been replaced at its index.
    mChangeIndicator = mAttrAccessors.contains(mChangeIndicatorAttr) ? mChangeIndicatorAttr : null;
    ArrayList keys = new ArrayList(2), pers = new ArrayList(mAttrDefs.length), uniq = new ArrayList(1);
    ArrayList insAttrs = new ArrayList(1), insKeys = new ArrayList(1);
    ArrayList updAttrs = new ArrayList(1), updKeys = new ArrayList(1);
    ArrayList hist = new ArrayList(2), assocs = new ArrayList(2);
    ArrayList lobs = new ArrayList(1);
    mOIDAttribute = null;
    mDataSecurityAttr = null;
    mRefAttrIndex = -1;
    mEffectiveStartDateAttr = start;
    mEffectiveEndDateAttr = end;
    for (int i = 0; i < mAttrDefs.length; i++)
    {
      AttributeDefImpl attr = mAttrDefs[i];
      // Accessors go only to the accessor array, never to keys or DML lists.
      if (attr instanceof AssociationDefImpl)
      {
        assocs.add(attr);
        continue;
      }
      byte kind = attr.getAttributeKind();
      if (attr.isPrimaryKey())
        keys.add(attr);
      if (kind == 0)
      {
        pers.add(attr);
        if (attr.getJavaType() != null && BlobDomainInterface.class.isAssignableFrom(attr.getJavaType()))
          lobs.add(attr);
      }
      if (attr.mUnique)
        uniq.add(attr);
      if (attr.isRetrievedOnInsert())
        (attr.isPrimaryKey() ? insKeys : insAttrs).add(attr);
      if (attr.isRetrievedOnUpdate())
        (attr.isPrimaryKey() ? updKeys : updAttrs).add(attr);
      if (attr.isHistoryColumn())
        hist.add(attr);
      if (attr.isObjectTableOID())
        mOIDAttribute = attr;
      if (attr.isObjectTableRef())
        mRefAttrIndex = i;
      // A queried column that holds access control ids is flagged as data security; of several
      // such attributes, the first in index order is kept.
      if (kind == 1 && attr.getColumnName() != null && attr.isACLIdColumn())
      {
        attr.setIsDataSecurity(true);
      }
      if (attr.isDataSecurity() && mDataSecurityAttr == null)
        mDataSecurityAttr = attr;
    }
    mPrimaryKeys = toArray(keys);
    mPersistableAttrs = toArray(pers);
    mUniqueKeys = toArray(uniq);
    mRetrievedOnInsertAttrs = toArray(insAttrs);
    mRetrievedOnInsertKeys = toArray(insKeys);
    mRetrievedOnUpdateAttrs = toArray(updAttrs);
    mRetrievedOnUpdateKeys = toArray(updKeys);
    mHistoryAttrs = toArray(hist);
    mLOBAttrs = lobs;
    mAssociationDefs = (AssociationDefImpl[])assocs.toArray(new AssociationDefImpl[assocs.size()]);
    // Both are rebuilt lazily from the new attributes.
    mForeignKeyAttrs = null;
    mQuery = null;

    // An attribute whose value is worked out from others is reset when any of them changes.
    for (int i = 0; i < mAttrDefs.length; i++)
    {
      ArrayList deps = mAttrDefs[i].mBackwardDep;
      for (int j = 0; deps != null && j < deps.size(); j++)
      {
        // Names not found are ignored. If Total's mBackwardDep lists Price, Price gets a forward
        // dependency on Total.
        AttributeDefImpl dep = (AttributeDefImpl)mAttrsByName.get(deps.get(j));
        if (dep != null)
        {
          dep.addForwardDependency(mAttrDefs[i].getName());
        }
      }
    }
  }

  private static AttributeDefImpl[] toArray(ArrayList list)
  {
    return (AttributeDefImpl[])list.toArray(new AttributeDefImpl[list.size()]);
  }

  //
  // Table, SQL
  //

  public String getSource()
  {
    return mSource;
  }

  public String getAliasName()
  {
    return mAliasName != null ? mAliasName : getName();
  }

  public Class getRowClass()
  {
    return getComponentClass();
  }

  public String getDefName()
  {
    return getName();
  }

  public String getDefFullName()
  {
    return getFullName();
  }

  /**
   * The class of the entity caches of this definition.
   */
  public Class getCollClass()
  {
    if (mCollClass == null)
    {
      // A custom class is looked up as an EntityCache subclass; the result is kept until CollClass
      // is read again.
      mCollClass = (mCollClassName != null) ? JBOClass.findCustomClass(mCollClassName, EntityCache.class)
                                            : EntityCache.class;
    }
    return mCollClass;
  }

  /**
   * A number that tells this definition from the others of this process.
   */
  public int getEntityDefId()
  {
    return mEntityDefId;
  }

  /**
   * The select list of the queried attributes of this entity, e.g. "DEPTNO, DNAME, LOC", and with
   * forViewObject each column followed by the attribute name in double quotes.
   */
  public String getSelectClause(SQLBuilder sqlBuilder, boolean forViewObject)
  {
    ArrayList selected = new ArrayList(mAttrDefs.length);
    for (int i = 0; i < mAttrDefs.length; i++)
    {
      byte kind = mAttrDefs[i].getAttributeKind();
      if (kind == 0 || kind == 1)
      {
        selected.add(mAttrDefs[i]);
      }
    }
    // A capacity guess of 20 characters per column.
    StringBuffer buf = new StringBuffer(20 * selected.size());
    sqlBuilder.buildSelectList(buf, toArray(selected), getAliasName(), forViewObject);
    return buf.toString();
  }

  /**
   * The default query of this entity (all its queried attributes from its table), built once.
   */
  public EntityQuery getQuery()
  {
    // Built once and kept until attributesChanged clears it; e.g. "SELECT DEPTNO, DNAME FROM DEPT
    // Dept" for alias Dept.
    if (mQuery == null)
    {
      StringBuffer select = new StringBuffer("SELECT ");
      boolean first = true;
      for (int i = 0; i < mAttrDefs.length; i++)
      {
        byte kind = mAttrDefs[i].getAttributeKind();
        if (kind == 0 || kind == 1)
        {
          if (!first)
            select.append(", ");
          select.append(mAttrDefs[i].getColumnNameForQuery());
          first = false;
        }
      }
      select.append(" FROM ").append(mSource).append(' ').append(getAliasName());
      mQuery = new DefaultQuery(select.toString());
    }
    return mQuery;
  }

  public boolean isUpdateChangedColumns()
  {
    return mUpdateChangedColumns;
  }

  public boolean isUseReturningClause()
  {
    return mUseReturningClause;
  }

  /**
   * True when the row class is a generated class below the application's class.
   */
  public boolean isUseGlueCode()
  {
    return mUseGlueCode;
  }

  /**
   * True when the statements that read a row by key are not kept for reuse.
   */
  public boolean isSingleUseKeyStatement()
  {
    return mSingleUseKeyStatement;
  }

  public boolean isAssociationAccessorRetained()
  {
    return mAssociationAccessorRetained;
  }

  public boolean throwOnListBindingMisMatch()
  {
    return mThrowOnListBindingMisMatch;
  }

  //
  // Attributes
  //

  public AttributeDefImpl[] getAttributeDefs()
  {
    return mAttrDefs;
  }

  public AttributeDefImpl[] getAttributeDefImpls()
  {
    return mAttrDefs;
  }

  public int getAttributeCount()
  {
    return mAttrDefs.length;
  }

  public AttributeDefImpl getAttributeDef(int index)
  {
    // An index out of range gives null rather than an exception.
    return (index >= 0 && index < mAttrDefs.length) ? mAttrDefs[index] : null;
  }

  public AttributeDefImpl getAttributeDefImpl(int index)
  {
    return getAttributeDef(index);
  }

  public AttributeDefImpl getAttributeDefImpl(String name)
  {
    return lookupAttributeDef(name);
  }

  public AttributeDefImpl lookupAttributeDef(String name)
  {
    return (name != null) ? (AttributeDefImpl)mAttrsByName.get(name) : null;
  }

  public AttributeDefImpl findAttributeDef(String name)
  {
    AttributeDefImpl attr = lookupAttributeDef(name);
    if (attr == null)
    {
      throw new NoDefException(131, name, getName());
    }
    return attr;
  }

  public int getAttributeIndexOf(String name)
  {
    AttributeDefImpl attr = lookupAttributeDef(name);
    return attr != null ? attr.getIndex() : -1;
  }

  /**
   * The attribute mapped to that column (case ignored), or null.
   */
  public AttributeDefImpl getAttributeDefImplByColumnName(String columnName)
  {
    for (int i = 0; i < mAttrDefs.length; i++)
    {
      String col = mAttrDefs[i].getColumnName();
      // Accessors are skipped even when they carry a column name.
      if (col != null && !(mAttrDefs[i] instanceof AssociationDefImpl) && col.equalsIgnoreCase(columnName))
      {
        return mAttrDefs[i];
      }
    }
    return null;
  }

  /**
   * The attributes stored in the table (kind 0), in index order: those that DML writes.
   */
  public AttributeDefImpl[] getPersistableAttributeDefImpls()
  {
    return mPersistableAttrs;
  }

  public AttributeDefImpl[] getPrimaryKeys()
  {
    return mPrimaryKeys;
  }

  /**
   * The attributes marked unique (IsUnique), which identify a row when its key is refreshed.
   */
  public AttributeDefImpl[] getUniqueKeys()
  {
    return mUniqueKeys;
  }

  /**
   * The attributes other than the key that are read back after an insert.
   */
  public AttributeDefImpl[] getRetrievedOnInsertAttributes()
  {
    return mRetrievedOnInsertAttrs;
  }

  public AttributeDefImpl[] getRetrievedOnInsertPrimaryKeys()
  {
    return mRetrievedOnInsertKeys;
  }

  public AttributeDefImpl[] getRetrievedOnUpdateAttributes()
  {
    return mRetrievedOnUpdateAttrs;
  }

  public AttributeDefImpl[] getRetrievedOnUpdatePrimaryKeys()
  {
    return mRetrievedOnUpdateKeys;
  }

  public AttributeDefImpl getChangeIndicatorColumn()
  {
    return mChangeIndicator;
  }

  /** The attribute read with ChangeIndicator="true", or null. */
  private AttributeDefImpl mChangeIndicatorAttr;

  /**
   * Makes attr the change indicator: the column whose value changes whenever the row changes,
   * compared in place of all the columns to tell whether another transaction changed the row.
   */
  void setChangeIndicatorColumn(AttributeDefImpl attr)
  {
    mChangeIndicatorAttr = attr;
    mChangeIndicator = attr;
  }

  public boolean hasHistory()
  {
    return mHistoryAttrs.length > 0;
  }

  public AttributeDefImpl[] getHistoryAttributeDefImpls()
  {
    return mHistoryAttrs;
  }

  /**
   * The attributes that hold large objects (their type is a BlobDomainInterface).
   */
  public ArrayList getLOBAttrs()
  {
    return mLOBAttrs;
  }

  public boolean hasLOBAttrs()
  {
    return mLOBAttrs != null && mLOBAttrs.size() > 0;
  }

  /**
   * The object table OID attribute (SYS_NC_OID$), or null.
   */
  public AttributeDefImpl getOIDAttribute()
  {
    return mOIDAttribute;
  }

  /**
   * The index of the object table REF attribute (REF$), or -1.
   */
  public int getRefAttrIndex()
  {
    return mRefAttrIndex;
  }

  /**
   * True when the primary key is the REF of a row of an object table with an OID attribute.
   */
  public boolean isOIDInPrimaryKey()
  {
    // True when an OID attribute exists and the first key attribute is the REF.
    return mOIDAttribute != null && mPrimaryKeys.length > 0 && mPrimaryKeys[0].isObjectTableRef();
  }

  /**
   * True when the REF attribute is worked out from the primary key.
   */
  public boolean isRefPKBased()
  {
    return mRefAttrIndex >= 0 && !isOIDInPrimaryKey();
  }

  /**
   * True when the primary key is the ROWID.
   */
  public boolean isRowIDPrimaryKey()
  {
    // Exactly one key attribute, whose column equals EntityImpl.ORACLE_ROWID_COLUMN with case
    // ignored.
    return mPrimaryKeys.length == 1 && mPrimaryKeys[0].getColumnName() != null
           && EntityImpl.ORACLE_ROWID_COLUMN.equalsIgnoreCase(mPrimaryKeys[0].getColumnName());
  }

  /**
   * The attribute that holds the access control ids of a row (data security), or null.
   */
  public AttributeDefImpl getDataSecurityAttribute()
  {
    return mDataSecurityAttr;
  }

  public BindingPermissionDef getPermissionDef()
  {
    return mPermissionDef;
  }

  //
  // Effective dates
  //

  public boolean isEffectiveDated()
  {
    return mEffectiveStartDateAttr != null && mEffectiveEndDateAttr != null;
  }

  public AttributeDefImpl getEffectiveStartDateAttr()
  {
    return mEffectiveStartDateAttr;
  }

  public AttributeDefImpl getEffectiveEndDateAttr()
  {
    return mEffectiveEndDateAttr;
  }

  /**
   * The transient attribute that holds the effective date of a row.
   */
  public String getEffectiveDateTransientAttrName()
  {
    return EFFECTIVE_DATE_ATTR_NAME;
  }

  /**
   * The column alias of the query that reads the rows effective before a date.
   */
  public String getEffDtPreviousRowsTransientAttrName()
  {
    return "PREVEND";
  }

  public String getEffDtNextRowsTransientAttrName()
  {
    return "NXTSTART";
  }

  /**
   * The name of the view object (in the root application module) that reads the rows effective
   * before a date.
   */
  public String getEffDtPreviousRowsVOName()
  {
    // E.g. "model.Emp" gives "model_Emp_EffDtPreviousRows".
    return getFullName().replace('.', '_') + "_EffDtPreviousRows";
  }

  public String getEffDtNextRowsVOName()
  {
    return getFullName().replace('.', '_') + "_EffDtNextRows";
  }

  //
  // Keys
  //

  /**
   * The number of keys: the primary key (index 0) and the alternate keys.
   */
  public int getAltKeyCount()
  {
    // E.g. two AltKey elements give 3: the primary key at 0 and the alternate keys at 1 and 2.
    return 1 + mAltKeyNames.size();
  }

  /**
   * The names of the keys, by key index (null for the primary key).
   */
  public String[] getAltKeyNames()
  {
    String[] names = new String[getAltKeyCount()];
    for (int i = 1; i < names.length; i++)
    {
      names[i] = (String)mAltKeyNames.get(i - 1);
    }
    return names;
  }

  /**
   * The attributes of the key of that index (0 for the primary key).
   */
  public AttributeDefImpl[] getAltKeyAttrDefs(int keyIndex)
  {
    // An index below 0 or past the last alternate key throws IndexOutOfBoundsException.
    return keyIndex == 0 ? mPrimaryKeys : (AttributeDefImpl[])mAltKeyAttrs.get(keyIndex - 1);
  }

  private int getAltKeyIndex(String keyName)
  {
    if (keyName == null)
    {
      return 0;
    }
    int idx = mAltKeyNames.indexOf(keyName);
    // Unknown names give -1.
    return idx >= 0 ? idx + 1 : -1;
  }

  //
  // Associations
  //

  /**
   * The accessor attributes (association and view link accessors), in index order.
   */
  public AssociationDefImpl[] getAssociationDefImpls()
  {
    return mAssociationDefs;
  }

  public AssociationDefImpl getAssociationDefImpl(int assocIndex)
  {
    return (assocIndex >= 0 && assocIndex < mAssociationDefs.length) ? mAssociationDefs[assocIndex] : null;
  }

  /**
   * The attributes of this entity that hold the key of the row that contains it: those of its
   * end of each association in which its rows are contained.
   */
  public AttributeDefImpl[] getForeignKeyAttrs()
  {
    // Built once, without duplicates, and kept until attributesChanged clears it.
    if (mForeignKeyAttrs == null)
    {
      ArrayList fks = new ArrayList(2);
      for (int i = 0; i < mAssociationDefs.length; i++)
      {
        if (mAssociationDefs[i].hasContainer())
        {
          AttributeDefImpl[] attrs = mAssociationDefs[i].getAttributeDefImpls();
          for (int j = 0; attrs != null && j < attrs.length; j++)
          {
            if (!fks.contains(attrs[j]))
            {
              fks.add(attrs[j]);
            }
          }
        }
      }
      mForeignKeyAttrs = toArray(fks);
    }
    return mForeignKeyAttrs;
  }

  /**
   * Before an attribute of entity that other rows refer to through a cascade-update association
   * changes, collects those rows (under their accessor) into map, so that doCascadeUpdate can
   * give them the new values.
   */
  void collectCascadeUpdateMap(EntityImpl entity, int attrIndex, HashMap map)
  {
    for (int i = 0; i < mAssociationDefs.length; i++)
    {
      AssociationDefImpl ad = mAssociationDefs[i];
      AssociationEnd end = ad.getAssociationEnd();
      // Skipped when already collected, so collecting for several changed attributes visits each
      // accessor once.
      if (end == null || !end.isCascadeUpdate() || map.containsKey(ad))
      {
        continue;
      }
      AttributeDefImpl[] attrs = ad.getAttributeDefImpls();
      boolean involved = false;
      for (int j = 0; attrs != null && j < attrs.length && !involved; j++)
      {
        involved = (attrs[j].getIndex() == attrIndex);
      }
      if (!involved)
      {
        continue;
      }
      ArrayList details = new ArrayList();
      // Must run before the value changes, because the accessor finds the rows through the current
      // value.
      Object value = ad.get(entity);
      if (value instanceof oracle.jbo.RowIterator)
      {
        oracle.jbo.RowIterator iter = (oracle.jbo.RowIterator)value;
        // Reset before and after so the row set is read from its start and left there.
        iter.reset();
        while (iter.hasNext())
        {
          details.add(iter.next());
        }
        iter.reset();
      }
      else if (value instanceof EntityImpl)
      {
        details.add(value);
      }
      map.put(ad, details);
    }
  }

  /**
   * Gives the rows collected by collectCascadeUpdateMap the new values of entity's attributes.
   */
  void doCascadeUpdate(EntityImpl entity, HashMap map)
  {
    Iterator iter = map.keySet().iterator();
    while (iter.hasNext())
    {
      AssociationDefImpl ad = (AssociationDefImpl)iter.next();
      AttributeDefImpl[] attrs = ad.getAttributeDefImpls();
      AttributeDefImpl[] otherAttrs = ad.getOtherAttributeDefImpls();
      List details = (List)map.get(ad);
      for (int i = 0; i < details.size(); i++)
      {
        Object obj = details.get(i);
        if (!(obj instanceof EntityImpl))
        {
          continue;
        }
        EntityImpl detail = (EntityImpl)obj;
        byte state = detail.getPostState();
        // Deleted and dead rows keep their old values.
        if (state == Entity.STATUS_DELETED || state == Entity.STATUS_DEAD)
        {
          continue;
        }
        int[] columns = new int[otherAttrs.length];
        Object[] values = new Object[otherAttrs.length];
        // attrs and otherAttrs pair up by position, and each new value is converted to the other
        // attribute's type.
        for (int j = 0; j < otherAttrs.length; j++)
        {
          columns[j] = otherAttrs[j].getIndex();
          values[j] = otherAttrs[j].convertToJava(entity.getAttribute(attrs[j].getIndex()));
        }
        detail.setAttributeValues(columns, values, false);
      }
    }
  }

  //
  // Polymorphism
  //

  /**
   * The loaded entity definitions that extend this one directly, or null.
   */
  public ArrayList getExtendedDefObjects()
  {
    return mExtendedDefs;
  }

  /**
   * True when def is this definition or one that extends it.
   */
  public boolean isBaseDefFor(EntityDefImpl def)
  {
    for (Object cur = def; cur instanceof EntityDefImpl; cur = ((EntityDefImpl)cur).getBaseDefObject())
    {
      if (cur == this)
      {
        return true;
      }
      // Stops at a definition that is its own base, so such a loop cannot run forever.
      if (((EntityDefImpl)cur).getBaseDefObject() == cur)
      {
        break;
      }
    }
    return false;
  }

  /**
   * Finds the definition (this one or one that extends it; with recurse, at any depth) whose
   * discriminator attributes have the given values as their defaults; the most derived match
   * wins. Returns null when none matches.
   */
  public EntityDefImpl findDefForDiscrValues(Object[] discrValues, boolean recurse)
  {
    ArrayList exts = getExtendedDefObjects();
    for (int i = 0; exts != null && i < exts.size(); i++)
    {
      EntityDefImpl ext = (EntityDefImpl)exts.get(i);
      // Extensions are tried before this definition, so the most derived match wins; among
      // siblings, the first loaded match wins.
      EntityDefImpl found = recurse ? ext.findDefForDiscrValues(discrValues, true)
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
    int k = 0;
    for (int i = 0; i < mAttrDefs.length; i++)
    {
      AttributeDefImpl attr = mAttrDefs[i];
      if (!attr.isDiscrColumn())
      {
        continue;
      }
      // Values pair with the discriminator attributes in index order; too few values fail, and
      // extra ones are ignored.
      if (discrValues == null || k >= discrValues.length)
      {
        return false;
      }
      Object dflt = attr.getDefaultValue();
      Object val = discrValues[k++];
      if (val != null && dflt != null)
      {
        // Converted only when both are non-null; a null value matches only a null default.
        val = attr.convertToJava(val);
      }
      if (val == null ? dflt != null : !val.equals(dflt))
      {
        return false;
      }
    }
    // A definition without discriminator attributes never matches.
    return k > 0;
  }

  //
  // Rows
  //

  /**
   * A new row object of this definition for txn, not yet initialized as new or read: the caller
   * fills it (from a query) or initializes it as a new row.
   */
  EntityImpl createBlankInstance2(DBTransactionImpl txn)
  {
    EntityImpl entity;
    try
    {
      entity = (EntityImpl)JBOClass.newInstance(getRowClass());
    }
    catch (JboException e)
    {
      // A row class that cannot be instantiated surfaces as RowCreateException with this
      // definition's name.
      throw new RowCreateException(true, getName(), e);
    }
    entity.init(txn, this);
    return entity;
  }

  /**
   * Creates a new row of this entity in the transaction with the given attribute values.
   */
  public EntityImpl createInstance(DBTransaction txn, AttributeList nameValues)
  {
    return createInstance2(txn, nameValues);
  }

  /**
   * Creates a new row: its defaults, then the given values, then its create(); the row joins the
   * entity cache of the transaction.
   */
  protected EntityImpl createInstance2(DBTransaction txn, AttributeList nameValues)
  {
    EntityImpl entity = createBlankInstance2((DBTransactionImpl)txn);
    // Defaults come first, then the given values, then create(), so create() sees both.
    entity.initDefaults();
    if (nameValues != null)
    {
      int count = nameValues.getAttributeCount();
      String[] names = nameValues.getAttributeNames();
      for (int i = 0; i < count; i++)
      {
        AttributeDefImpl attr = lookupAttributeDef(names[i]);
        // Unknown names, accessors and view accessor slots (kind 7) are ignored rather than
        // failing.
        if (attr == null || attr instanceof AssociationDefImpl || attr.getAttributeKind() == 7)
        {
          continue;
        }
        entity.populateAttributeAsChanged(attr.getIndex(), attr.convertToJava(nameValues.getAttribute(i)));
      }
    }
    entity.callCreate(nameValues);
    byte state = entity.getPostState();
    // A row left initialized or dead is not cached; otherwise the row that cache.add returns is
    // the one handed back.
    if (state != Entity.STATUS_INITIALIZED && state != Entity.STATUS_DEAD)
    {
      entity = entity.getEntityCache().add(entity);
    }
    return entity;
  }

  /**
   * The row of that primary key: from the entity cache of the transaction, else read from the
   * table (and then cached). Null when there is no such row.
   */
  public EntityImpl findByPrimaryKey(DBTransaction txn, Key key)
  {
    if (key == null)
    {
      return null;
    }
    DBTransactionImpl trans = (DBTransactionImpl)txn;
    EntityCache cache = trans.findEntityCache(this);
    // Converted first because the cache compares values of the key attributes' Java types.
    key = convertKey(mPrimaryKeys, key);
    EntityImpl entity = cache.getWithHandle(key);
    // Ends here with a cached row, with a key whose isNull() is true, or for an entity without a
    // table; the result is null when nothing is cached.
    if (entity != null || key.isNull() || mSource == null)
    {
      return entity;
    }
    entity = createBlankInstance2(trans);
    entity.resetKey(key);
    try
    {
      entity.populate(0);
    }
    catch (RowAlreadyDeletedException e)
    {
      // The table has no such row, so the result is null and nothing is cached.
      return null;
    }
    return cache.add(entity);
  }

  /**
   * The row of that primary key in the caches of this definition and of those that extend it,
   * and with faultIn, read from the table when it is in none of them; null when there is none.
   */
  public EntityImpl findByPKExtended(DBTransactionImpl txn, Key key, boolean faultIn)
  {
    // The caches of extending definitions are searched before the database, and the read goes
    // through this definition only.
    EntityImpl entity = findInCacheByPKExtended(txn, key, true);
    if (entity == null && faultIn)
    {
      entity = findByPrimaryKey(txn, key);
    }
    return entity;
  }

  /**
   * The row of that primary key in the entity cache of this definition, and with checkExtended
   * in those of the definitions that extend it; null when there is none.
   */
  public EntityImpl findInCacheByPKExtended(DBTransaction txn, Key key, boolean checkExtended)
  {
    return findInCacheByAltKeyExtended((DBTransactionImpl)txn, null, key, checkExtended);
  }

  /**
   * The row with that value of the key of that name (null for the primary key) in the entity
   * cache of this definition, and with checkExtended in those of the definitions that extend it.
   */
  public EntityImpl findInCacheByAltKeyExtended(DBTransactionImpl txn, String keyName, Key key,
                                                boolean checkExtended)
  {
    if (key == null)
    {
      return null;
    }
    int keyIndex = getAltKeyIndex(keyName);
    EntityCache cache = txn.lookupEntityCache(this);
    EntityImpl entity = null;
    // An unknown key name skips this cache but still searches the extensions.
    if (cache != null && keyIndex >= 0)
    {
      key = convertKey(getAltKeyAttrDefs(keyIndex), key);
      entity = (keyIndex == 0) ? cache.getWithHandle(key) : cache.getForAltKey(keyIndex, key);
    }
    ArrayList exts = getExtendedDefObjects();
    for (int i = 0; entity == null && checkExtended && exts != null && i < exts.size(); i++)
    {
      entity = ((EntityDefImpl)exts.get(i)).findInCacheByAltKeyExtended(txn, keyName, key, true);
    }
    return entity;
  }

  /**
   * The key with its values converted to the Java types of the key attributes (the cache finds
   * rows by equal values of those types); key itself when they already are.
   */
  private static Key convertKey(AttributeDefImpl[] keyAttrs, Key key)
  {
    Object[] values = key.getKeyValues();
    // A key of another length is returned unchanged.
    if (values == null || values.length != keyAttrs.length)
    {
      return key;
    }
    Object[] converted = null;
    for (int i = 0; i < values.length; i++)
    {
      if (values[i] == null || values[i] instanceof oracle.jbo.domain.NullValue)
      {
        continue;
      }
      Object val;
      try
      {
        val = keyAttrs[i].convertToJava(values[i]);
      }
      catch (JboException e)
      {
        // A value that fails to convert also leaves the whole key unchanged.
        return key;   // not of the key's types: it finds nothing either way
      }
      // Copied only on the first changed value, so an unchanged key is returned as is; a new key
      // keeps the signature and row handle.
      if (val != values[i])
      {
        if (converted == null)
        {
          converted = values.clone();
        }
        converted[i] = val;
      }
    }
    return (converted == null) ? key : new Key(converted, key.getSignature(), key.getRowHandle());
  }

  /**
   * Reads the row with that value of the key of that index from the table, outside the cache;
   * null when the table has no such row.
   */
  EntityImpl findFromDatabase(EntityCache cache, DBTransactionImpl txn, int keyIndex, Key key)
  {
    if (key == null || mSource == null)
    {
      return null;
    }
    EntityImpl entity = createBlankInstance2(txn);
    AttributeDefImpl[] keyAttrs = getAltKeyAttrDefs(keyIndex);
    Object[] values = key.getKeyValues();
    // Pairs key attributes with values up to the shorter of the two.
    for (int i = 0; i < keyAttrs.length && i < values.length; i++)
    {
      entity.populateAttribute(keyAttrs[i].getIndex(), values[i]);
    }
    try
    {
      entity.populate(keyIndex);
    }
    catch (RowAlreadyDeletedException e)
    {
      return null;
    }
    // Returned without being added to any cache.
    return entity;
  }

  /**
   * The rows of this definition (and of those that extend it) in the entity caches of txn.
   */
  public Iterator getAllEntityInstancesIterator(DBTransaction txn)
  {
    ArrayList rows = new ArrayList();
    collectEntityInstances((DBTransactionImpl)txn, rows);
    return rows.iterator();
  }

  private void collectEntityInstances(DBTransactionImpl txn, ArrayList rows)
  {
    EntityCache cache = txn.lookupEntityCache(this);
    if (cache != null)
    {
      Iterator iter = cache.iterator();
      while (iter.hasNext())
      {
        Object row = iter.next();
        // contains() keeps each row once, at the cost of a linear search per row.
        if (row != null && !rows.contains(row))
        {
          rows.add(row);
        }
      }
      // Modified rows are added too when the iterator did not return them.
      ArrayList modified = cache.getModifiedRows();
      for (int i = 0; modified != null && i < modified.size(); i++)
      {
        if (!rows.contains(modified.get(i)))
        {
          rows.add(modified.get(i));
        }
      }
    }
    ArrayList exts = getExtendedDefObjects();
    for (int i = 0; exts != null && i < exts.size(); i++)
    {
      ((EntityDefImpl)exts.get(i)).collectEntityInstances(txn, rows);
    }
  }

  //
  // Validation
  //

  /**
   * The entity level validators (a copy), or null.
   */
  public ArrayList getValidators()
  {
    // A copy, so callers cannot change the definition's list.
    return mValidators != null ? (ArrayList)mValidators.clone() : null;
  }

  public void addValidator(JboValidatorInterface validator)
  {
    if (mValidators == null)
    {
      mValidators = new ArrayList(4);
    }
    mValidators.add(validator);
  }

  /**
   * The validator of that name, of the entity or else of one of its attributes; null when none.
   */
  public JboValidatorInterface lookupValidator(String name)
  {
    // The entity's validators are searched first, then each attribute's in index order.
    JboValidatorInterface val = findNamedValidator(mValidators, name);
    for (int i = 0; val == null && i < mAttrDefs.length; i++)
    {
      val = findNamedValidator(mAttrDefs[i].getValidators(), name);
    }
    return val;
  }

  private static JboValidatorInterface findNamedValidator(ArrayList vals, String name)
  {
    for (int i = 0; vals != null && i < vals.size(); i++)
    {
      Object val = vals.get(i);
      if (val instanceof JboValidatorHints && name.equals(((JboValidatorHints)val).getName()))
      {
        return (JboValidatorInterface)val;
      }
    }
    return null;
  }

  /**
   * Runs the given entity level validators (this definition's when null) on the row; throws the
   * failure.
   */
  void validate(EntityImpl entity, ArrayList validators)
  {
    ArrayList vals = (validators != null) ? validators : mValidators;
    // With no validators it returns before any context is built.
    if (vals == null || vals.size() == 0)
    {
      return;
    }
    EntityValidatorContext ctx = new EntityValidatorContext(entity, null, null, null);
    JboException ex = RulesBeanUtils.validate(vals.iterator(), entity, ctx,
                                              !entity.getDBTransactionImpl().isBundledExceptionMode());
    if (ex != null)
    {
      throw ex;
    }
  }

  public ListBindingDef findListBindingDef(String name)
  {
    for (int i = 0; mListBindingDefs != null && i < mListBindingDefs.size(); i++)
    {
      ListBindingDef lb = (ListBindingDef)mListBindingDefs.get(i);
      if (name.equals(lb.getName()))
      {
        return lb;
      }
    }
    return null;
  }

  /**
   * The data source of the rows when they come from a non-SQL source, or null.
   */
  public DataSourceDef getDataSourceDef()
  {
    return mDataSourceDef;
  }

  //
  // Events
  //

  public Iterator getCreateEvents()
  {
    return mCreateEvents != null ? mCreateEvents.iterator() : null;
  }

  public Iterator getUpdateEvents()
  {
    return mUpdateEvents != null ? mUpdateEvents.iterator() : null;
  }

  public Iterator getDeleteEvents()
  {
    return mDeleteEvents != null ? mDeleteEvents.iterator() : null;
  }

  /**
   * The payload attributes of the events that are reached through associations (dotted names),
   * whose values are saved when the row changes; null when there are none.
   */
  public Iterator getEventParentAttrs()
  {
    return mEventParentAttrs != null ? mEventParentAttrs.iterator() : null;
  }

  /**
   * The names of the attributes in the payload of that event.
   */
  String[] getEventAttributeNames(String eventName)
  {
    // Unknown events give null.
    return mEventAttrs != null ? (String[])mEventAttrs.get(eventName) : null;
  }

  /**
   * An event of this entity raised on one kind of change, under conditions.
   */
  static class EventMappingImpl implements EventMapping
  {
    private final String mEventName;
    private final ArrayList mConditions;

    EventMappingImpl(String eventName, ArrayList conditions)
    {
      mEventName = eventName;
      mConditions = conditions;
    }

    public String getEventName()
    {
      return mEventName;
    }

    public Iterator getRaiseConditions()
    {
      return mConditions != null ? mConditions.iterator() : null;
    }
  }

  /**
   * A raise condition given as an expression over the row, true when it evaluates to true.
   */
  static class ExprRaiseCondition implements RaiseCondition
  {
    private final String mExpression;
    private ExprEval mExprEval;

    ExprRaiseCondition(String expression)
    {
      mExpression = expression;
    }

    public boolean isConditionSatisfied(EntityImpl entity)
    {
      if (mExprEval == null)
      {
        // Parsed on first use and kept.
        mExprEval = new ExprEval(mExpression, -1);
      }
      Object val = mExprEval.evaluateForRow(entity);
      // A null result counts as false; any other value is converted to Boolean.
      return val != null && ((Boolean)TypeFactory.getInstance(Boolean.class, val)).booleanValue();
    }
  }

  /**
   * The default query of the entity.
   */
  static class DefaultQuery implements EntityQuery
  {
    private final String mSelect;

    DefaultQuery(String select)
    {
      mSelect = select;
    }

    public String toString()
    {
      return mSelect;
    }
  }

  /**
   * The data source the rows of an entity come from: a class that the data source layer
   * instantiates.
   */
  public static class DataSourceDef
  {
    private final String mClassName;

    public DataSourceDef(String className)
    {
      mClassName = className;
    }

    public String getFullClassName()
    {
      return mClassName;
    }
  }
}
