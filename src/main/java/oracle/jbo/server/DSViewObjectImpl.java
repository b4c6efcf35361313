/*
 * Lets a view object whose definition names a data source read its rows through a ViewDataSource
 * instead of running SQL itself. executeQueryForCollection builds a FindCriteriaImpl from the
 * query text, bind values, the filter made from view link and applied view criteria, and the
 * attribute names. It stores the returned AttributeList rows in mData and then runs the superclass
 * execution. The framework's fetch loop then calls hasNextForCollection and
 * createRowFromResultSet, which walk mData with the mCurrentRowIndex cursor. When no data source
 * class is configured, a composite path runs instead: a helper view object per regular entity runs
 * the query, foreign keys to data-source entities are collected and fetched in bulk, and rows are
 * built from the helper's rows. mEntityReferenceDataSource is null in the plain mode and filled in
 * the composite mode, and every fetch method branches on it.
 */
package oracle.jbo.server;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import oracle.jbo.AttributeDef;
import oracle.jbo.AttributeList;
import oracle.jbo.Key;
import oracle.jbo.Row;
import oracle.jbo.ViewObject;
import oracle.jbo.common.JBOClass;
import oracle.jbo.common.types.ViewCriteria;
import oracle.jbo.datasource.EntityDataSource;
import oracle.jbo.datasource.FindCriteriaImpl;
import oracle.jbo.datasource.ViewCriteriaImpl;
import oracle.jbo.datasource.ViewCriteriaItemImpl;
import oracle.jbo.datasource.ViewCriteriaRowImpl;
import oracle.jbo.datasource.ViewDataSource;

/**
 * Each overridden framework method first checks getDataSourceDef and hands the call to the
 * superclass when the view definition has none, so ordinary SQL views behave as usual.
 */
public class DSViewObjectImpl extends ViewObjectImpl {
    
    ViewDataSource mDataSource = null;
    /**
     * Rows from the last retrieveData call, each read as an AttributeList; hasNextForCollection
     * sets it back to null once the cursor passes the end.
     */
    List mData = null;
    /**
     * Index in mData of the next row createRowFromResultSet will build; reset to 0 after each
     * retrieve.
     */
    int mCurrentRowIndex = 0;
    /**
     * Rebuilt from scratch on each call to the no-argument-style getViewCriteriaFromAssociation,
     * so criteria from a previous master row do not carry over.
     */
    ViewCriteriaImpl mAssocViewCriteria = null;
    ViewCriteriaImpl mViewCriteria = null;
    /**
     * Bind values of the current execution; the association criteria builder reads its values from
     * here by position, so it must be set before any filter is built.
     */
    Object[] mParameters = null;
    /**
     * Maps a view attribute's query column name to its attribute name, and the next field maps the
     * other way; both are filled only by prepareForCompositeView, and a repeated column name keeps
     * the last attribute.
     */
    HashMap mColToAttrNameMap = null;
    HashMap mAttrToColNameMap = null;
    /**
     * One entry per entity usage, in entity index order: a helper view object for a regular entity
     * or an EntityDataSource for a data-source entity; null until a composite execution prepares
     * it.
     */
    ArrayList mEntityReferenceDataSource = null; 

    /**
     * Runs the data source find and primes the superclass fetch loop; the rows themselves are
     * built later, one per createRowFromResultSet call.
     */
    protected void executeQueryForCollection(Object qcObj, Object[] params, int noUserParams) {
        if (getViewDef().getDataSourceDef() == null) { // not a datasource
            super.executeQueryForCollection(qcObj, params, noUserParams);
            return;
        }
        QueryCollection qc = (QueryCollection) qcObj;
        // A collection already executed keeps its rows; fetching again would reset mData and the
        // cursor under rows already built.
        if (qc.isExecuted()) {
            return;
        }
        
        ViewDataSource ds = getDataSourceInstance();
        // getDataSourceInstance yields null when the data source definition has no class name,
        // which is taken as the composite case.
        if (ds == null) { // may be a composite view?
            executeQueryForCollectionOnCompositeView(qcObj, params, noUserParams);
            return;
        }
        // Must come before buildFilter, because the association criteria take their bind values
        // from mParameters.
        mParameters = params;
        
        FindCriteriaImpl criteria = new FindCriteriaImpl();
        criteria.setSQL(getQuery());
        criteria.setParameters(buildParameters(qcObj, params, noUserParams));
        criteria.setFilter(buildFilter(qcObj, params, noUserParams));
        criteria.setFindAttribute(buildFindAttributeList());
        criteria.setFetchSize(getFetchSize());
        criteria.setFetchStart(getRangeStart());
        
        // The returned list is read as AttributeList rows by createRowFromResultSet and counted by
        // hasNextForCollection.
        mData = ds.retrieveData(criteria);
        mCurrentRowIndex = 0;
        
        // The max fetch size is set to 0 only around the superclass execution and then restored,
        // so the caller's setting survives the call.
        int maxFetchSize = getMaxFetchSize();
        setMaxFetchSize(0);
        super.executeQueryForCollection(qcObj, params, noUserParams);
        setMaxFetchSize(maxFetchSize);
                
        // Marks the collection as not yet complete so the framework keeps asking
        // hasNextForCollection for rows; that method sets it to complete once mData runs out.
        setFetchCompleteForCollection(qcObj, false);
    }
    
