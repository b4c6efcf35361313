package oracle.jbo.server;

import java.util.ArrayList;

import oracle.jbo.common.JboNameUtil;
import oracle.jbo.mom.xml.DefElement;

/**
 * An association end that is part of an AssociationDef.
 */        
public class AssociationEnd extends DefObject
{
  private DefObject mOwner;
  // a reference to the corresponding AssociationDefImpl for this association end. 
  private AssociationDefImpl mAccessor; 
  private AttributeDefImpl[] mAttributes;
  private boolean     mHasContainer;
  private boolean     mDBCascadeDelete;
  private boolean     mCascadeUpdate;
  private boolean     mDeleteContainee;
  private boolean     mLockTopContainer;
  private boolean     mUpdateHistoryColumn;
  private boolean     mSuppressEvent;
  private boolean     mPrimaryKeys;
  private int         mCardinality;
  private boolean     mIsPartitionUsingWhereClause;
  protected String    mDBObjectName;  // Table name of intersect table
  protected String    mAliasName;     // alias name for intersect table
  protected ArrayList mColumns;       // column names of intersect table

  protected AttributeDefImpl[] mColumnAttrs; // attributes of intersect table  
  protected boolean   mIntersectInit;  // flag remembers calls to resolveIntersectColumns
  private boolean     mLockContainer;
  private String      mViewCriteriaName;  // view criteria applied on this end (view link ends)
  private String      mOwnerName;         // owner's full name as read from XML, before resolution
  private ArrayList   mAttributeNames;    // attribute names as read from XML, before resolution
  private String      mUsesViewObjectName;
  
  /**
   * Clearing the cached select, from and where strings forces them to be built lazily on first
   * use.
   */
  private void initFields()
  {
    mIntersectInit = false;
    mSelect = null;
    mFrom = null;
    mWhere = null;
  }

  AssociationEnd(String endName, DefObject owner, DefObject endOwner,
                 boolean hasContainer, boolean dbCascadeDelete, boolean deleteContainee,
                 boolean cascadeUpdate, boolean lockTopContainer, int cardinality,
                 boolean isPartitionUsingWhereClause, boolean suppressEvent, boolean updateHistoryColumn,
                 AttributeDefImpl[] attributes, String intersectTable, String aliasName, 
                 ArrayList columns)
  {
    initFields();
    setParent(owner);
    mOwner = endOwner;
    mAttributes = attributes;
    // When endName is null, the end takes its owner's name; a null endOwner then throws.
    if (endName == null)          // use the endOwner's name
      endName = mOwner.getName(); // if endName is not provided
    setName(endName);
    mHasContainer = hasContainer;
    mDBCascadeDelete = dbCascadeDelete;
    mCascadeUpdate = cascadeUpdate;
    mDeleteContainee = deleteContainee;
    mLockTopContainer = lockTopContainer;
    mCardinality = cardinality;
    mIsPartitionUsingWhereClause = isPartitionUsingWhereClause;
    mSuppressEvent = suppressEvent;
    mUpdateHistoryColumn = updateHistoryColumn;
    // mPrimaryKeys is computed only for entity owners; for any other owner it stays false.
    if(mOwner instanceof EntityDefImpl)
      mPrimaryKeys = EntityDefImpl.isPrimaryKeys((EntityDefImpl)mOwner, mAttributes);
    mDBObjectName = intersectTable;
    /* mAliasName is resolved in resolveIntersectColumns() */
    if (columns != null && columns.size() > 0)
      mColumns = (ArrayList)columns.clone();
    if(cascadeUpdate)
    {
      // With cascadeUpdate set, attributes must not be null. Every attribute is marked as taking
      // part in cascade updates.
      for (int i = 0; i < attributes.length; i++)
        attributes[i].setCascadeUpdateParticipant(true);
    }
  }

  AssociationEnd(String endName, DefObject owner, DefObject endOwner,
                 boolean hasContainer, boolean dbCascadeDelete, boolean deleteContainee,
                 boolean cascadeUpdate, boolean lockTopContainer, int cardinality,
                 boolean isPartitionUsingWhereClause, boolean suppressEvent, boolean updateHistoryColumn,
                 boolean lockContainer, AttributeDefImpl[] attributes, String intersectTable,
                 String aliasName, ArrayList columns)
  {
    this(endName, owner, endOwner, hasContainer, dbCascadeDelete, deleteContainee, cascadeUpdate,
         lockTopContainer, cardinality, isPartitionUsingWhereClause, suppressEvent, updateHistoryColumn,
         attributes, intersectTable, aliasName, columns);
    mLockContainer = lockContainer;
  }

