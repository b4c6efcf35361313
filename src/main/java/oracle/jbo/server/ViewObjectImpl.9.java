package oracle.jbo.server;

import java.util.ArrayList;
import oracle.jbo.DeadEntityAccessException;
import oracle.jbo.Key;
import oracle.jbo.Row;
import oracle.jbo.RowIterator;
import oracle.jbo.RowMatchBindValueSupplier;
import oracle.jbo.ViewCriteria;
import oracle.jbo.ViewCriteriaManager;
import oracle.jbo.ViewObject;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.VariableImpl;
import oracle.jbo.common.ViewCriteriaClauseBuilder;
import oracle.jbo.common.ViewObjectDynAttr;
import oracle.jbo.common.ws.WSRowSetIteratorMarshaller;
import oracle.jbo.common.ws.WSRowSetMarshaller;

public class ViewObjectImpl extends ComponentObjectImpl implements ViewCriteriaClauseBuilder,
                                                                  RowMatchBindValueSupplier,
                                                                  ViewCriteriaManager, ViewObjectDynAttr
      , WSRowSetIteratorMarshaller, WSRowSetMarshaller, TransactionPostListener, TransactionListener, EntityListener,
                                                                  ViewObject {
    protected ViewDefImpl mViewDef;
    protected ViewAttributeDefImpl[] mAttrDefs;
    boolean mCreatingEntities;

    /*
       For every changed attribute that is a join foreign key, the referenced entity is
       resolved again and the view rows are pointed at it. When adjustAttrIndices is set,
       the attributes affected by the new reference are appended to the changed attributes.
       The method returns the new count of changedColumns.
    */

    int updateReferenceEntities(QueryCollection qc, EntityImpl entity, int attrCount,
                                int[] attrIndices, ViewAttributeDefImpl[] vAttrArr, Row[] rows,
                                boolean adjustAttrIndices) {
        int changedColumns = attrCount;

        // Only rows[0] is used to resolve the referenced entity. The other rows are touched only
        // through qc, when qc is given.
        if (rows == null || !(rows[0] instanceof ViewRowImpl))
            return changedColumns;

        ViewRowImpl viewrow = (ViewRowImpl)rows[0];
        for (int indx = 0; indx < changedColumns; indx++) {
            ViewAttributeDefImpl vAttr = null;
            if (vAttrArr != null)
                vAttr = vAttrArr[indx];
            else {
                int vAttrIndx = attrIndices[indx];
                // A negative view attribute index marks a changed entity attribute with no view
                // attribute, so it is skipped.
                if (vAttrIndx < 0)
                    continue;
                vAttr = mAttrDefs[vAttrIndx];
            }
            if (vAttr.isJoinFK()) {
                ArrayList refs = vAttr.getEntityAssociationReferences();
                for (int eAssocIndx = 0; (refs != null && eAssocIndx < refs.size()); eAssocIndx++) {
                    EntityImpl refEO = null;
                    EntityAssociationReference aRef = (EntityAssociationReference)refs.get(eAssocIndx);
                    if (!aRef.getOtherEntityReference().isReference())
                        continue;

                    EntityImpl srcEntity = (EntityImpl)viewrow.getEntity(aRef.getEntityReference());
                    Key key = getForeignKeys(srcEntity, aRef);
                    if (key != null) {
                        EntityReference eRef = aRef.getOtherEntityReference();
                        int entityIndex = mViewDef.getEntityIndex(eRef);

                        EntityImpl orgRefEO = viewrow.getEntity(entityIndex);

                        AssociationEnd assocEnd =
                            aRef.getEntityAssociation().findEndByName(aRef.getOtherEndName());
                        if (assocEnd.isPrimaryKeys()) {
                            // the other end holds the primary key: look the referenced entity up by key
                            if (!key.isNull())
                                refEO = eRef.getEntityDef().findByPKExtended(getDBTransactionImpl(), key, true);
                        } else {
                            Row srow = viewrow.getEntity(aRef.getEntityReference());
                            // otherwise navigate the association accessor
                            AssociationDefImpl asd = aRef.getAccessor();
                            Object o = asd.get(srow);
                            if (o instanceof EntityImpl) {
                                refEO = (EntityImpl)o;
                            } else if (o instanceof RowIterator) {
                                refEO = (EntityImpl)((RowIterator)o).first();
                            }
                        }

                        if (refEO == null) {
                            // A missing referenced entity is created in place only when all of
                            // these hold: the changing entity is in post state 0 or -1, the
                            // reference is an insert participant, and the key is not all null.
                            // Otherwise refEO stays null and the rows below are pointed at null.
                            if (entity != null &&
                                (entity.getPostState() == 0 || entity.getPostState() ==
                                 -1) && eRef.isInsertParticipant() && !key.isNull()) {
                                refEO = (EntityImpl)viewrow.getEntity(eRef);
                                initReferenceEntity(refEO, key, aRef);

                                // register the new reference entity in its entity cache
                                refEO.getEntityCache().add(refEO);

                                // collect the changed attributes of the new reference entity
                                ViewAttributeDefImpl[] attrs = eRef.getViewAttributeDefImpls();
                                if (adjustAttrIndices) {
                                    for (int j = 0; j < attrs.length; j++) {
                                        int eoAttrIndex = attrs[j].getAttributeDefImpl().getIndex();
                                        // initReferenceEntity populates the key attributes as
                                        // changed, so they are always among the attributes
                                        // appended here.
                                        if (refEO.isAttributeChanged(eoAttrIndex)) {
                                            // add changed attribute to changedColumns
                                            if (vAttrArr == null)
                                                attrIndices[changedColumns++] = attrs[j].getIndex();
                                            else
                                                vAttrArr[changedColumns++] = attrs[j];
                                        }
                                    }
                                }
                            } else {
                                if (Diagnostic.isOn())
                                    Diagnostic.println("Referenced row not found in VO: " + getName() + ", EO base: " +
                                                       eRef.getName() + ", key: " + key);
                            }
                        } else {
                            // A referenced entity found in post state 3 or 4 cannot be attached.
                            // It raises DeadEntityAccessException with its definition name and
                            // primary key.
                            if (refEO.getPostState() == 3)
                                throw new DeadEntityAccessException(refEO.getEntityDef().getName(), refEO.getPrimaryKey());
                            if (refEO.getPostState() == 4)
                                throw new DeadEntityAccessException(refEO.getEntityDef().getName(), refEO.getPrimaryKey());
                        }

                        // With a query collection, every row in rows is repointed. Without one,
                        // only rows[0] is.
                        if (qc != null)
                            for (int j = 0; j < rows.length; j++) {
                                qc.updateReference((ViewRowImpl)rows[j], refEO, entityIndex);
                            } else
                            viewrow.updateReference(entityIndex, refEO);
                        if (orgRefEO != refEO) {
                            ViewAttributeDefImpl[] attrs = eRef.getViewAttributeDefImpls();
                            for (int j = 0; j < attrs.length; j++) {
                                ViewAttributeDefImpl viewAttr = attrs[j];
                                AttributeDefImpl eoAttr = viewAttr.getAttributeDefImpl();
                                if (orgRefEO != null && refEO != null) {
                                    int eoAttrIndex = eoAttr.mIndex;
                                    Object orgValue = orgRefEO.getAttribute(eoAttrIndex), newValue =
                                        refEO.getAttribute(eoAttrIndex);
                                    // An attribute is appended only when its value differs between
                                    // the old and new referenced entity. Two nulls count as equal.
                                    // If either entity is null, every attribute of the reference
                                    // is appended.
                                    if (orgValue != null && newValue != null ? newValue.equals(orgValue) :
                                            orgValue == null && newValue == null)
                                        continue;
                                }
                                if (adjustAttrIndices) {
                                    // append the attribute from the updated reference
                                    // to the changed attributes
                                    if (vAttrArr == null)
                                        attrIndices[changedColumns++] = viewAttr.mIndex;
                                    else
                                        vAttrArr[changedColumns++] = viewAttr;
                                }
                            }
                        }
                    }
                }
            }
        }
        return changedColumns;
    }

    /**
     * Builds the key from the attributes at this reference's end of the association. Returns null
     * when the entity is null, the end has no attributes, or any key value is null without being
     * changed. For example, values (10, null) give null when the second attribute is unchanged. If
     * it was set to null, they give Key(10, null).
     */
    Key getForeignKeys(EntityImpl entity, EntityAssociationReference aRef) {
        if (entity != null) {
            AttributeDefImpl[] keyAttrs =
                aRef.getEntityAssociation().getAttributeDefImplsByEndName(aRef.getEndName());
            if (keyAttrs != null) {
                Object[] keyValues = new Object[keyAttrs.length];
                for (int i = 0; i < keyAttrs.length; i++) {
                    keyValues[i] = entity.getAttribute(keyAttrs[i].getIndex());
                    if (keyValues[i] == null && !entity.isAttributeChanged((keyAttrs[i].getIndex())))
                        return null;
                }
                return new Key(keyValues);
            }
        }
        return null;
    }

    /**
     * Returns true only when a new row was created and added. Nothing is done while
     * mCreatingEntities is set, when the entity is not in the row list, or when qc already holds a
     * row for it. A new row that fails rowQualifies is dropped.
     */
    private boolean createRowWithEntity(int eoRefIndex, EntityImpl entity, QueryCollection qc) {
        boolean retVal = false;
        if (!entity.isInRowList() || mCreatingEntities)
            return retVal;
        if (eoRefIndex >= 0) {
            Row[] rows = qc.getRows(entity);
            if (rows == null || rows.length == 0) {
                ViewRowSetImpl vrs = qc.getRowSetImpl();
                ViewRowImpl vr =
                    (ViewRowImpl)vrs.createRowWithEntities(new int[] { eoRefIndex }, new EntityImpl[] { entity },
                                                           qc.getRowInitValues());
                if (rowQualifies(vr)) {
                    qc.add(-1, vr);
                    retVal = true;
                }
            }
        }
        return retVal;
    }

    /**
     * The foreign key parameters are the last keyMap.length where-clause parameters. With 5
     * parameters and a key map of 2, slots 3 and 4 are rewritten. When k is negative, that key map
     * entry is still counted but writes nothing. newParamValues and origParamValues must be at
     * least as long as the filter's parameters.
     */
    private int bldKeysForMovingRows(QueryCollection qc, EntityImpl entity, EntityEvent event,
                                     Object[] newParamValues, Object[] origParamValues) {
        int[] keyMap = getFKeyMap();
        if (keyMap == null)
            return -1;
        RowFilter rowFilter = qc.getRowFilter();
        Object[] paramValues = rowFilter.getWhereClauseParams();
        int eoRefIndex = -1;
        int bindingStyle = getBindingStyle();

        if (paramValues == null)
            return -1;
        // With binding style 2, each parameter is a two-element array with the value at [1]. The
        // arrays are copied so that writing [1] leaves the filter's own parameters untouched.
        if (bindingStyle == 2) {
            for (int i = 0; i < paramValues.length; i++) {
                newParamValues[i] = new Object[] { ((Object[])paramValues[i])[0], ((Object[])paramValues[i])[1] };
            }
        } else
            System.arraycopy(paramValues, 0, newParamValues, 0, paramValues.length);
        ViewDefImpl viewDef = getViewDef();
        //Used for checking old values.
        if (origParamValues != null) {
            if (bindingStyle == 2) {
                for (int i = 0; i < paramValues.length; i++) {
                    origParamValues[i] = new Object[] { ((Object[])paramValues[i])[0], ((Object[])paramValues[i])[1] };
                }
            } else
                System.arraycopy(paramValues, 0, origParamValues, 0, paramValues.length);
        }
        Object[] origValues = event.getOldValues();
        int[] columns = event.getChangedColumns();
        qc.getNumUserParams();
        MapInfo[] mapInfo = getMapInfo();
        int i = 0;
        int k = paramValues.length - keyMap.length;
        while (i < keyMap.length) {
            int viewAttrIndex = keyMap[i];
            if (viewAttrIndex >= 0) {
                int entIndex = mapInfo[viewAttrIndex].getSourceIndex();
                // Every mapped attribute must come from an entity reference whose definition is a
                // base of the changed entity's. Otherwise -1 is returned and no rows are moved.
                if (entIndex < 0 || !viewDef.getEntityReference(entIndex).getEntityDef().isBaseDefFor(entity.getEntityDef()))
                    return -1;
                int entityAttrIndex = mapInfo[viewAttrIndex].getIndex();
                if (k >= 0) {
                    if (bindingStyle == 2)
                        ((Object[])newParamValues[k])[1] = entity.getAttribute(entityAttrIndex);
                    else
                        newParamValues[k] = entity.getAttribute(entityAttrIndex);
                    if (origParamValues != null) {
                        if (bindingStyle == 2)
                            ((Object[])origParamValues[k])[1] = ((Object[])newParamValues[k])[1];
                        else
                            origParamValues[k] = newParamValues[k];
                        // The original parameter takes the old value from the event when the
                        // attribute is one of its changed columns. Otherwise it keeps the current
                        // value.
                        for (int j = 0; j < columns.length; j++) {
                            if (columns[j] == entityAttrIndex) {
                                if (bindingStyle == 2) {
                                    ((Object[])origParamValues[k])[1] = origValues[j];
                                    break;
                                } else {
                                    origParamValues[k] = origValues[j];
                                    break;
                                }
                            }
                        }
                    }
                }
                // The first mapped entity reference index is returned. It is -1 when the key map
                // has no non-negative entries.
                if (eoRefIndex < 0 && entIndex >= 0 && getEntityDef(entIndex).isBaseDefFor(entity.getEntityDef()))
                    eoRefIndex = entIndex;
            }
            i += 1;
            k += 1;
        }
        return eoRefIndex;
    }

    // add a new row to qc assuming this entity's attrs were changed to match qc's rowFilter.
    private void createNewRowInQC(QueryCollection qc, EntityImpl entity, EntityEvent event) {
        RowFilter rowFilter = qc.getRowFilter();
        ViewDefImpl viewDef = getViewDef();
        // Without a filter or a key map, only entity reference 0 is considered for the new row.
        if (rowFilter == null || getFKeyMap() == null) {
            int eDefCount = getEntityDefCount();
            if (eDefCount > 0) {
                int i = 0;
                if (getEntityDef(i).isBaseDefFor(entity.getEntityDef()) &&
                    viewDef.getEntityReference(i).isInsertParticipant()) {
                    //Create the row by passing in this entity
                    createRowWithEntity(i, entity, qc);
                }
            }
        } else {
            Object[] newParamValues = new Object[rowFilter.getParamLength()];
            int eoRefIndex = bldKeysForMovingRows(qc, entity, event, newParamValues, null);
            // A row is created only when the entity's current key values satisfy this collection's
            // filter.
            if (eoRefIndex >= 0 && viewDef.getEntityReference(eoRefIndex).isInsertParticipant() &&
                rowFilter.whereClauseParamQualifies(newParamValues)) {
                //Create the row by passing in this entity
                createRowWithEntity(eoRefIndex, entity, qc);
            }
        }
    }

    // whether a row of eRow is to be moved into qc: not when qc's last added entity is eRow
    // or has the same original alternate key
    private boolean performMove(QueryCollection qc, EntityImpl eRow) {
        EntityImpl eRowAdded = qc.getEntityCacheAdd();
        if (eRowAdded == null) {
            return true;
        } else if (eRowAdded == eRow) {
            return false;
        } else {
            Key origKey1 = eRowAdded.getOrigAltKey(0), origKey2 = eRow.getOrigAltKey(0);
            if (origKey1 != null && origKey1.equals(origKey2))
                return false;
        }
        return true;
    }

    // moves the rows of this entity between cached query collections after the entity's
    // key values changed
    private boolean moveRows(QueryCollection qc, EntityImpl entity, EntityEvent event) {
        RowFilter rowFilter = qc.getRowFilter();
        // Returns false only when there is no filter or key map. Otherwise it returns true even
        // when no rows were moved.
        if (rowFilter != null && getFKeyMap() != null) {
            int filterParamLen = rowFilter.getParamLength();
            Object[] newParamValues = new Object[filterParamLen];
            Object[] origParamValues = new Object[filterParamLen];
            //Returns the Entity index of the entity that changed.
            int eoRefIndex = bldKeysForMovingRows(qc, entity, event, newParamValues, origParamValues);
            // The old-values test comes first. A collection that matched the old values gives its
            // rows away and is never also treated as a receiver.
            if (eoRefIndex >= 0 && rowFilter.whereClauseParamQualifies(origParamValues)) {
                // This qc matched the old values: move the rows to the qcs matching the new values.
                if (Diagnostic.isOn()) {
                    Diagnostic.println(new StringBuffer(mObjName).append(": Move rows from this QC").toString());
                }
                Row[] rows = qc.getRows(entity);
                if (rows != null) {
                    RowFilter[] qualFilters = getQualifyingRowFilters(newParamValues);
                    if (qualFilters == null)
                        qualFilters = buildQualifyingRowFilters(newParamValues);
                    // The rows are detached from this collection before they are added to the
                    // collections matching the new values.
                    qc.afterRemove(entity);
                    for (int i = 0; i < rows.length; i++) {
                        if (qualFilters != null)
                            for (int j = 0; j < qualFilters.length; j++) {
                                QueryCollection aQC = getCachedQueryCollection(qualFilters[j]);
                                if (aQC != null) {
                                    aQC.setViewLinkMode(qc.getViewLinkMode());
                                    if (performMove(aQC, entity)) {
                                        boolean addFlag = true;
                                        // When the target fetches unposted rows and already holds
                                        // rows for the entity, the row is not added a second time.
                                        if (aQC.fetchUnpostedRows() && aQC.getRows(entity) != null)
                                            addFlag = false;
                                        if (addFlag)
                                            aQC.add(-1, rows[i]);
                                    }
                                }
                            }
                    }
                    return true;
                }
            } else if (eoRefIndex >= 0 && rowFilter.whereClauseParamQualifies(newParamValues)) {
                if (Diagnostic.isOn()) {
                    Diagnostic.println(new StringBuffer(mObjName).append(": Move rows into this QC").toString());
                }
                // This qc now matches. Move the rows from the qcs matching the old values into this qc.
                RowFilter[] qualFilters = getQualifyingRowFilters(origParamValues);
                if (qualFilters != null)
                    for (int j = 0; j < qualFilters.length; j++) {
                        QueryCollection aQC = getCachedQueryCollection(qualFilters[j]);
                        if (aQC != null) {
                            Row[] rows = aQC.getRows(entity);
                            if (rows != null) {
                                aQC.afterRemove(entity);
                                for (int i = 0; i < rows.length; i++) {
                                    if (performMove(aQC, entity))
                                        qc.add(-1, rows[i]);
                                }
                            }
                        }
                    }
                return true;
            }
            return true;
        } else
            return false;
    }

    void moveRow(ViewRowImpl viewRow, Object[] rowParamValues) {
        RowFilter[] qualFilters = getQualifyingRowFilters(rowParamValues);
        boolean newFiltersFlag = false;
        // check if we need to create new queries for these filter combinations.
        if (qualFilters == null) {
            qualFilters = buildQualifyingRowFilters(rowParamValues);
            newFiltersFlag = true;
        }
        if (qualFilters != null)
            for (int j = 0; j < qualFilters.length; j++) {
                QueryCollection aQC = getCachedQueryCollection(qualFilters[j]);
                if (aQC != null) {
                    // for existing filters, add the row to the qc only if no row with
                    // the same key is already present.
                    aQC.setViewLinkMode(viewRow.getQueryCollection().getViewLinkMode());
                    aQC.fetchUnpostedRows();
                    boolean addFlag = true;
                    // Collections for freshly built filters skip the key lookup and always receive
                    // the row.
                    if (!newFiltersFlag) {
                        ArrayList found = aQC.findByKey(null, viewRow.getKey(), 1);
                        if (found.size() > 0)
                            addFlag = false;
                    }
                    if (addFlag)
                        aQC.add(-1, viewRow);
                }
            }
    }

    /**
     * keyValues must line up with keyAttrs position for position and hold at least as many values.
     */
    private void initReferenceEntity(EntityImpl row, Key key, EntityAssociationReference aRef) {
        AttributeDefImpl[] keyAttrs = aRef.getAccessor().getOtherAttributeDefImpls();
        Object[] keyValues = key.getKeyValues();
        // populate the key attributes as changed, from last to first
        for (int i = keyAttrs.length - 1; i >= 0; i--)
            row.populateAttributeAsChanged(keyAttrs[i].getIndex(), keyValues[i]);
    }

    protected ViewObjectImpl findViewLinkAccessorVO(AssociationDefImpl assocDef, String voName, ViewDefImpl vDef,
                                                    ViewLinkDefImpl vlDef) {
        // The accessor view object is looked up by name in the root application module. The other
        // arguments are not used.
        return (ViewObjectImpl)getRootApplicationModule().findViewObject(voName);
    }

    protected ViewObjectImpl createViewLinkAccessorVO(AssociationDefImpl assocDef, String voName, ViewDefImpl vDef,
                                                      ViewLinkDefImpl vlDef) {
        ViewObjectImpl vo = (ViewObjectImpl)getRootApplicationModule().createViewObject(voName, vDef);
        return vo;
    }

    static ViewRowSetImpl doCreateViewLinkAccessorRS(AssociationDefImpl assocDef, ViewObjectImpl accessorVO,
                                                     Row masterRow, Object[] values) {
        ViewRowSetImpl rowSet = accessorVO.createViewRowSet(null, false, true);
        rowSet.setRangeSize(-1);
        // When the accessor's view definition is effective dated, values[0] also serves as the
        // effective date.
        rowSet.setParamValues(assocDef.getParamValues(accessorVO.getViewDef(), accessorVO.getBindingStyle(), masterRow,
                                                      values));
        if (accessorVO.getViewDef().isEffectiveDated()) {
            if (values != null && values.length > 0) {
                rowSet.setEffectiveDateValue(values[0]);
            }
        }
        rowSet.setStateToPassivate(false);
        boolean isAccessorRetained = false;
        if (masterRow instanceof ViewRowImpl) {
            ViewRowImpl viewRow = (ViewRowImpl)masterRow;
            ViewObjectImpl vo = (ViewObjectImpl)viewRow.getViewObject();
            if (vo != null) {
                isAccessorRetained = vo.isViewLinkAccessorRetained();
            }
        } else if (masterRow instanceof EntityImpl) {
            isAccessorRetained = ((EntityImpl)masterRow).getEntityCache().isAssociationAccessorRetained();
        }
        if (isAccessorRetained) {
            rowSet.setAssociationAccessorInfo(assocDef, masterRow);
            // For a retained accessor whose association attribute on the master is null, the
            // collection is taken out of the shared cache. It is then re-keyed by a filter holding
            // the collection itself, so no other master's lookup can match it.
            if (assocDef.isAssocAttrNull(masterRow)) {
                QueryCollection qc = rowSet.getQueryCollection();
                if (qc != null) {
                    accessorVO.removeQueryCollectionFromCache(qc, accessorVO.getQCRowFilter(qc));
                } else {
                    //Query Collection not yet initialized. Initialize and register it
                    //without executing it.
                    rowSet.initAndRegisterQC(true, false, null);
                    qc = rowSet.getQueryCollection();
                    //remove the query collection from the cache.
                    accessorVO.removeQueryCollectionFromCache(qc, accessorVO.getQCRowFilter(qc));
                }
                // Binding style 2 expects a two-element parameter, so the collection is wrapped
                // with a name in the same shape.
                Object kyVal =
                    accessorVO.getBindingStyle() == 2 ? (Object)new Object[] { "qc",
                                                                               qc } : (Object)qc;
                RowFilter newFilter = new RowFilterKey(accessorVO, new Object[] { kyVal });
                qc.setRowFilter(newFilter, 0);
                accessorVO.updateQueryCollectionCache(qc, newFilter, false);
                // reset the collection
                qc.resetCollection(true);
            }
        }
        return rowSet;
    }

    protected ViewRowSetImpl createViewLinkAccessorRS(AssociationDefImpl assocDef, ViewObjectImpl accessorVO,
                                                      Row masterRow, Object[] values) {
        ViewRowSetImpl rowSet = doCreateViewLinkAccessorRS(assocDef, accessorVO, masterRow, values);
        return rowSet;
    }


    protected ViewRowSetImpl createViewAccessorRS(ViewAccessorDef accessorDef, Row masterRow,
                                                  Object[] valuse, boolean addRSToMasterRow) {
        // The order by clause is set on this view object, so it applies to every row set of it,
        // not only the one returned.
        if (accessorDef.getOrderBy() != null)
            setOrderByClause(accessorDef.getOrderBy());
        ViewRowSetImpl rowSet = null;
        // use the default row set unless the accessor has row level binds
        if (!accessorDef.getRowLevelBinds()) {
            // Without row level binds the default row set is returned, so the bind values set
            // below land on that shared row set.
            rowSet = getDefaultRowSet();
        } else {
            rowSet = createViewRowSet(null, false);
            rowSet.setStateToPassivate(false);
            
        }
        // apply the view criteria named by the accessor
        String[] vcNames = accessorDef.getAppliedViewCriteriaNames();
        if (vcNames != null && vcNames.length > 0)
            getViewCriteriaManager().setApplyViewCriteriaNames(vcNames);    
        // apply the reqdVC defined on the View Definition. 
        ViewCriteria reqdvc = getViewDef().getReqdVC();
        if (reqdvc != null)
            setReqdVC(reqdvc); 
        
        // set the bind variables
        ArrayList bvs = accessorDef.getBoundBindVariables();
        for (int i = 0; bvs != null && i < bvs.size(); i++) {
            VariableImpl var = (VariableImpl)bvs.get(i);
            // Each bound variable is evaluated against the master row, so the row set's values
            // follow the row it was built for.
            rowSet.ensureVariableManager().setVariableValue(var.getName(),
                                                            var.getExprEval().evaluateForRow(masterRow));
        }
        // masterRow must be a RowImpl when addRSToMasterRow is set, or the cast fails. The row set
        // is stored in its result attribute.
        if (addRSToMasterRow)
            ((RowImpl)masterRow).populateAttribute(accessorDef.getResultIndex(), rowSet);
        return rowSet;
    }

    // This is used for link scanning.
    protected ViewRowSetImpl createViewLinkScanBaseRS(AssociationDefImpl assocDef, ViewObjectImpl accessorVO,
                                                      Row masterRow) {
        // Link scanning reuses the accessor view object's default row set instead of creating a
        // new one.
        return accessorVO.getDefaultRowSet();
    }
}