    /**
     * Requires a view with more than one entity mixing regular and data-source entities, otherwise
     * ensureCompositeView throws. The first regular entity is queried through its helper view
     * object, the keys of referenced data-source entities not yet in the transaction cache are
     * collected and fetched in one call per entity, and the rows are later built from the helper's
     * rows.
     */
    private void executeQueryForCollectionOnCompositeView(Object qcObj, Object[] params, int noUserParams) {
        ensureCompositeView();
        
        // take first vo
        // execute with criteria built from view criteria, master view param, etc
        // collect the FKs that need to be resolved
        // mEntityReferenceDataSource object cache will be initialized here
        prepareForCompositeView();
        mParameters = params;
        
        // Built for the find criteria, which the composite path fills but never sends to a data
        // source; the helper is filtered by the where clause built below instead.
        ViewCriteria vc = buildFilter(qcObj, params, noUserParams);
        
        FindCriteriaImpl criteria = new FindCriteriaImpl();
        criteria.setFetchSize(getFetchSize());
        criteria.setFetchStart(getRangeStart());
        criteria.setSQL(getQuery());
        criteria.setParameters(buildParameters(qcObj, params, noUserParams));
        criteria.setFilter(vc);
        criteria.setFindAttribute(buildFindAttributeList());
        
        // Null if no regular entity exists, but ensureCompositeView has already ruled that out.
        ViewObjectImpl tmpVO = getFirstViewObject();
        
        // The buffer starts with the applied view criteria clause, if any, after " WHERE ", which
        // the block below cuts off before stripping the entity reference prefixes.
        StringBuffer where = new StringBuffer();
        String vcClause = getViewCriteriaClause(true);
        if (vcClause != null) where.append(" WHERE ").append(vcClause);
        // substring(7) removes the leading " WHERE ", then the first helper's entity reference
        // prefix is removed. Example: " WHERE Emp.SAL > :1" becomes "SAL > :1" and then "(SAL >
        // :1)", since the helper queries its entity alone.
        if (where.length() > 0) {
            where = new StringBuffer(where.substring(7));
            where = new StringBuffer("(" + (String) stripEntitRefName(where.toString()) + ")");
        }
         
        // The view link clause needs the master's bind values, so it is added only when params are
        // given.
        if (params != null) {
            String assocClause = (String) stripEntitRefName((String) getAssociationClause(noUserParams));
            if (assocClause != null && assocClause.length() > 0) {
                if (where.length() > 0) {
                    where.append(" AND ");
                    where.append(assocClause);
                } else {
                    where.append(assocClause);
                }
            }
        }
        // The clause and its binds are set only when there is a clause. With no clause, the helper's
        // where clause from an earlier execution, such as criteria since removed, is cleared.
        if (where.length() > 0) {
            tmpVO.setWhereClause(where.toString());
            // The helper binds the values of this execution when there are any, or else this
            // view's own where clause parameters.
            if (params != null) {
                tmpVO.setWhereClauseParams(params);
            } else {
                tmpVO.setWhereClauseParams(getWhereClauseParams());
            }
        } else {
            tmpVO.setWhereClause(null);
        }
        // The helper's rows are scanned here for foreign keys and then reset, so the same rows are
        // walked again later by createRowFromResultSet.
        tmpVO.executeQuery();

        // Helpers were added in entity order, so the helper's position in
        // mEntityReferenceDataSource is also its entity reference index.
        int refIndex = getEntityReferenceIndex(tmpVO);
        EntityReference theERef = getViewDef().getEntityReference(refIndex);
        ViewAttributeDefImpl[] vAttrDefs = theERef.getViewAttributeDefImpls();
        // Maps an entity reference name to the distinct keys still to fetch for it.
        HashMap keyStore = new HashMap();
        while (tmpVO.hasNext()) {
            ViewRowImpl theVRow = (ViewRowImpl) tmpVO.next();
            // The helper is built on one entity, so each helper row holds that entity at index 0.
            EntityImpl srcEntity = theVRow.getEntity(0);
            for (int i = 0; vAttrDefs != null && i < vAttrDefs.length; i++) {
                    ViewAttributeDefImpl vAttrDef = vAttrDefs[i];
                    if (vAttrDef.isJoinFK()) {
                        ArrayList refs = vAttrDef.getEntityAssociationReferences();
                        for (int eAssocIndx = 0; refs != null && eAssocIndx < refs.size(); eAssocIndx++) {
                            EntityAssociationReference aRef = (EntityAssociationReference) refs.get(eAssocIndx);
                            // Only association ends that point to a reference usage carry keys to
                            // prefetch.
                            if (aRef.getOtherEntityReference().isReference() ) {
                                Key key = getForeignKeys(srcEntity, aRef);
                                if (key != null) {
                                    EntityReference eRef = aRef.getOtherEntityReference(); 
                                    int eRefIndx = mViewDef.getEntityIndex(eRef);
                                    AssociationEnd assocEnd = ((aRef.getEntityAssociation()).findEndByName((aRef.getOtherEndName())));
                                    // Keys are collected only for an end made of primary key
                                    // attributes and only when the key has a value.
                                    if (assocEnd.isPrimaryKeys() && !key.isNull()) {
                                        // Entities already in the transaction cache are skipped;
                                        // only missing ones of a data-source entity are gathered.
                                        EntityImpl refEO = eRef.getEntityDef().findInCacheByPKExtended(getDBTransaction(),key,true);
                                        if (refEO == null && eRef.getEntityDef().getDataSourceDef() != null) {
                                            ArrayList keys = (ArrayList) keyStore.get(eRef.getName());
                                            if (keys == null) {
                                                keys = new ArrayList();
                                                keyStore.put(eRef.getName(), keys);
                                            }
                                            // check if key was already in
                                            boolean keyCached = false;
                                            // Linear duplicate check with Key.equals; for example,
                                            // ten helper rows pointing to the same department add
                                            // one key, not ten.
                                            for (int keyIndex = 0; keyIndex < keys.size(); keyIndex++) {
                                                if (key.equals(keys.get(keyIndex))) {
                                                    keyCached = true;
                                                    break;
                                                }
                                            }
                                            if (!keyCached) keys.add(key);
                                        }
                                    }
                                }
                            }
                        }
                    }
            }
        }
        // Puts the helper back before its first row so createRowFromResultSet can walk the same
        // rows from the start.
        tmpVO.reset();
        
        // For each data-source entity usage, all gathered keys go to one findByPrimaryKeys call;
        // index i matches the entity reference index because the list is in entity order.
        for (int i = 0; mEntityReferenceDataSource != null && i < mEntityReferenceDataSource.size(); i++) {
            if (mEntityReferenceDataSource.get(i) instanceof EntityDataSource) {
                EntityDataSource eDS = (EntityDataSource) mEntityReferenceDataSource.get(i);
                ArrayList keys = (ArrayList) keyStore.get(getViewDef().getEntityReference(i).getName());
                if (keys != null && keys.size() > 0) {
                     AttributeList[] als = eDS.findByPrimaryKeys((Key[]) keys.toArray(new Key[keys.size()]));
                    for (int j = 0; als != null && j < als.length; j++) {
                        EntityImpl entity = getEntityDef(i).createInstance(getDBTransaction(),als[j]);
                        // Only attributes the entity definition knows are copied, each converted
                        // to its Java type by the entity's attribute definition first.
                        for (int k = 0; k < als[j].getAttributeCount(); k++) {
                            if (entity.getEntityDef().getAttributeIndexOf(als[j].getAttributeNames()[k]) >= 0) {
                                Object val = entity.getAttributeDefImpl(als[j].getAttributeNames()[k]).convertToJava(als[j].getAttribute(k));
                                entity.populateAttribute(entity.getEntityDef().getAttributeIndexOf(als[j].getAttributeNames()[k]), val);
                            }
                        }
                        // The new entity is activated and flagged as validated, so no validation
                        // runs for data that was only read.
                        entity.activateMissingEntity(null);
                        entity.setValidated(true);
                    }
                }
            }
        }
            
        // Same max fetch size handling and incomplete flag as the plain path, so rows are built
        // one at a time from the helper.
        int maxFetchSize = getMaxFetchSize();
        setMaxFetchSize(0);
        super.executeQueryForCollection(qcObj, params, noUserParams);
        setMaxFetchSize(maxFetchSize);
                
        setFetchCompleteForCollection(qcObj, false);

    }

