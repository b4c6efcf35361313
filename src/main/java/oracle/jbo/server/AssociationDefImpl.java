/*
 * Defines an accessor attribute that navigates from a row to related rows, either through an
 * entity association or through a view link. Reading the attribute finds or creates an internal
 * accessor view object, opens a row set on it for the given row, and returns either the row set or
 * its first row, depending on the attribute kind. Writing it copies the other end's key values
 * into this row's foreign key attributes. The association is resolved by name on first use, and
 * resolution also fixes which end this attribute is. The association view object name and the
 * primary key order are cached after their first computation.
 */
package oracle.jbo.server;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;

import oracle.jbo.CSMessageBundle;
import oracle.jbo.JboException;
import oracle.jbo.Key;
import oracle.jbo.ReadOnlyAttrException;
import oracle.jbo.Row;
import oracle.jbo.RowIterator;
import oracle.jbo.ViewObject;
import oracle.jbo.common.JBOClass;
import oracle.jbo.common.JboNameUtil;
import oracle.jbo.common.PropertyMetadata;
import oracle.jbo.domain.DataCreationException;
import oracle.jbo.domain.NullValue;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefWriter;

public class AssociationDefImpl extends AttributeDefImpl {
  ///
 //
// Variables
//
protected Association   mAssociation;
private String          mEndName;           // Name of the end that this attribute represents
private String          mOtherEndName;      // Name of the end at the other end from this attribute.

private String          mTempAssocClassName; // Temporary variable to hold the association class name until the eoassociation can
                                            //  be found, after the associcationdef is created.
private boolean         mReverseAccessor;  // Indicates if the accessor is navigating the accessor in the "wrong
                                           // direction - i.e. it's a to-master accessor.
private int[]           mPKOrderArray;

/**
 * Cached query name for the entity association path only; view link names are rebuilt on every
 * call.
 */
private String          mEOAssocVOName;

/**
 * Explicit accessor view object name; when set, getAssociationVOName returns it ahead of any built
 * name.
 */
String					mAssociationVOName;

  ///
 //
// Constructors
//
private void initFields() {
  mAssociation = null;
  mTempAssocClassName = null;
  mReverseAccessor = false;
  mPKOrderArray = null;
  mEOAssocVOName = null;
  mAssociationVOName = null;
}

/**
 * Tri-state cache of a boolean property: -1 means not read yet, 1 means true, 0 means false.
 */
private static int mIsAssocWhereEarlySet = -1;
static boolean isAssocWhereEarlySet() {
  if (mIsAssocWhereEarlySet == -1) 
   {
      // The property is read once; later changes to it are not seen by this class.
      mIsAssocWhereEarlySet = PropertyMetadata.PN_ASSOC_WHERE_EARLY_SET.getPropertyAsBoolean()?1:0;
   }
  return (mIsAssocWhereEarlySet == 1);
}

public AssociationDefImpl() {
  initFields();
}
AssociationDefImpl(String name, RowDef def, Class javaType) {
 // Passes no association names, index -1 and updateable flag 0, so the association cannot resolve
 // until setAssociation is called.
 this(name, def, null, null, javaType, -1, (byte)0);
}
AssociationDefImpl(String name, RowDef def, String assocName, String assocOtherEndName, Class javaType, int index, byte updateable) {
  initFields();
  initAccessorDef(name, def, assocName, assocOtherEndName, javaType, index, updateable);
}