  /**
   * Reads the end's element, e.g. &lt;ViewLinkDefEnd Name="Dept" Owner="model.DeptView"
   * Cardinality="1" Source="true"&gt;&lt;Attributes&gt;&lt;Item Value="model.DeptView.Deptno"/&gt;
   * &lt;/Attributes&gt;&lt;ViewCriteriaUsage Name=".."/&gt;&lt;/ViewLinkDefEnd&gt;. The owner and the
   * attributes are kept by name until the parent definition resolves them.
   */
  public void loadXMLContents(DefElement xmlElement)
  {
    super.loadXMLContents(xmlElement);
    mOwnerName = xmlElement.readString("Owner");
    String card = xmlElement.readString("Cardinality");
    if (card != null)
      mCardinality = card.trim().equals("*") ? -1 : Math.max(-1, Integer.parseInt(card.trim()));
    if (xmlElement.readString("PartitionUsingWhereClause") != null)
      mIsPartitionUsingWhereClause = xmlElement.readBoolean("PartitionUsingWhereClause");
    mLockContainer = xmlElement.readBoolean("LockContainer");
    mUsesViewObjectName = xmlElement.readString("UsesViewObject");
    mAttributeNames = xmlElement.readStringArrayList("Attributes");
    DefElement vcElem = xmlElement.findChildElement("ViewCriteriaUsage");
    if (vcElem != null)
      mViewCriteriaName = vcElem.readString("Name");
  }

  public String getViewCriteriaName()
  {
    return mViewCriteriaName;
  }

  void setViewCriteriaName(String vcName)
  {
    mViewCriteriaName = vcName;
  }

  public String getOwnerName()
  {
    return mOwnerName;
  }

  public ArrayList getAttributeNames()
  {
    return mAttributeNames;
  }

  synchronized void setOwner(DefObject owner)
  {
    mOwner = owner;
  }

  synchronized void setDBObjectName(String dbObjectName)
  {
    mDBObjectName = dbObjectName;
  }

  /**
   * Lock the immediate container of this end's rows (isLockTopContainer locks the topmost one).
   */
  public boolean isLockContainer()
  {
    return mLockContainer;
  }

  public boolean isSuppressEvent()
  {
    return mSuppressEvent;
  }

  /**
   * An end is effective dated when its owning entity is.
   */
  public boolean isEffectiveDated()
  {
    return (mOwner instanceof EntityDefImpl) && ((EntityDefImpl)mOwner).isEffectiveDated();
  }

  /**
   * The view definition named to query this end's rows through, or null to query the owner's
   * table with the association's own select and from clauses.
   */
  public ViewDefImpl getUsesViewObject()
  {
    return (mUsesViewObjectName != null) ? ViewDefImpl.findDefObject(mUsesViewObjectName) : null;
  }

  /**
   * This runs at most once per end. It maps the intersect entity name to its source table and
   * alias, and the stored column names to real column names.
   */
  synchronized protected /* for M:N associations */
  void resolveIntersectColumns()
  {
    if (mIntersectInit)
      return;
    if (mDBObjectName != null) {
      // mDBObjectName holds an entity name until this point and a table name afterwards. Calls
      // made before this resolution see the unresolved value.
      EntityDefImpl targetEntityDef = EntityDefImpl.findDefObject(mDBObjectName);
      mDBObjectName = targetEntityDef.getSource();
      mAliasName = targetEntityDef.getAliasName();
      // resolve the intersection attributes through the parent association
      AttributeDefImpl[] attrs = ((EntityAssociation)this.getParent())
                                           .getEntityAttributeDefImpls(mColumns);
      // replace the stored names with the column names of the resolved attributes
      mColumns = new ArrayList(attrs.length);
      // mColumns is rebuilt in the same order as attrs, so position i keeps matching the i-th end
      // attribute in getAssociationWhere.
      for(int i = 0; i < attrs.length; i++)
        mColumns.add(attrs[i].getColumnName());
      mColumnAttrs = attrs;
    }
    mIntersectInit = true; // remember
  }
  
  void setDefForComponent(ComponentObjectImpl owner)
  {
  }
   
  void unsetDefForComponent(ComponentObjectImpl owner)
  {
    
  }
      
  public AssociationDefImpl getAccessor()
  {
    return mAccessor;
  }

  synchronized void setAccessor(AssociationDefImpl ad)
  {
    mAccessor = ad;
  }

  public DefObject getOwner()
  {
    return mOwner;
  }