    /**
     * Removes every "Ref." prefix, where Ref is the name of the first helper's entity reference,
     * or of entity 0 when no helper exists. Needs mEntityReferenceDataSource filled; a null clause
     * passes through as null.
     */
    private String stripEntitRefName(String whereClause) {
        if (whereClause == null) return null;
        int index = 0;
        for (int i = 0; i < mEntityReferenceDataSource.size(); i++) {
            if (mEntityReferenceDataSource.get(i) instanceof ViewObjectImpl) {
                index = i;
                break;
            }
        }
        String refName = getViewDef().getEntityReference(index).getName();
        return whereClause.replaceAll(refName + ".","");
    }

    /**
     * Runs only once per view object; later executions reuse the helpers, data source instances
     * and column maps built here.
     */
    private void prepareForCompositeView() {
        // check for null
        if (mEntityReferenceDataSource != null) return;
        mEntityReferenceDataSource = new ArrayList();
        
        // now create and add data source objects
        for (int i = 0; i < getEntityDefCount(); i++) {
            // A regular entity gets a helper view object named after this view and the entity
            // reference, joined by "_"; getAttributeName relies on that prefix length.
            if (getEntityDef(i).getDataSourceDef() == null) {
                EntityQuery eQuery = getEntityDef(i).getQuery(); // called for its side effect
                ViewObject tmpVO = getRootApplicationModule().createViewObjectOnEntity(getName()+"_"+getViewDef().getEntityReference(i).getName(), getEntityDef(i).getFullName());
                // The helper starts with this view's range size and max fetch size; later changes
                // reach it through the setFetchSize, setRangeSize and setRangeStart overrides.
                tmpVO.setRangeSize(getRangeSize());
                tmpVO.setMaxFetchSize(getMaxFetchSize());
                mEntityReferenceDataSource.add(tmpVO);
            } else {
                EntityDataSource eds = DSEntityImpl.getDataSourceInstance(getEntityDef(i).getDataSourceDef());
                mEntityReferenceDataSource.add(eds);
            }
        }    

        // now populate the column name collections
        mAttrToColNameMap = new HashMap();
        mColToAttrNameMap = new HashMap();
        ViewAttributeDefImpl[] vas = getViewAttributeDefImpls();
        for (int i = 0; vas != null && i < vas.length; i++) {
            // Keys here are the column names used in the query, in the form the where clause and
            // foreign key lookups use.
            mAttrToColNameMap.put(vas[i].getName(), vas[i].getColumnNameForQuery());
            mColToAttrNameMap.put(vas[i].getColumnNameForQuery(), vas[i].getName());
        }
    }
    