  ///
 //
// Accessors
//
void initAccessorDef(String name, RowDef def, String assocName, String assocOtherEndName,
                     Class javaType, int index, byte updateable) {
  // The kind is 2 when the type is a Row (a single-row accessor) and 6 otherwise; get returns a
  // row set for kind 6 and the first row for other kinds.
  initAttributeDef(name, name, def, null, updateable, false, false, false, false, false, (byte)0, index, -1, 
                    (Row.class.isAssignableFrom(javaType)) ? (byte)2 : (byte)6,  
                     javaType, null);
  // Only the name is stored here; resolveEntityAssociation performs the lookup lazily and clears
  // this field once it has run.
  mTempAssocClassName = assocName;
  if (assocOtherEndName != null) {
    // Only the last segment of a dotted end name is kept, because end lookups compare against
    // short names.
    mOtherEndName = JboNameUtil.getLastPartOfName(assocOtherEndName);
  }
}
public void setAssociation(Association association) {
  mAssociation = association;
}
// Gets a handle to the associated EO association.
public EntityAssociation getEntityAssociation() {
  resolveEntityAssociation();
  return mAssociation instanceof EntityAssociation ? (EntityAssociation) mAssociation : null;
}
public boolean isReverseAccessor() {
  return mReverseAccessor;
}
void setReverseAccessor(boolean b) {
  mReverseAccessor = b;
}

/**
 * Builds the internal view object behind the accessor. With a view definition it is created on the
 * entity, on the origin view object, or in the application module, in that order of preference.
 * Without one it is built from the entity association. It is then given link attributes, accessor
 * info, and either a where clause or a scan row filter.
 */
ViewObjectImpl createAccessorVO(ViewDefImpl vDef, ViewLinkDefImpl vlDef, EntityAssociation eoAssoc, ViewObjectImpl originVO, 
                                ApplicationModuleImpl am, Row row, String assocQueryName, boolean isReversed) {
  ViewObjectImpl vo;

  if (vDef != null) {
    // Both origin and application module absent means the accessor is read straight from an entity
    // row.
    if (originVO == null && am == null) {
      vo = ((EntityImpl)row).createEntityViewLinkAccessorVO(this, assocQueryName, vDef, vlDef);
    }
    else if (originVO != null) {
      vo = originVO.createViewLinkAccessorVO(this, assocQueryName, vDef, vlDef);
    }
    else { // am != null
      vo = (ViewObjectImpl)am.createViewObject(assocQueryName, vDef);
    }
    vo.setInternal(true);
  }
  else {
    eoAssoc = getEntityAssociation();
    // The entity association path needs a resolved association; without one, no accessor view
    // object can be built and null is returned.
    if (eoAssoc == null) return null;  // can only happen if we failed to resolve earlier

    vo = ((EntityImpl)row).createAssociationAccessorVO(this, assocQueryName, eoAssoc);
    vo.setInternal(true);
    vo.getViewDef().setDefaultVO(true);
  }

  /***************** Generate additional info/state -- must not rely on am *************************/

  AssociationEnd theOtherAssocEnd = getOtherAssociationEnd();
  // if eventsuppress is set on the end then it should be reflected in the accessor vo
  // we need to do this prior to the row set is executed.
  if (eoAssoc != null && theOtherAssocEnd != null &&
      theOtherAssocEnd.isSuppressEvent())
  {
    // This runs before any row set executes, so the new rows never register for entity events.
    vo.setListenToEntityEvents(false);
  }

  boolean equiJoinLink = false;
  boolean isDefaultAssocConsistent = vo.isDefaultAssocConsistent();

  if (vlDef != null) {
    vo.addViewLinkAttrs(null, vlDef, isReversed);
    AssociationEnd aEnd = vlDef.getSourceEnd();
    // A source end with a database object name marks a remote view object, which needs its own
    // FROM clause.
    if (aEnd != null && aEnd.getDBObjectName() != null) {  // remote VO
      vo.buildFromClause(aEnd);
    }
    if (vlDef.isEquiJoin()) equiJoinLink = true;
  }
  else {
    // An entity association is always treated as an equijoin, so only the view link path can turn
    // consistency off.
    equiJoinLink = true;
    vo.addEntityAssocAttrs(this, false);
    if (theOtherAssocEnd != null && theOtherAssocEnd.isEffectiveDated()) {
      vo.getViewDef().setEffectiveDated(true);
      // Adds the effective date transient attribute so the effective date bind parameter produced
      // by getParamValues has a matching attribute.
      vo.addAttrDef((ViewAttributeDefImpl)vo.getViewDef().getEffectiveDateTransientAttr());
    }
  }

  // We save the AssociationDefImpl/ViewLinkDefImpl information here so that we can
  // get to association information later.
  if (vo.getViewLinkAccessorInfo() == null) vo.setViewLinkAccessorInfo(new ViewLinkAccessorInfo(this, vlDef, isReversed));

  // Partitioning decides how detail rows are restricted: by a bind-variable where clause, or by
  // scanning a base row set and filtering on foreign key values.
  boolean isPartitionUsingWhereClause = isPartitionUsingWhereClause(vlDef, isReversed);

  // Either restrict the rows with the association where clause, or filter them
  // by scanning a base row set.
  if (isPartitionUsingWhereClause) {
    if (isAssocWhereEarlySet()) {
      // Without the early-set property, the where clause is not set here.
      vo.setWhereClause(getAssociationClause(vlDef, isReversed, 0));
    }
  }
  else {  // no where clause -- init scan rowset
    vo.setForScan(true);                           // Don't generate fk condition
    vo.setScanRowFilterAttributeDefs(getOtherAttributeDefImpls(vlDef, isReversed));  // set fk values
    // This line dereferences originVO, so the scan branch needs an origin view object.
    ViewRowSetImpl rowSet = originVO.createViewLinkScanBaseRS(this, vo, row);
    rowSet.executeQuery();
  }

  // Default association consistency stays on only when it was already on and the link is an
  // equijoin.
  if (equiJoinLink && isDefaultAssocConsistent) vo.setDefaultAssocConsistent(true);
  return vo;
}

/**
 * Looks up an existing accessor view object in the same place where createAccessorVO would put
 * one, and creates it only if none exists. That way repeated reads share one view object per query
 * name.
 */
ViewObject getAccessorVO(Row row, ViewObjectImpl originVO, ViewDefImpl vDef, ViewLinkDefImpl vlDef,
                         EntityAssociation eoAssoc, String assocQueryName, boolean isReversed) {
  ViewObjectImpl vo = null;
  if (vDef != null) {
    if (originVO != null) {
      vo = originVO.findViewLinkAccessorVO(this, assocQueryName, vDef, vlDef); 
    }
    else {
      vo = ((EntityImpl)row).findEntityViewLinkAccessorVO(this, assocQueryName, vDef, vlDef);
    }
  }
  else {
    vo = ((EntityImpl)row).findAssociationAccessorVO(this, assocQueryName, eoAssoc);
  }
  if (vo == null) {
    vo = createAccessorVO(vDef, vlDef, eoAssoc, originVO, null, row, assocQueryName, isReversed);
  }

  // Dynamic attributes are copied on every call, not only on creation, because the destination
  // view object can gain them later.
  if (vDef != null && vlDef != null && originVO != null) addDynamicAttributes(originVO, vlDef, vo);
  return vo;
}
Object get(Row instance) {
  return get(instance, null, null, null, null, null, false, (byte)-1);
}