  /**
   * Returns the cascadeUpdate.
   * @return boolean
   */
  public boolean isCascadeUpdate()
  {
    return mCascadeUpdate;
  }

  /**
   * Returns the cascadeDelete.
   * @return boolean
   */
  public boolean isCascadeDelete()
  {
    return mDBCascadeDelete;
  }

  /**
   * Returns the deleteContainee.
   * @return boolean
   */
  public boolean isDeleteContainee()
  {
    return mDeleteContainee;
  }

  /**
   * Returns the lockTopContainer
   * @return boolean
   */
  public boolean isLockTopContainer()
  {
    return mLockTopContainer;
  }
  /**
   * Returns the UpdateHistoryColumn
   * @return boolean
   */
  public boolean isUpdateHistoryColumn()
  {
    return mUpdateHistoryColumn;
  }
  /**
   * Returns hasContainer.
   * @return boolean
   */
  public boolean hasContainer()
  {
    return mHasContainer;
  }

  /**
   * Returns the cardinality.
   * @return int
   */
  public int getCardinality()
  {
    return mCardinality;
  }

  /**
   * Returns the database object (table name) of the intersect table
   * @return String
   */
  public String getDBObjectName()
  {
    return mDBObjectName;
  }
  /**
   * Returns the alias name of the intersect table
   * @return String
   */
  public String getAliasName()
  {
    return mAliasName;
  }
  /**
   * Returns the column names of the intersect table - for N:M associations
   * @return ArrayList
   */
  public ArrayList getColumns()
  {
    if (!mIntersectInit) // ensure initialized
      resolveIntersectColumns();
    return mColumns;
  }
  /**
   * Returns the attributes of the intersect table - for N:M associations
   * @return AttributeDefImpl[]
   */
  AttributeDefImpl[] getIntersectAttrs()
  {
    if (!mIntersectInit) // ensure initialized
      resolveIntersectColumns();
    return mColumnAttrs;
  }
  /**
   * Did user specify the suppress events flag
   */
  boolean suppressEvent()
  {
    return mSuppressEvent;
  }
  /**
   * Returns the attributeDefImpls for this association end
   */
  public AttributeDefImpl[] getAttributeDefImpls()
  {
    return mAttributes;
  }

  /**
   * Sets the attributeDefImpls for this association end
   */
  synchronized void setAttributeDefImpls(AttributeDefImpl[] attrs)
  {
    mAttributes = attrs;
  }

  /**
   * Derived and Cache values
   *
   */
  boolean isPrimaryKeys()
  {
    return mPrimaryKeys;
  }
  /**
   * Builds and caches the select list of the owning entity
   */
  private String mSelect;
  /**
   * Double-checked caching: the unlocked first read avoids locking once the value is built, and
   * the second check under the lock stops a concurrent rebuild.
   */
  String getAssociationSelect()
  {
    if (mSelect != null)
      return mSelect;

    synchronized(this)
    {
      if (mSelect != null)
        return mSelect;
      if (!mIntersectInit) // ensure initialized
        resolveIntersectColumns();

      StringBuffer select = new StringBuffer();
      // append a select entry for every fetchable attribute we own
      EntityDefImpl entityDef = (EntityDefImpl)getOwner();
      AttributeDefImpl[] attrDefImpls = entityDef.getAttributeDefImpls();
      String alias = entityDef.getAliasName();
      for (int i = 0; i < attrDefImpls.length; i++)
      {
        // only attribute kinds 0 and 1 are selected
        if(!(attrDefImpls[i].getAttributeKind() == 0 ||
             attrDefImpls[i].getAttributeKind() == 1))
          continue;
        if(attrDefImpls[i].getAttrLoad() == AttributeDefImpl.ATTR_LOAD_SKIP)
          continue;
        if (select.length() > 0)
          select.append(", ");
        // Object table references are selected as REF(alias) and bulk-loaded ones as VALUE(alias);
        // neither gets a column alias.
        if(attrDefImpls[i].isObjectTableRef())
          select.append("REF(").append(alias).append(")");
        else if(attrDefImpls[i].getAttrLoad() == AttributeDefImpl.ATTR_LOAD_BULK)
          select.append("VALUE(").append(alias).append(")");
        else 
        {
          if(!(attrDefImpls[i].getAttributeKind() == 1)) // kind 1 attributes get no alias prefix
            select.append(alias).append('.');
          select.append(attrDefImpls[i].getColumnName())
            .append(" AS \"").append(attrDefImpls[i].getName()).append("\"");
        }
      }
      mSelect = select.toString();
      return mSelect;
    }
  }
  