    /**
     * Builds keys for the entity usage er from the fetched rows. For each association reference,
     * the ends are chosen by whether er is its own entity reference, and the other end's columns
     * are named with the other reference's prefix. Each row of mData then has those columns mapped
     * to attribute names through mColToAttrNameMap, and the non-null values are appended to values
     * before a Key is made from it. Returns null when no key could be made, including when mData
     * is null or empty.
     */
    private Key[] buildKeys(EntityReference er) {
        EntityAssociationReference ear[] = er.getAssociationReferences();
        ArrayList keys = null;
        ArrayList srcAttrs = new ArrayList();
        ArrayList dstAttrs = new ArrayList();
        String entityRefName = er.getName();
        for (int i = 0; ear != null && i < ear.length; i++) {
            EntityAssociation ea = ear[i].getEntityAssociation();
            boolean isSource = true;
            // When er is the reference's own side, the destination end is treated as the source
            // here and the source end as the destination, so the columns read from the rows are
            // always on the other side of er.
            if (ear[i].getEntityReference() == er) {
                isSource = true;
            } else {
                isSource = false;
            }
            String sourceName = ea.getSourceName();
            String desName = ea.getDestinationName();
            String theOtherEntityRefName = null;
            AssociationEnd sEnd = null,dEnd = null;
            if (isSource) {
                sEnd = ea.getDestinationEnd();
                dEnd = ea.getSourceEnd();
                theOtherEntityRefName = ear[i].getOtherEntityReference().getName();
            } else {
                 sEnd = ea.getSourceEnd();
                 dEnd = ea.getDestinationEnd();
                 theOtherEntityRefName = ear[i].getEntityReference().getName();
            }
            
            AttributeDefImpl[] sAttrs = (AttributeDefImpl[])sEnd.getAttributeDefImpls();
            AttributeDefImpl[] dAttrs = (AttributeDefImpl[])dEnd.getAttributeDefImpls();
            for (int j = 0; sAttrs != null && j < sAttrs.length; j++) {
                srcAttrs.add(entityRefName + "." +  sAttrs[j].getColumnName());
            }
            for (int j = 0; dAttrs != null && j < dAttrs.length; j++) {
                dstAttrs.add(theOtherEntityRefName + "." +  dAttrs[j].getColumnName());
            }
        }
        
        // now loop through the fetched data, find the keys
        ArrayList values = new ArrayList();
        for (int i = 0; mData != null && i < mData.size(); i++) {
            AttributeList al = (AttributeList) mData.get(i);
            for (int j = 0; j < dstAttrs.size(); j++) {
                String dAttrName = (String) dstAttrs.get(j);
                // get value
                Object val = null;
                val = al.getAttribute((String) mColToAttrNameMap.get(dAttrName));
                if (val != null) {
                   values.add(val);
                }
            }
                
            Key key= null;
            // A failing Key constructor is printed and that row adds no key.
            try {
                key = new Key((Object[]) values.toArray(new Object[values.size()]));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (key != null) {
                if (keys == null) {
                    keys = new ArrayList();
                }
                keys.add(key);
            }
        }
        return keys != null ? (Key[]) keys.toArray(new Key[keys.size()]) : null;
        
    }
    
    /**
     * The helper's name minus "ViewName_" is the entity reference name. Example: view "EmpView",
     * helper "EmpView_Dept" and column "DNAME" look up "Dept.DNAME". Returns null when the column
     * is not mapped.
     */
    private String getAttributeName(ViewObject tmpVO, String colName) {
        String queryColName = tmpVO.getName().substring(getName().length()+1) + "." + colName;
        return (String) mColToAttrNameMap.get(queryColName);
    }
    
    /**
     * True only for two or more entities with at least one data-source and one regular entity.
     * Example: one data-source entity and one regular gives true; one entity, or all of one kind,
     * gives false.
     */
    private boolean isCompositeView() {
        if (getEntityDefCount() <= 1) return false;
        int numDataSource = 0, numRegular = 0;
        for (int i = 0; i < getEntityDefCount(); i++) {
            if (getEntityDef(i).getDataSourceDef() != null) {
                numDataSource++;
            } else {
                numRegular++;
            }
        }
        if (numDataSource == 0 || numRegular == 0) return false;
        return true;
    }

    private void ensureCompositeView() {
        if (!isCompositeView()) {
            throw new IllegalStateException("Not a composite view");
        }
    }

    /**
     * Asks the data source for every view attribute, by name, in attribute index order.
     */
    private List buildFindAttributeList() {
        ArrayList list = new ArrayList();
        for (int i = 0; i < getAttributeCount(); i++) {
            list.add(getAttributeDef(i).getName());
        }
        return list;
    }

    /**
     * Copies the bind values into a list in order; returns null, not an empty list, when params is
     * null or empty.
     */
    private List buildParameters(Object qcObj, Object[] params, int noUserParams) {
        ArrayList list = null;
        if (params != null && params.length > 0) {
            list = new ArrayList(params.length);
            for (int i = 0; i < params.length; i++) {
                list.add(params[i]);
            }
            return list;
        } 

        return list;
    }

    /**
     * ANDs the association criteria and the applied view criteria, each nested under one
     * outer criteria. Returns null when neither exists, which leaves the find unfiltered.
     */
    private ViewCriteriaImpl buildFilter(Object qcObj, Object[] params, int noUserParams) {
        ViewCriteriaImpl vc = null;
        // Reads bind values from mParameters, so every caller sets mParameters before calling this
        // method.
        ViewCriteriaImpl assocVC = (ViewCriteriaImpl) getViewCriteriaFromAssociation(qcObj, params, noUserParams);
        if (assocVC != null) {
            if (vc == null) {
                vc = new ViewCriteriaImpl();
            }
            assocVC.setConjunction("And");
            vc.setConjunction("And");
            vc.addToNested(assocVC);
        }
        // now handle ViewCriteria selected
        ViewCriteriaImpl vcFromJboVC = (ViewCriteriaImpl) getViewCriteriaFromViewCriteriaInternal();
        if (vcFromJboVC != null) {
            if (vc == null) {
                vc = new ViewCriteriaImpl();
            }
            vcFromJboVC.setConjunction("And");
            vc.setConjunction("And");
            vc.addToNested(vcFromJboVC);
        }
        return vc;
    }
    
    /**
     * Collects one criteria group per view link in which this view is the destination, plus one
     * for a view link accessor. Finder views skip the view link part. Returns null when nothing
     * applies.
     */
    private ViewCriteriaImpl getViewCriteriaFromAssociation(Object qcObj, Object[] params, int noUserParams) {
        if (mAssocViewCriteria != null) { // reset the association criteria
            mAssocViewCriteria = null;
        }

        // first handle all associations
        if (mAssocRefs.size() > 0 && !getViewDef().isFinderView()) {
            StringBuffer clause = new StringBuffer();
            // loop through the assocs and build the criteria
            for (int i = 0; i < mAssocRefs.size(); i++) {
                ViewLinkImpl qAssocRef = (ViewLinkImpl) mAssocRefs.get(i);
                // this is a destination usage
                if (qAssocRef.getDestination() == this) {
                    ViewCriteria vc = getViewCriteriaFromAssociation(qAssocRef.getViewLinkDef(), this, noUserParams,
                                                                   qAssocRef.isReversedUsage());
                    if (vc != null) {
                        if (mAssocViewCriteria == null) {
                            mAssocViewCriteria = new ViewCriteriaImpl();
                        }
                        // could be a nested/complex view criteria here
                        mAssocViewCriteria.addToGroup(vc);
                    }                            
                }
            }
        }            

        // now handle view link accessor
        if (!AssociationDefImpl.isAssocWhereEarlySet() && getAssocAccessorDef() != null && !isForScan()) {
            // build the criteria for the accessor
            ViewCriteria vc = getViewCriteriaFromAssociation(getAssocAccessorDef(), getViewLinkAccessorInfo().mViewLinkDef,
                                                              getViewLinkAccessorInfo().mIsReverseAccessor, noUserParams);
            if (vc != null) {
                if (mAssocViewCriteria == null) {
                    mAssocViewCriteria = new ViewCriteriaImpl();
                }
                mAssocViewCriteria.addToGroup(vc);
            }
        }
        return mAssocViewCriteria;      
    }

    /**
     * Not reversed uses the destination end as the filtered end and the source end as the other
     * end; reversed swaps them.
     */
    private ViewCriteria getViewCriteriaFromAssociation(ViewLinkDefImpl vl, ViewObjectImpl vo, int noUserParams,
                                                        boolean isReversed) {
        AssociationEnd end;
        AssociationEnd theOtherEnd;
        if (!isReversed) {
            end =  vl.getDestinationEnd();
            theOtherEnd = vl.getSourceEnd();
        } else {
            end = vl.getSourceEnd();
            theOtherEnd = vl.getDestinationEnd();
        }
        ViewCriteria vc = getViewCriteriaFromAssociation(end, vo, theOtherEnd, noUserParams);        
        return vc;
    }    

    // delegates to the view link version, or to the association ends when there is no view link
    private ViewCriteria getViewCriteriaFromAssociation(AssociationDefImpl ac, ViewLinkDefImpl vlDef, boolean isReversed,
                                                       int noUserParams) {
        ViewCriteria vc = null;
        if (vlDef != null) {
            vc = getViewCriteriaFromAssociation(vlDef, null, noUserParams, isReversed);
        } else {
            // With no view link, the association's other end is the one whose attributes are
            // filtered.
            vc = getViewCriteriaFromAssociation(ac.getOtherAssociationEnd(), null, ac.getAssociationEnd(), noUserParams);
        }
        return vc;            
    }

    /**
     * Makes one AND criteria row with an "equals" item for each attribute of theEnd, valued from
     * the bind at mParameters[noUserParams + i]. For example, with noUserParams 2 and a
     * two-attribute end, the items use mParameters[2] and mParameters[3]. Returns null when no
     * attribute has a name, which drops the row.
     */
    private ViewCriteria getViewCriteriaFromAssociation(AssociationEnd theEnd, ViewObjectImpl vo, AssociationEnd theOtherEnd,
                                                        int noUserParams) {
        ViewCriteriaImpl vc = null;
            
        StringBuffer assocClause = new StringBuffer();
        RowDef rowDef = (RowDef) theEnd.getOwner();
        // Without a view object, the binding style comes from the row definition that owns the
        // end.
        int bindingStyle = vo != null ? vo.getBindingStyle() : rowDef.getBindingStyle();
        int bindVarNum = 1;
        AttributeDefImpl[] theOtherAttrs = theOtherEnd.getAttributeDefImpls();
        AttributeDefImpl[] attrs = theEnd.getAttributeDefImpls();
        if (theEnd.getDBObjectName() != null) { // intersect case?
            if (!theEnd.mIntersectInit) { // resolve the intersect columns once
                theEnd.resolveIntersectColumns();
            }
            ArrayList theOtherColumns = (ArrayList) theOtherEnd.getColumns();
            for (int i = 0; i < theOtherColumns.size(); i++) {
                if (assocClause.length() > 0) {
                    assocClause.append(" AND ");
                }
                String colName;
                if (theOtherAttrs[i].isObjectTableRef()) {
                    colName = "REF(" + theEnd.mAliasName + ")";
                } else {
                    colName = theEnd.mAliasName + "." + (String) theOtherColumns.get(i);
                }
                vc = null;
            }
        }

        ViewCriteriaRowImpl vr = new ViewCriteriaRowImpl();
        vr.setConjunction("And");
        ArrayList items = new ArrayList();       
                
        for (int i = 0; i < attrs.length; i++) {
            String attrName = theEnd.getAttributeDefImpls()[i].getName();
            if (attrName != null) {

                ViewCriteriaItemImpl vci = new ViewCriteriaItemImpl();
                vci.setConjunction("And");
                vci.setAttribute(attrName);
                vci.setOperator("equals");
                ArrayList values = new ArrayList();
                // mParameters must hold at least noUserParams plus the attribute count entries, or
                // the access throws. A parameter stored as an Object[] pair contributes its
                // element at index 1.
                if (mParameters[noUserParams + i] instanceof Object[]) {
                    values.add(((Object[])mParameters[noUserParams + i])[1]);
                } else {
                    values.add(mParameters[noUserParams + i]);
                }

                vci.setValue(values);
                items.add(vci);
                
                
                // The criteria is created on the first named attribute, which is what later lets
                // the row be attached.
                if (vc == null) {
                    vc = new ViewCriteriaImpl();
                    vc.setConjunction("And");
                }
            }
        }      
        
        vr.setItem(items);
        
        if (vc != null) {
            if (vc.getGroup() == null) {
                ArrayList group = new ArrayList();
                group.add(vr);
                vc.setGroup(group);
            } else
                vc.getGroup().add(vr);
        }

        return vc;
    }

    /**
     * Converts each applied view criteria and nests it under one AND parent; returns null when
     * none is applied.
     */
    private ViewCriteriaImpl getViewCriteriaFromViewCriteriaInternal() {
        ViewCriteriaImpl viewcriteria = null;
        // The criteria applied by object come first, then those applied by name.
        oracle.jbo.ViewCriteria[] criteriaNames = getApplyViewCriterias(0);
        if (criteriaNames != null && criteriaNames.length > 0) {
            viewcriteria = new ViewCriteriaImpl();
            viewcriteria.setConjunction("And");
        }
        for (int i = 0; criteriaNames != null && i < criteriaNames.length; i++) {
            oracle.jbo.ViewCriteria vcJbo = criteriaNames[i];
            ViewCriteriaImpl vc = ViewCriteriaImpl.convert(vcJbo);
            viewcriteria.addToNested(vc);
        }
        return viewcriteria;
    }

    /**
     * Create a new Row from the provided result set.  Calls template methods:
     * 1. createNewRowForCollection(qc)
     * 2. populateAttributeForRow(for each accessed attribute)     
     * @param qc
     * @param resultSet 
     * @return 
     */
    protected ViewRowImpl createRowFromResultSet(Object qc, ResultSet resultSet) {
        if (getViewDef().getDataSourceDef() == null) {
            return super.createRowFromResultSet(qc, resultSet);
        }
         
        // The result set is not read in this mode; plain data-source rows come from mData at the
        // cursor, and composite rows come from the next helper row.
        if (mEntityReferenceDataSource == null) {
            ViewRowImpl vRow = null;
            // Returns null once the cursor has passed the last row or when no data was retrieved.
            if (mData != null && mData.size() > mCurrentRowIndex) {
                vRow = createNewRowForCollection(qc);
                int colIndex = 0;
                AttributeList al = (AttributeList) mData.get(mCurrentRowIndex++);
                String[] attrNames = vRow.getAttributeNames();
                // Each value is read from the AttributeList by the row's attribute name and
                // converted by the view attribute definition before it is stored.
                for (int i = 0; i < vRow.getAttributeCount(); i++) {
                    Object value = al.getAttribute(attrNames[i]);
                    populateAttributeForRow(vRow, i, ((ViewAttributeDefImpl) vRow.getViewDef().getAttributeDef(i)).convertToJava(value));
                }
                return vRow;
            } else return null;
        } else {
            ViewObjectImpl tmpVO = getFirstViewObject();
            if (!tmpVO.hasNext()) return null;
            // One view row is built per helper row, so the helper's iteration sets the row order
            // and count.
            ViewRowImpl tmpVRow = (ViewRowImpl) tmpVO.next();
            int refIndex = getEntityReferenceIndex(tmpVO);
            EntityImpl entity = (EntityImpl) tmpVRow.getEntity(0);
            // The helper row's entity becomes the entity at index 0 of the new view row.
            int[] eoIndices = {0};
            EntityImpl[] entities = {entity};
            // The default row set is tied to this query collection when it has none, before the
            // row is created on it.
            if (getDefaultRowSet().getQueryCollection() == null) {
                getDefaultRowSet().setQueryCollection((QueryCollection) qc);
            }
            ViewRowImpl vRow = createInstanceWithEntities(eoIndices, entities, getDefaultRowSet(), null);
            // Fills the other entity usages of the new row from the foreign key attributes of the
            // helper's entity reference.
            updateReferenceEntities((QueryCollection) qc, entity,
                                    getViewDef().getEntityReference(refIndex).getViewAttributeDefImpls().length, null, 
                                    getViewDef().getEntityReference(refIndex).getViewAttributeDefImpls(), new Row[] {vRow}, false);
            return vRow;

        }
    }
        
    /**
     * Returns the helper for the first regular entity, or null before a composite execution has
     * prepared the list.
     */
    private ViewObjectImpl getFirstViewObject() {
        for (int i = 0; mEntityReferenceDataSource != null && i < mEntityReferenceDataSource.size(); i++) {
            if (mEntityReferenceDataSource.get(i) instanceof ViewObjectImpl) {
                return (ViewObjectImpl) mEntityReferenceDataSource.get(i);
            }
        }
        return null;
    }

    /**
     * Matches by identity and returns -1 when absent; mEntityReferenceDataSource must already be
     * filled.
     */
    private int getEntityReferenceIndex(Object obj) {
        for (int i = 0; i < mEntityReferenceDataSource.size(); i++) {
            if (mEntityReferenceDataSource.get(i) == obj) return i;
        }
        return -1;
    }
    
    protected boolean hasNextForCollection(Object qc) {
        if (getViewDef().getDataSourceDef() == null) {
            return super.hasNextForCollection(qc);
        }
        // Once the cursor passes the end, the collection is marked complete and mData and the
        // cursor are cleared. A null mData returns true, and createRowFromResultSet then yields
        // null.
        if (mEntityReferenceDataSource == null) {
            if (mData != null && mCurrentRowIndex >= mData.size()) {
                setFetchCompleteForCollection(qc, true);
                mData = null;
                mCurrentRowIndex = 0;
                return false;
            }
            return true;
        } else {
            // In the composite mode, more rows exist exactly while the helper has another row.
            if (getFirstViewObject().hasNext()) return true; 
            setFetchCompleteForCollection(qc, true);
            return false;
        }
    }
    
    public long getQueryHitCount(ViewRowSetImpl viewRowSet, Row[] masterRows) {
        if (getViewDef().getDataSourceDef() == null) {
            return super.getQueryHitCount(viewRowSet,masterRows);
        }
        // Asks the data source to estimate the count with the same SQL, bind values and filter as
        // the query, without fetching rows; the composite mode asks the helper instead.
        if (mEntityReferenceDataSource == null) {
            FindCriteriaImpl criteria = new FindCriteriaImpl();
            criteria.setFetchSize(getFetchSize());
            criteria.setFetchStart(getRangeStart());
            criteria.setSQL(getQuery());
            Object[] params = viewRowSet.getParametersAsStorageTypes(masterRows);
            // The where clause parameter count marks where the view link bind values start in
            // params.
            int noUserParams = viewRowSet.getWhereClauseParams().length;
            mParameters = params;
            criteria.setParameters(buildParameters(null, params, noUserParams));
            criteria.setFilter(buildFilter(null, params, noUserParams));
            return getDataSourceInstance().estimateCount(criteria);
        } else {
            return getFirstViewObject().getQueryHitCount(viewRowSet, masterRows);
        }
    }

    /**
     * A view over a data source has no columns to build a finder query from. The rows of the key
     * are read from the data source instead, filtered as the view's query is unless skipWhere,
     * and made through createRowFromResultSet without disturbing the rows still to be fetched.
     */
    protected Row[] retrieveByKey(ViewRowSetImpl rs, String keyName, Key key, int maxNumOfRows, boolean skipWhere) {
        if (getViewDef().getDataSourceDef() == null || getDataSourceInstance() == null) {
            return super.retrieveByKey(rs, keyName, key, maxNumOfRows, skipWhere);
        }
        ArrayList items = new ArrayList();
        AttributeDef[] keyAttrs = getAltKeyAttrDefs(keyName);
        // Adds one "equals" item per key attribute. Example: key values (10, null) over Deptno and
        // Loc add only Deptno equals 10.
        for (int i = 0; i < keyAttrs.length; i++) {
            // A null key value adds no condition, as in the finder query.
            if (key.getKeyValues()[i] != null) {
                ViewCriteriaItemImpl vci = new ViewCriteriaItemImpl();
                vci.setConjunction("And");
                vci.setAttribute(keyAttrs[i].getName());
                vci.setOperator("equals");
                ArrayList values = new ArrayList();
                values.add(key.getKeyValues()[i]);
                vci.setValue(values);
                items.add(vci);
            }
        }
        ViewCriteriaRowImpl vr = new ViewCriteriaRowImpl();
        vr.setConjunction("And");
        vr.setItem(items);
        ViewCriteriaImpl filter = new ViewCriteriaImpl();
        filter.setConjunction("And");
        filter.setGroup(new ArrayList());
        filter.getGroup().add(vr);
        if (!skipWhere) {
            // The row set's own bind values feed the nested query filter, with its where clause
            // parameter count as the offset of the view link values.
            mParameters = rs.getParameters(false);
            filter.addToNested(buildFilter(null, mParameters, rs.getWhereClauseParams().length));
        }
        FindCriteriaImpl criteria = new FindCriteriaImpl();
        criteria.setFilter(filter);
        criteria.setFindAttribute(buildFindAttributeList());

        // createRowFromResultSet reads mData at the cursor, so both are swapped for the key's rows
        // and put back afterwards.
        List data = mData;
        int rowIndex = mCurrentRowIndex;
        mData = getDataSourceInstance().retrieveData(criteria);
        mCurrentRowIndex = 0;
        ArrayList rows = new ArrayList();
        // A maxNumOfRows of -1 means no limit. Example: 1 with three matching rows returns one
        // row.
        while (mCurrentRowIndex < mData.size() && (maxNumOfRows == -1 || rows.size() < maxNumOfRows)) {
            rows.add(createRowFromResultSet(rs.getQueryCollection(), null));
        }
        mData = data;
        mCurrentRowIndex = rowIndex;
        return (Row[]) rows.toArray(new Row[rows.size()]);
    }

    public void setFetchSize(short size) {
        super.setFetchSize(size);
        // The helper, when one exists, gets the same fetch size so composite fetches use it too.
        if (getFirstViewObject() != null) {
            getFirstViewObject().setFetchSize(size);
        }
        
    }

    public int setRangeSize(int size) {
        // Before a composite execution there is no helper and only this view changes; the return
        // value is always this view's own result.
        if (getFirstViewObject() != null) {
            getFirstViewObject().setRangeSize(size);
        }
        return super.setRangeSize(size);
    }

    public int setRangeStart(int start) {
        if (getFirstViewObject() != null) {
            getFirstViewObject().setRangeStart(start);
        }
        return super.setRangeStart(start);
        
    }

    /**
     * Creates the data source once from the class named in the definition, gives it this view and
     * its definition, and caches it. With no class name it returns null and tries again on the
     * next call. The view definition must have a data source definition.
     */
    private ViewDataSource getDataSourceInstance() {
        if (mDataSource == null) {
            String dataSourceClass =  getViewDef().getDataSourceDef().getFullClassName();
            if (dataSourceClass != null) {
                mDataSource = (ViewDataSource) JBOClass.newInstance(dataSourceClass);
                mDataSource.setViewInfo(getViewDef(), this);
            }
        }
        return mDataSource;
    }    
}