 /**
  * Main read path. A null query name is derived from the definitions. For entity associations, a
  * result retained on the row is returned before any row set is built. attrKind -1 means the
  * attribute's own kind is used.
  */
 Object get(Row row, ViewObjectImpl originVO, ViewDefImpl vDef, ViewLinkDefImpl vlDef,
                              String assocQueryName, Object[] values, boolean isReversed, byte attrKind) {
  Object data = null;
  EntityRowSetImpl result = null;
  ViewObjectImpl vo = null;

 
  if (assocQueryName == null) assocQueryName = getAssociationVOName(vDef, vlDef); 

  EntityAssociation eoAssoc = getEntityAssociation();


  vo = (ViewObjectImpl)getAccessorVO(row, originVO, vDef, vlDef, eoAssoc, assocQueryName, isReversed);

  ViewRowSetImpl rowSet;

  if (vDef == null) {
    Object retainedResult = ((EntityImpl)row).getRetainedAssocAccessorResult(getIndex());
    // A retained result skips building a new row set entirely.
    if (retainedResult != null) 
      return retainedResult;       
    
    result = ((EntityImpl)row).createAssociationAccessorRS(this, vo, row, values);
    rowSet = result;
  }
  else {
    if (originVO != null) {      
      rowSet = originVO.createViewLinkAccessorRS(this, vo, row, values);
    }
    else {
      rowSet = ((EntityImpl)row).createEntityViewLinkAccessorRS(this, vo, row, values);
    }
  }

  if (attrKind == -1) attrKind = mKind;

  if (attrKind == 6)       
  {    
    data = (vDef == null) ? (Object)result : (Object)rowSet;
    // A forward-only row set is refreshed here before the caller receives it.
    if (rowSet.isForwardOnly()) 
      rowSet.refresh(false, true, true);        
  }
  else {
    // For a single-row accessor, only the first row is kept, so the entity row set is closed
    // immediately. For example, an employee's department accessor returns that department row and
    // frees the set.
    data = (vDef == null) ?  result.first() : rowSet.first();
    if ((vDef == null) && (result != null))
    {
      result.close();
    }
  }  
  return data;
}

void set(Row instance, Object newValue) {
  set(instance, newValue, true);
}

void set(Row instance, Object newValue, boolean checkReadOnly) {
  // A null row is ignored silently rather than raising an error.
  if (instance == null) return;  // Shouldn't happen, but just in case

  EntityAssociation eoAssoc = getEntityAssociation();
  AssociationEnd theOtherAssocEnd = getOtherAssociationEnd();

  // We can only do this if the other end is the end that manages the fk relationship, and is single-valued
  if (eoAssoc == null || (theOtherAssocEnd != null && theOtherAssocEnd.getCardinality() == -1 &&
      checkReadOnly)) throw new ReadOnlyAttrException(125, CSMessageBundle.class, "27001", getDef().getFullName(), mName);

  AttributeDefImpl[] fkAttrs = getAttributeDefImpls();
  AttributeDefImpl[] attrs = getOtherAttributeDefImpls();
  int count = attrs.length;
  int[] columns = new int[count];
  Object[] values = new Object[count];

  // Pairs this end's attributes with the other end's by position. Example: fkAttrs [DeptId] and
  // attrs [Id] on a new department with Id 20 set DeptId to 20, converted to DeptId's Java type; a
  // null newValue sets every foreign key to null.
  for (int i = 0; i < count; i++) {
    columns[i] = fkAttrs[i].getIndex();
    values[i] = newValue != null ? fkAttrs[i].convertToJava(((EntityImpl)newValue).getAttribute(attrs[i].getIndex())) : null;
  }
  EntityImpl eRow = (EntityImpl)instance;
  // All key attributes are set in one call rather than one at a time.
  eRow.setAttributeValues(columns, values, checkReadOnly);
  boolean accessorRetained = eRow.getEntityCache().isAssociationAccessorRetained();
  // When the cache retains accessors, the new target entity is stored so later reads can return it
  // without a query.
  if (accessorRetained) eRow.setAssociatedEntity(getIndex(), (EntityImpl)newValue);
}

void setAssociationVOName(String voName) {
  mAssociationVOName = voName;
}

protected ViewObjectImpl createViewLinkAccessorVO(ApplicationModuleImpl am, String voName, ViewDefImpl vDef, ViewLinkDefImpl vlDef) {
  // Always throws; the message names the replacement method on ViewObjectImpl.
  throw new JboException("This method is no longer supported, use ViewObjectImpl.createViewLinkAccessorVO instead");
}

protected ViewRowSetImpl createViewLinkAccessorRS(ViewObjectImpl vo, Row masterRow, Object[] values) {
  throw new JboException("This method is no longer supported, use ViewObjectImpl.createViewLinkAccessorRS instead");
}

protected ViewObjectImpl createAssociationAccessorVO(ApplicationModuleImpl am, String voName, EntityAssociation eoAssoc) {
  // Always throws; the message names the replacement method on EntityImpl.
  throw new JboException("This method is no longer supported, use EntityImpl.createAssociationAccessorVO instead");
}

protected EntityRowSetImpl createAssociationAccessorRS(ViewObjectImpl vo, Row masterRow, Object[] values) {
  throw new JboException("This method is no longer supported, use EntityImpl.createAssociationAccessorRS instead");
}

protected String getAssociationVOName(ViewDefImpl viewDef) {
  return getAssociationVOName(viewDef, null);
}

/**
 * Builds the accessor view object name from the row definition name, the short attribute name, the
 * view link or association name, and the view definition name. Example: definition Emp, attribute
 * pkg.Dept, association EmpDeptFk, no view definition gives Emp_Dept_EmpDeptFk. A view definition
 * DeptVO with no view link gives Emp_Dept_EmpDeptFk_DeptVO.
 */
protected String getAssociationVOName(ViewDefImpl viewDef, ViewLinkDefImpl vlDef) {
  resolveEntityAssociation();
  // An explicitly set name takes precedence
  if (mAssociationVOName != null)
    return  mAssociationVOName;

  if (((viewDef == null) && (mEOAssocVOName == null)) || (viewDef != null)) { // Only the entity association name is cached;
                                                          // view link names are built each time.
    StringBuffer qryName = new StringBuffer(100);

    if (getDef() != null) {
      qryName.append(getDef().getName()).append('_');
    }



    qryName.append(getName().substring(getName().lastIndexOf('.') + 1));
    // In 9.0.3-compatible mode, the view link name is left out and the association name is used
    // instead.
    if (vlDef != null && !MetaObjectManager.getSingleton().is903Compatible()) {
      qryName.append('_').append(vlDef.getName());
    }
    else if (mAssociation != null) {
      qryName.append('_').append(mAssociation.getName());
    }

    if (viewDef != null) { // Indicates viewlink
      qryName.append('_').append(viewDef.getName());
    }

    if (viewDef != null)
      return  qryName.toString();
    else
      mEOAssocVOName = qryName.toString();
  }

  return (viewDef == null) ? mEOAssocVOName : "";
}

public Association getAssociation() {
  resolveEntityAssociation();
  return mAssociation;
}

public AssociationEnd getAssociationEnd() {
  resolveEntityAssociation();
  // The end lookups resolve the association first, so callers may use them before setAssociation
  // is called, provided a name was given.
  return mAssociation != null ? mAssociation.findEndByName(mEndName) : null;
}

public AssociationEnd getOtherAssociationEnd() {
  resolveEntityAssociation();
  return mAssociation != null ? mAssociation.findEndByName(mOtherEndName) : null;
}
protected Object[] getParamValues(Row row, Object[] userValues) {
  return getParamValues(null, 0, row, userValues);
}

/**
 * Collects bind values for the association query. When the other end is effective dated, its
 * effective date value comes first, followed by one value per attribute of this end. Example: two
 * attributes holding 10 and null, with binding style 2, give two name/value pairs whose second
 * value is a NullValue.
 */
Object[] getParamValues(RowDef rowDef, int bindingStyle, Row row, Object[] userValues) {
  ArrayList values = new ArrayList();

  AttributeDefImpl[] attrs = getAttributeDefImpls();

  AssociationEnd otherEnd = getOtherAssociationEnd();
  if (otherEnd != null && otherEnd.isEffectiveDated()) {
    Object effectiveDateBindValue = getEffectiveDateBindParam(row, otherEnd, bindingStyle, userValues);
    if (effectiveDateBindValue != null) values.add(effectiveDateBindValue);
  }
  
  for (int i = 0; i < attrs.length; i++) {
    AttributeDefImpl attr = attrs[i];
    Object value = row.getAttribute(attr.getIndex());
    // A null becomes a typed NullValue so the bind still carries the SQL type.
    if (value == null)  value = new NullValue(attr.getSQLType());
    if (bindingStyle == 2) {
      value = new Object [] {rowDef.appendBindingNameForAttr(null, attr).toString(), value};
    }
    values.add(value);
  }
  return values.toArray();
}
 