  /**
   * Appends the intersect table, if any, to the from clause
   */
  StringBuffer appendIntersectFrom(StringBuffer from)
  {
    synchronized(this)
    {
      if (mDBObjectName != null)
      {
        if (!mIntersectInit) // ensure initialized
          resolveIntersectColumns();
        // Example: source "EMP_PROJ" with alias "EP" appends ", EMP_PROJ EP".
        from.append(", ").append(mDBObjectName).append(" ").append(mAliasName);
      }
      return from;
    }
  }
  /**
   * Builds and caches the from clause
   */
  private String mFrom; 
  String getAssociationFrom()
  {
    if (mFrom != null)
      return mFrom;

    synchronized(this)
    {
      if (mFrom != null)
        return mFrom;

      StringBuffer from = new StringBuffer();
      // append select-from entry for our owner entity
      EntityDefImpl owner = (EntityDefImpl)getOwner();
      from.append(owner.getSource()).append(" ").append(owner.getAliasName());
      appendIntersectFrom(from);      
      mFrom = from.toString();
      return mFrom;
    }
  }

  public boolean isPartitionUsingWhereClause()
  {
    return mIsPartitionUsingWhereClause;
  }

  public void setPartitionUsingWhereClause(boolean isPartitionUsingWhereClause)
  {
    mIsPartitionUsingWhereClause = isPartitionUsingWhereClause;
  }

  /**
   * Builds and caches the where clause
   */
  private StmtWithBindVars mWhere; 
  StmtWithBindVars getAssociationWhere(ViewObjectImpl view, AssociationEnd destination, int placeholderCount)
  {
    if (mWhere != null)
      return mWhere;

    synchronized(this)
    {
      if (mWhere != null)
        return mWhere;

      StringBuffer where = new StringBuffer();
      RowDef owner = (RowDef)getOwner();
      int bindingStyle = (view != null) ? view.getBindingStyle() : owner.getBindingStyle();
      // The counter continues after the placeholders already used, so the positional numbering
      // starts at :(placeholderCount + 1).
      int bindVarCount = placeholderCount + 1; // only used for the positional ":N" binding style
      // collect attr defs of both ends
      AttributeDefImpl[] destEndAttrs = destination.getAttributeDefImpls();
      AttributeDefImpl[] srcEndAttrs = this.getAttributeDefImpls();

      // first append the clause for the intersection table if any
      if (mDBObjectName != null) // there is an intersection table for M:N
      {
        if (!mIntersectInit) // ensure initialized
          resolveIntersectColumns();
        // Columns come from the destination end and are indexed with destEndAttrs, so both must
        // have the same length.
        ArrayList columns = destination.getColumns();
        for (int i = 0; i < columns.size(); i++)
        {
          if (where.length() > 0)
            where.append(" AND ");
          String colSpec = destEndAttrs[i].isObjectTableRef()
            ? "REF("+mAliasName+")"  // for intersection table objecttable refs. do REF(XNN)
            : mAliasName+"."+(String)columns.get(i);
          if (bindingStyle == 1)      // positional ":N" bind variables
            where.append(colSpec).append(" = :"+(bindVarCount++));
          else if(bindingStyle == 2)  // named bind variables
            where.append(colSpec).append(" = :").append(JboNameUtil.getDefaultBindingName(destEndAttrs[i].getName()));
          else
            where.append(colSpec).append(" = ?");
        }
        placeholderCount = bindVarCount - 1;
      }
      // append clause for the source table of the destination
      for (int i = 0; i < srcEndAttrs.length; i++)
      {
        String src = (srcEndAttrs[i]).getColumnNameForQuery();
        if (src != null)
        {
          if (where.length() > 0)
            where.append(" AND ");
          // With an intersect table, the source columns are joined to it rather than bound, and
          // they use up no placeholders.
          if (mDBObjectName != null)
            where.append(src).append(" = ").append(mAliasName).append(".").append((String)mColumns.get(i));
          else
            placeholderCount = owner.appendBindingSpec(where, bindingStyle, placeholderCount, 
                  srcEndAttrs[i], destEndAttrs[i]);
        }
      }
      // The cached clause keeps the placeholderCount from its first build; later calls with a
      // different view or count get this same cached value back.
      mWhere = new StmtWithBindVars(where.toString(), placeholderCount);
      return mWhere;
    }
  }

  /**
   * Sets the cached where clause.
   */
  synchronized void setAssociationWhere(StmtWithBindVars swbv)
  {
    mWhere = swbv;
  }
}