  ///
 //
// Container accessor behavior
//
Object getContainer(EntityImpl instance) {
  if (!hasContainer()) return null;
  AssociationEnd assocEnd = getOtherAssociationEnd();
  if ((assocEnd != null) && assocEnd.isPrimaryKeys()) {
    EntityDefImpl eDef = (EntityDefImpl)getEntityAssociation().findEndOwnerByName(mOtherEndName);

    AttributeDefImpl[] attrs = getOtherAttributeDefImpls();

    AttributeDefImpl[] fAttrs = getAttributeDefImpls();
    
    Object[] keyValues = new Object[fAttrs.length];
    int count = attrs.length;
    // Computed once and cached. An empty array means the primary key order matches the other end's
    // attributes, so indexes can be used directly.
    if (mPKOrderArray == null) {
      // check if we have same order PK\Attrs, in that case we will avoid the mPKOrderArray and 
      // loop through all attributes.
      AttributeDefImpl[] pkAttrs = eDef.getPrimaryKeys();
      int[] pkOrder = new int[count];
      boolean orderMisMatch = false;    
      for(int i=0; i < count; i++) { 
        // Example: primary keys [B, A] against attrs [A, B] give pkOrder [1, 0]. Key slot 0 is
        // then read from fAttrs[1] and converted with attrs[1].
        if (pkAttrs[i] != attrs[i]) { // not in order 
          orderMisMatch = true;
          // find matching order
          for (int j = 0; j < count; j++) {
            if (pkAttrs[i] == attrs[j]) {
              pkOrder[i] = j;
              break;
            }
          }
        }
        else {
          pkOrder[i] = i;
        }
      }
      mPKOrderArray = orderMisMatch ? pkOrder : new int[0];
    }
    
    Object val;
    if (mPKOrderArray.length  == 0) {
      for (int i = 0; i < count; i++) {
        val = instance.getAttribute(fAttrs[i].mIndex);
        keyValues[i] = (val == null ? new NullValue(attrs[i].mType) : attrs[i].convertToJava(val));
      }
    }
    else {
      for (int i = 0; i < count; i++) {
        int matchingIndex = mPKOrderArray[i];
        val = instance.getAttribute(fAttrs[matchingIndex].mIndex);
        keyValues[i] = (val == null ? new NullValue(attrs[matchingIndex].mType) : attrs[matchingIndex].convertToJava(val));
      }
    }
    // The key is built in primary key order, which is the order findByPKExtended expects.
    return eDef.findByPKExtended(instance.getDBTransactionImpl(), new Key(keyValues), true);
  }
  return get(instance);
}

public boolean hasContainer() {
  EntityAssociation eoAssoc = getEntityAssociation();
  return eoAssoc != null ? eoAssoc.hasContainer(mEndName) : false;
}
public AttributeDefImpl[] getAttributeDefImpls() {
  resolveEntityAssociation();
  return mAssociation != null ? mAssociation.getAttributeDefImplsByEndName(mEndName) : null;
}

public AttributeDefImpl[] getOtherAttributeDefImpls() {
  resolveEntityAssociation();
  return mAssociation != null ? mAssociation.getAttributeDefImplsByEndName(mOtherEndName) : null;
}
/**
 * Uses the view link's other-end attributes when a view link is given; otherwise uses the other
 * association end's attributes. The second path needs a resolved association.
 */
AttributeDefImpl[] getOtherAttributeDefImpls(ViewLinkDefImpl vlDef, boolean isReversed) {
  if (vlDef != null) {
    return vlDef.getOtherAttributeDefImpls(isReversed);
  }
  else {
    return getOtherAssociationEnd().getAttributeDefImpls();
  }
}
 
  ///
 //
// XML I/O
//
static AttributeDefImpl loadFromXML(DefElement xmlElement, RowDef parent, int index) {
  AssociationDefImpl ad = new AssociationDefImpl();
  ad.initFromXML(xmlElement, parent, index);
  return ad;
}

protected void initFromXML(DefElement xmlElement, RowDef parent, int index) {
  String sName = xmlElement.readString("Name");
  String sAssociationName = xmlElement.readString("Association");
  String sOtherEndName = xmlElement.readString("AssociationOtherEnd");
  String sType = xmlElement.readString("Type");
  byte updateable = convertUpdateableStringToFlag(xmlElement.readString("IsUpdateable"));
  String clsName = null;

  Class javaType = null;
  clsName = JboNameUtil.getLastPartOfName(sType);
  // A RowIterator type is forced read-only, whatever IsUpdateable says.
  if (sType.equals("oracle.jbo.RowIterator")) {
    javaType = RowIterator.class;
    updateable = 0;  // attribute never updatable
  }
  else {
    // An unqualified type is qualified with the parent row class's package. Example: row class
    // model.EmpImpl and type DeptImpl give model.DeptImpl.
    if (clsName.length() == sType.length()) {     // not full name of class so search in package of RowDef of
                                                  // the Attribute that refer to the class
      String pkgName = JboNameUtil.getContainerPartOfName(parent.getRowClass().getName());
      StringBuffer s = new StringBuffer(pkgName);
      s.append(".").append(clsName);
      sType = s.toString();
    }
  }

  if (javaType == null) {
    javaType =  JBOClass.findCustomClass(sType, null);
  }

  initAccessorDef(sName, parent, sAssociationName, sOtherEndName, javaType, index, updateable);
}

// Accessor attribute backed by a view link, which is looked up by name on first access.
static class EntityViewLinkDefImpl extends  AssociationDefImpl {
/**
 * Resolved lazily on the first get from mVOName, which holds the view link name passed as
 * assocName.
 */
ViewLinkDefImpl mViewLinkDef;
private void initFields() {
  mVOName = null;
}
String mVOName;
EntityViewLinkDefImpl(String name, RowDef def, String assocName, String assocOtherEndName, Class javaType, int index) {
  // No association name reaches the superclass, so this accessor resolves only through its view
  // link.
  super(name, def, null, assocOtherEndName, javaType, index, (byte)0);
  initFields();
  mVOName = assocName;
}

/**
 * Maps the view link's view attributes back to their underlying attribute definitions, choosing
 * the side according to the reverse flag.
 */
public AttributeDefImpl[] getAttributeDefImpls() {    
  ViewAttributeDefImpl[] attrRefs = (ViewAttributeDefImpl[])
    (isReverseAccessor() ? mViewLinkDef.getOtherAttributeDefImpls() :
                           mViewLinkDef.getAttributeDefImpls());

  AttributeDefImpl[] attrs = new AttributeDefImpl[attrRefs.length];
  for (int i = 0; i < attrRefs.length; i++) {
    attrs[i] = attrRefs[i].getAttributeDefImpl();
  }
  return attrs;
}

Object get(Row instance) {
  return get(instance, null, null, null, null, null, isReverseAccessor(), (byte)-1);
}

Object get(Row row, ViewObjectImpl originVO, ViewDefImpl vDef, ViewLinkDefImpl vlDef,
           String assocQueryName, Object[] values, boolean isReversed, byte attrKind) {
  if (mViewLinkDef == null) {
    mViewLinkDef = ViewLinkDefImpl.findDefObject(mVOName);
    // When the destination end is the other end, this accessor navigates toward the source, so it
    // is marked reversed from now on.
    if (mViewLinkDef.getDestinationEnd().getName().equals(getOtherEndName())) {
      setReverseAccessor(true);
      isReversed = true;
    }
  }
  
  if (vDef == null) {
    // Without a given view definition, the far side's view definition is used: the source owner
    // when reversed, the destination owner otherwise.
    vDef = (ViewDefImpl)(isReversed ? mViewLinkDef.getSourceOwner() : mViewLinkDef.getDestinationOwner());
  }

  return super.get(row, originVO, vDef, mViewLinkDef, assocQueryName, values, isReversed, attrKind);

}
}

static AttributeDefImpl loadViewLinkFromXML(DefElement xmlElement, RowDef parentDef, int index) {
  String name = xmlElement.readString("Name");
  Class javaType;
  try {
    // A type that cannot be found falls back to Row, which makes the accessor a single-row
    // accessor.
    javaType = JBOClass.findDataClass(xmlElement.readString("Type"));
  }
  catch(DataCreationException ex) {
    javaType = Row.class;
  }
  AttributeDefImpl attr = new EntityViewLinkDefImpl(
    name,
    parentDef,
    xmlElement.readString("ViewLink"),
    xmlElement.readString("ViewLinkOtherEnd"),
    javaType, index);
  return attr;
}
public String getDefXMLElementTag() {
  return "AccessorAttribute";
}

public void writeContents(DefWriter jos) {
  // Before resolution the stored name is written; after resolution, the name comes from the
  // association end's parent.
  String assocName = mTempAssocClassName;
  if (assocName == null) {
    assocName = getAssociationEnd().getParent().getFullName();
  }
  jos.writeString("Association", assocName);
  jos.writeString("AssociationEnd", getName());
  jos.writeString("Type", getJavaType().getName());
  byte updateable = getUpdateableFlag();
  // Flag 2 is not written, so reading the file back leaves that attribute's flag at the value
  // convertUpdateableStringToFlag gives for a missing entry.
  if (updateable != 2)
    jos.writeString("IsUpdateable", convertUpdateableFlagToString(updateable));
}

 
 
  ///
 //
// Private API
//
// Resolve an association, if the class name is available, but the association is unknown.
// Avoids having to make association references be fully resolved.
protected void resolveEntityAssociation() {
  // Runs at most once, because the temporary name is cleared after the lookup. The end names are
  // filled in only if no end name was set before.
  if (mTempAssocClassName != null && mAssociation == null) {
    mAssociation = EntityAssociation.findEntityAssociation(mTempAssocClassName);
    mTempAssocClassName = null;
    EntityAssociation assoc = (EntityAssociation)mAssociation; 
    if (mEndName == null) {
      // End names are assigned by comparing the association's source name with the stored
      // other-end name.
      if (assoc.getSourceName().equals(mOtherEndName)) {
        setEndName(assoc.getSourceName());
        setOtherEndName(assoc.getDestinationName());
      }
      else {
        setEndName( assoc.getDestinationName());
        setOtherEndName(assoc.getSourceName());
      }
    }
  }
}

/**
 * A view link decides for itself; otherwise the other association end decides.
 */
public boolean isPartitionUsingWhereClause(ViewLinkDefImpl vlDef, boolean isReversed) {
  if (vlDef != null) {
    return vlDef.isPartitionUsingWhereClause(isReversed);
  }
  else {
    return getOtherAssociationEnd().isPartitionUsingWhereClause();
  }
}

public String getAssociationClause(ViewLinkDefImpl vlDef, boolean isReversed) {
  return getAssociationClause(vlDef, isReversed, 0);
}

String getAssociationClause(ViewLinkDefImpl vlDef, boolean isReversed, int noUserParams) {
  StmtWithBindVars boundStmt;
  if (vlDef != null) {
    boundStmt = vlDef.getAssociationClause(null, noUserParams, isReversed);
  }
  else {
    boundStmt = getOtherAssociationEnd().getAssociationWhere(null, getAssociationEnd(), noUserParams);
  }
  // Only the SQL text is returned; the bind variables built with it are dropped.
  return boundStmt.mStmt;
}

String getEndName() {
  return mEndName;
}

void setEndName(String endName) {
  mEndName = endName;
}

String getOtherEndName() {
  return mOtherEndName;
}

void setOtherEndName(String endName) {
  mOtherEndName = endName;
}

/**
 * Copies dynamic attributes (kind 4) missing from the accessor view object. The source is the
 * origin view object for a self-association, and otherwise the view link's destination.
 */
private void addDynamicAttributes(ViewObjectImpl originVO, ViewLinkDefImpl vlDef, ViewObjectImpl assocVO) {
  EntityAssociation eoAssoc = getEntityAssociation();
  ViewObjectImpl destVO = null;
  //only copy dynamic attributes from the destination VO
  if (eoAssoc != null && eoAssoc.isSelfAssociation()) {
    destVO = originVO;
  }
  else {
    ViewLinkImpl viewLink = originVO.findViewLink(vlDef);
    if (viewLink != null)  destVO = (ViewObjectImpl)viewLink.getDestination();
  }
  if (destVO != null && destVO.getDynamicAttributeCount() > 0) {
    ViewAttributeDefImpl[] attrs = destVO.getViewAttributeDefImpls();
    for (int i = 0; i < attrs.length; i++) {
      if (attrs[i].getAttributeKind() == 4 && 
          assocVO.lookupAttributeDef(attrs[i].getName()) ==  null) {
        assocVO.addDynamicAttribute(attrs[i].getName());
      }
    }
  }
}

/**
 * Returns true if any attribute of this end is null in the row; an empty attribute list returns
 * false.
 */
boolean isAssocAttrNull(Row row) {
  AttributeDefImpl[] attrs = getAttributeDefImpls();
  for (int i = 0; i < attrs.length; i++) {
    if (row.getAttribute(attrs[i].getIndex()) == null) return true;
  }
  return false;
}
  /**
   * Resolves the effective date in this order: the first user value, then the row's own effective
   * date attribute, then the root application module's SysEffectiveDate property, then the current
   * time converted to the attribute's type. If none of these is found, it falls back to a typed
   * NullValue. Returns null when the row is null or the other end is not owned by an entity
   * definition.
   */
  private Object getEffectiveDateBindParam(Row row, AssociationEnd otherEnd, 
                                           int bindingStyle, Object [] userValues) {
    RowDef otherEndOwner = (RowDef) otherEnd.getOwner();
    Object effectiveDate = null;
    Object effectiveDateBindValue = null;
    if (row != null && otherEndOwner instanceof EntityDefImpl){
      EntityDefImpl otherEndEODef = (EntityDefImpl) otherEndOwner;
      AttributeDefImpl effectiveDateAttr = 
        otherEndEODef.getAttributeDefImpl(otherEndEODef.getEffectiveDateTransientAttrName());
      
      if (userValues !=null && userValues.length > 0){   
        // if the app caller has provide the eff date, use
        effectiveDate = userValues[0];
      }
      else if (row instanceof EntityImpl){
        // If the EO owner of the assoc attr is eff dated, ask EO for its eff date
        EntityDefImpl eoDef = ((EntityImpl)row).getEntityDef();
        if (eoDef.isEffectiveDated()){
          effectiveDate = ((EntityImpl) row).getAttributeInternal(
            eoDef.getAttributeDefImpl(eoDef.getEffectiveDateTransientAttrName()).getIndex());
        }
        // If effective date is null in the EO, or if the EO owner is not eff dated,
        // get it from the app. Its value may have been set when the row instance was 
        // being created
        if (effectiveDate == null){
          effectiveDate = ((EntityImpl)row).getDBTransaction().getRootApplicationModule().
                            getProperty("SysEffectiveDate"); 
          if (effectiveDate == null){
             // otherwise will will attempt to convert the current timestamp to eff date type
             Calendar cal = 
               Calendar.getInstance(((EntityImpl)row).getDBTransaction().getRootApplicationModule().getSession().getLocale());

             if (effectiveDateAttr != null)
               effectiveDate = effectiveDateAttr.convertToJava(new Date(cal.getTimeInMillis()));              
          }
        }
      }
      if (effectiveDate == null)
        effectiveDate = new NullValue(effectiveDateAttr.getSQLType());
  
      // Binding style 2 yields a pair of bind name and value, matching the per-attribute pairs in
      // getParamValues.
      if (bindingStyle == 2) {
        effectiveDateBindValue = new Object [] {
         otherEndEODef.appendBindingNameForAttr(null, effectiveDateAttr).toString(),
         effectiveDateAttr.convertToJava(effectiveDate)
        };            
      }
      else {
        effectiveDateBindValue = effectiveDateAttr.convertToJava(effectiveDate);
      }
    }     
  
    return effectiveDateBindValue;
  }
}
