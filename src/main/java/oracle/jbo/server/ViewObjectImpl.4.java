package oracle.jbo.server;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import oracle.jbo.AttributeDef;
import oracle.jbo.AttributeList;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.InvalidOperException;
import oracle.jbo.ReadOnlyViewObjectException;
import oracle.jbo.RowMatch;
import oracle.jbo.RowMatchBindValueSupplier;
import oracle.jbo.ViewCriteriaManager;
import oracle.jbo.ViewObject;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.ViewCriteriaClauseBuilder;
import oracle.jbo.common.ViewObjectDynAttr;
import oracle.jbo.common.ws.WSRowSetIteratorMarshaller;
import oracle.jbo.common.ws.WSRowSetMarshaller;

public class ViewObjectImpl extends ComponentObjectImpl implements ViewCriteriaClauseBuilder,
                                                                   RowMatchBindValueSupplier,
                                                                   ViewCriteriaManager, ViewObjectDynAttr,
                                                                   WSRowSetIteratorMarshaller, WSRowSetMarshaller,
                                                                   TransactionPostListener, TransactionListener,
                                                                   EntityListener, ViewObject {
    /**
     *  Appends the WHERE clause of the query to the given buffer. The clause is built
     *  from the view definition's where clause, the user where clause, the view criteria,
     *  the effective date fragment and the association clause.
     *  @param sqlBuffer buffer holding the SQL generated so far to be appended to
     *  @param noUserParams is the current count of user params
     *  @return true if any WHERE clause was appended.
     */
    protected boolean buildWhereClause(StringBuffer sqlBuffer, int noUserParams) {

        // Stays true until the first fragment is written. That fragment starts with WHERE and
        // every later one with AND.
        boolean appendWhere = true;
        String defWhereClause = null;

        if (mAllWhereFragments) 
        {
            // Null attribute definitions leave the where clause untailored when SQL is not
            // generated at runtime.
            AttributeDef[] attrDefs = isRuntimeSQLGeneration() ? getAttributeDefs() : null; //  Tailor the where clause to the selected attributes...
            StmtWithBindVars stmtWithBindVars = mViewDef.getWhereClause(attrDefs, noUserParams, getSQLBuilder());
            defWhereClause = stmtWithBindVars.mStmt;
            // Later fragments must number their bind variables after the ones this clause
            // consumed, so the count is carried forward.
            noUserParams = stmtWithBindVars.mNoBindVars;
            if (defWhereClause != null && defWhereClause.length() > 0) {
                sqlBuffer.append(appendWhere ? " WHERE " : " AND ").append(defWhereClause);    
                appendWhere = false;
            } 
        }
        String clause = getWhereClause();
        if (clause != null && clause.length() > 0) {
            // The user clause is wrapped in parentheses so any OR inside it cannot combine with
            // the ANDed fragments around it.
            sqlBuffer.append(appendWhere ? " WHERE (" : " AND (").append(clause).append(")");    
            appendWhere = false;
        }
    
        if (mAllWhereFragments) {
        
            clause = getViewCriteriaClause(true);
            if (clause != null && clause.length() > 0) {
                sqlBuffer.append(appendWhere ? " WHERE (" : " AND (").append(clause).append(")");
                appendWhere = false;
            }
            
            // add any rowmatch based added stuff
            processViewCriteriaForRowMatch();

            if (mViewDef.isEffectiveDated()) {
                StringBuffer effDtClause = new StringBuffer(50);                      
                // The effective date fragment may add bind variables too, and the association
                // clause below is numbered from the updated count.
                noUserParams = buildEffectiveDateWhereClauseFragment(effDtClause, noUserParams);
    
                if (effDtClause.length() > 0) {
                    sqlBuffer.append(appendWhere ? " WHERE " : " AND ").append(effDtClause);
                    appendWhere = false;
                }
            }            
            
            clause = getAssociationClause(noUserParams);
            if (clause != null && clause.length() > 0) {
                sqlBuffer.append(appendWhere ? " WHERE " : " AND ").append(clause);
                appendWhere = false;
            }
        }
        recalcDefaultAssocConsistent();
        // Returns true only if at least one fragment was written.
        return !appendWhere; // true if any WHERE clauses were added
    }
    
    void processCacheFilters() {
        processViewCriteriaForRowMatch();
        processSortCriteria();
    }   
    
    void processViewCriteriaForRowMatch() {
        String clause = getViewCriteriaClause(false);
        if (clause != null && clause.length() > 0) {
                  
            if (Diagnostic.isOn()) {
                Diagnostic.println("VCs converted to RowMatch: " + clause);
            }
            RowMatch rowMatch = new RowMatch(clause);
            setRowMatchFromViewCriteria(rowMatch);
        } else setRowMatchFromViewCriteria(null);
    }

    /**
     *  Appends the ORDER BY clause of the query to the given buffer, built from the
     *  given default order by clause and the user order by clause.
     *  @param sqlBuffer buffer holding the SQL generated so far to be appended to
     *  @param defOrderByClause default order by clause
     *  @return true if any ORDER BY clause was appended.
     */
    protected boolean buildOrderByClause(StringBuffer sqlBuffer, String defOrderByClause) {
        boolean appendOrderBy = true;
            
        if (defOrderByClause != null && defOrderByClause.length() > 0) {
            sqlBuffer.append(" ORDER BY ").append(defOrderByClause);
            appendOrderBy = false;
        } 

        String orderByClause = getOrderByClause();
        if (orderByClause != null && orderByClause.length() > 0) {
            // The user clause follows the default one, separated by a comma, so the default
            // ordering takes priority.
            sqlBuffer.append(appendOrderBy ? " ORDER BY " : ", ").append(orderByClause);
            appendOrderBy = false;
        }
        return !appendOrderBy;

    }

   
    
    // Query specification APIs
    
    public void setQuery(String query) {
        // A view object that is the destination of a view link cannot take a user query
        for (int j = 0; j < this.mAssocRefs.size(); j++) {
            ViewLinkImpl vl = (ViewLinkImpl)this.mAssocRefs.get(j);
            if (vl.getDestination() == this) {
                throw new InvalidOperException(CSMessageBundle.class, "26016", new Object[] {getName()});
            }
        }

        // An empty query string is stored as null, the same as clearing the user query.
        if (query != null && query.length() == 0)
            query = null;

        this.mUserDefinedQuery = query;
        setQueryAsChanged(true);
    }

    public Object[] getParametersAsStorageTypes() {
        return getDefaultRowSet().getParametersAsStorageTypes();
    }
    
  

    // ---
    // Row creation helper methods
    // ---

    /**
     * This method returns the class object of the ViewRowImpl or one of its subclass
     * representing the rows of this view object. The view def is used to obtain the class.
     * 
     * @return the ViewRowImpl or subclass for this view object usage.
     */
    public Class getRowClass() {
        // Without a view definition, the plain ViewRowImpl class is used.
        if (getViewDef() == null) {
            return ViewRowImpl.class;
        }
        return getViewDef().getRowClass();
    }

    /**
     * Reads the discriminator column values from the result set or the initial values
     * and finds the view def matching them.
     */
    ViewDefImpl findViewDefFromDiscrVals(ResultSet resultSet, AttributeList initValues) {
        ViewDefImpl viewDef = getViewDef();
        AttributeDefImpl[] vDiscrCols = viewDef.getDiscrColumns();

        // The base definition is returned unchanged when there are no discriminator columns,
        // nothing to read values from, or no extended definitions to choose among.
        if (vDiscrCols == null || (resultSet == null && initValues == null) || !viewDef.hasExtendedDefObjects()) {
            return viewDef;
        }
        
        Object[] discrColVals = new Object[vDiscrCols.length];
        DBTransactionImpl trans = getDBTransactionImpl();
        int[] discrColLoadIndices = getDiscrColLoadIndices();

        boolean isDiscrColsEmpty = true;
        
        for (int k = 0; k < vDiscrCols.length; k++) {
            ViewAttributeDefImpl viewAttr = (ViewAttributeDefImpl)vDiscrCols[k];
            if (resultSet != null) {
                int loadIndex = discrColLoadIndices[k];
                if (loadIndex >= 0) {
                    // Load indices are 0-based but JDBC result set columns are 1-based, hence the
                    // +1. A column with index -1 is not read and its value stays null.
                    discrColVals[k] = viewAttr.loadFromResultSet(resultSet, loadIndex + 1, trans);
                }
            } else {
                Object discrVal;
                if ((discrVal = initValues.getAttribute(viewAttr.getName())) != null) {
                    discrColVals[k] = discrVal;
                }               
            }
            if (discrColVals[k] != null) {
                isDiscrColsEmpty = false;
            }       
        }
        
        ViewDefImpl discrVDef = (ViewDefImpl)viewDef.findDefForDiscrValues(discrColVals, true);
        if (discrVDef == null) {
            // Null is returned only when values came from a result set or at least one
            // discriminator value was given. The base definition is used only when the initial
            // values left every discriminator null.
            if (resultSet != null || !isDiscrColsEmpty) {
                String discrStr = null;
                if (Diagnostic.isOn()) {
                    discrStr = "Discr values: ";
                    for (int k = 0; k < discrColVals.length; k++) {
                        if (k > 0) {
                            discrStr += ",";
                        }
                        discrStr += discrColVals[k];
                    }
                    Diagnostic.println("ViewObjectImpl.findViewDefFromDiscrVals: returning null, no matching discrVals for " + getName());
                    Diagnostic.println("  " + discrStr);
                }     
                // Discriminator values are specified for some discr columns
                // But there are no matching base/extended view def for these
                // discr values.
                return null;
            } 
            // No discr vals are specified by the initial attribute value list.
            // Use the base definition implementation
            discrVDef = viewDef;
        }
        return discrVDef;
    }

    /**
     * Create a new instance of the specific ViewRowImpl class for this view object usage
     * if it exists or just a ViewRowImpl otherwise.
     * 
     * @param viewRowSet the ViewRowSet that the new row belongs to.
     * @param attrValList the initial attribute values for the row
     * @return the new row instance of the ViewRowImpl or a subclass of ViewRowImpl.
     */
    public ViewRowImpl createInstance(ViewRowSetImpl viewRowSet, AttributeList attrValList) {
        // Rows cannot be created on a read-only view object. The check comes before any definition
        // lookup.
        if (isReadOnly()) {
            throw new ReadOnlyViewObjectException(getName());
        }        
        ViewDefImpl viewDef = findViewDefFromDiscrVals(null, attrValList);
        ViewRowImpl row = null;
        if (viewDef == null) {
            // The discr column values do not match any view def.
            // We should use the base view def object.
            viewDef = getViewDef(); 
        }
        // A null result from the discriminator lookup falls back to the base definition, so a row
        // is always created.
        row = viewDef.newInstance(null, null, this, viewRowSet, attrValList);

        // Foreign key values from the row set are applied before callCreate. Finder views skip
        // this step.
        if (!viewDef.isFinderView()) {
            viewRowSet.initForeignKeyValues(row);
        }
        row.callCreate(attrValList);
        return row;
    }

    /**
     * Helper method to create a row from the given entities for entity-based view objects.
     * 
     * @param eoIndices the entity indices for the new view row.
     * @param entities the entity objects backing the new view row.
     */
    ViewRowImpl createInstanceWithEntities(int[] eoIndices, EntityImpl[] entities, ViewRowSetImpl viewRowSet,
                                           AttributeList attrValList) {
        ViewDefImpl viewDef = findViewDefFromDiscrVals(null, attrValList);
        ViewRowImpl row = null;
        if (viewDef == null) {
            // The discr column values do not match any view def.
            // We should use the base view def object.
            viewDef = getViewDef(); 
        }
        row = viewDef.newInstance(eoIndices, entities, this, viewRowSet, attrValList);
        row.callCreate(attrValList);
        return row;
    }

    /**
     * Create a new instance of the specific ViewRowImpl class for this view object usage
     * if it exists or just a ViewRowImpl otherwise.
     * 
     * @param resultSet the result set containing the data for the new row
     * object to be created.
     * @return the new row instance of the ViewRowImpl or a subclass of ViewRowImpl.
     */
    public ViewRowImpl createInstanceFromResultSet(QueryCollection qc, ResultSet resultSet) {
        return (createRowFromResultSet(qc, resultSet));
    }

    /**
     * Creates a blank row for the given collection.
     * 
     * @param qc Collection that is being iterated over
     */
    protected ViewRowImpl createNewRowForCollection(Object qc) {
        ViewDefImpl viewDef = getViewDef();
        return (viewDef.createBlankInstance( null, null, this, (QueryCollection) qc, null, null, false));
    }

    /**
     * Helper method for use in populating the collection attributes given the Row and
     * Attribute index.
     * 
     * @param row Row that is being populated
     * @param index attribute index
     * @param value Attribute value
     */
    protected void populateAttributeForRow(ViewRowImpl row, int index, Object value) {
        row.populateAttribute(index, value);
    }

    protected int[] getDiscrColLoadIndices() {
        AttributeDefImpl[] discrColumns = getViewDef().getDiscrColumns();
        // Computed once and cached. It stays null when the view definition has no discriminator
        // columns.
        if (discrColumns != null && this.mDiscrColLoadIndices == null) {
            this.mDiscrColLoadIndices = calcDiscrColLoadIndices(discrColumns, getAttributeDefs());
        }
        return this.mDiscrColLoadIndices;
    }

    /**
     * Maps each discriminator column to its 0-based position among the result set columns. Only
     * selected attributes of kind 0 or 1 take a column, so others are skipped when counting. For
     * example, with attributes A (kind 0, selected), B (kind 3) and C (kind 1, selected),
     * discriminator C gets index 1.
     */
    static int[] calcDiscrColLoadIndices(AttributeDefImpl[] discrColumns, AttributeDef attrDefs[]) {
        int[] discrColLoadIndices = new int[discrColumns.length];
        for (int j = 0; j < discrColumns.length; j++) {
            int indx = 0;
            boolean found = false;
            discrColLoadIndices[j] = -1; // if not found
            for (int j2 = 0; j2 < attrDefs.length; j2++) {
                AttributeDef attrDef = attrDefs[j2];
                byte kind = attrDef.getAttributeKind();
                // only selected attributes of kind 0 or 1 take a column in the result set
                if ((kind == 0 || kind == 1) && attrDef.isSelected()) {
                    if (attrDef == discrColumns[j]) {
                        found = true;
                        discrColLoadIndices[j] = indx;                        
                        break;
                    }
                    indx++;
                } else {
                    // A discriminator attribute that takes no result set column counts as found
                    // but keeps index -1. Only a name absent from the list trips the assertion.
                    if (attrDef == discrColumns[j]) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                Diagnostic.ASSERT(false, "Discr attr " + discrColumns[j].getName() + " not found in the attr list");
            }
        }
        return discrColLoadIndices;
    }

    protected ViewRowImpl createRowFromResultSet(Object qc, ResultSet resultSet) {
        // A null result set yields no row rather than an exception.
        if (resultSet == null)
            return null;
        ViewDefImpl viewDef = findViewDefFromDiscrVals(resultSet, null);
        ViewRowImpl row = null;
        if (viewDef == null) {
            // A null discriminator match falls back to the root view definition, as in
            // createInstance.
            viewDef = getViewDef();    // The discr column values do not match any view def; use the root view def object.
        }
        row = viewDef.createInstanceFromResultSet(this, (QueryCollection) qc, resultSet);
        return row;
    }

    /**
     * @return the number of entity definitions participating in this view definition.
     * @see EntityDefImpl
     */
    protected int getEntityDefCount() {
        return (getViewDef() == null ? 0 : getViewDef().getEntityDefCount());
    }

    /**
     * @return the entity definition by index.
     * @see EntityDefImpl
     */
    protected EntityDefImpl getEntityDef(int index) {
        return (getViewDef() == null ? null : getViewDef().getEntityDef(index));
    }

    /**
     * @return all the entity definitions participating in this view definition.
     * @see EntityDefImpl
     */
    protected EntityDefImpl[] getEntityDefs() {
        return (getViewDef() == null ? null : getViewDef().getEntityDefs());
    }

    /**
     * Returns a list of ordinals, for this ViewDef, of entityReferences that are
     * lock participants
     */
    protected int[] getLockParticipants() {
        int size = 0;
        EntityReference[] refs = getViewDef().getEntityReferences();
        if (refs != null) {
            for (int i = 0; i < refs.length; i++) {
                if (refs[i].isLockParticipant())
                    size++;
            }
        }

        int[] result = new int[size];

        // The array is filled from the end, so ordinals come out in descending order. Participants
        // at 0 and 2 give [2, 0]. The size > 0 test also stops the loop before touching refs when
        // refs is null.
        for (int i = 0; size > 0 && i < refs.length; i++) {
            if (refs[i].isLockParticipant())
                result[--size] = i;
        }
        return result;
    }

    /**
     * Returns a list of ordinals, for this ViewDef, of entityReferences that are
     * delete-participants
     */
    protected int[] getDeleteParticipants() {
        int size = 0;
        EntityReference[] refs = getViewDef().getEntityReferences();
        if (refs != null) {
            for (int i = 0; i < refs.length; i++) {
                if (refs[i].isDeleteParticipant())
                    size++;
            }
        }

        int[] result = new int[size];

        // Filled from the end as in getLockParticipants, so ordinals are in descending order.
        for (int i = 0; size > 0 && i < refs.length; i++) {
            if (refs[i].isDeleteParticipant())
                result[--size] = i;
        }
        return result;
    }

    /**
     * Returns a list of ordinals, for this ViewDef, of entityReferences that are
     * insert-participants
     */
    protected int[] getInsertParticipants() {
        int size = 0;
        EntityReference[] refs = getViewDef().getEntityReferences();
        if (refs != null) {
            for (int i = 0; i < refs.length; i++) {
                if (refs[i].isInsertParticipant())
                    size++;
            }
        }

        int[] result = new int[size];

        // Filled from the end as in getLockParticipants, so ordinals are in descending order.
        for (int i = 0; size > 0 && i < refs.length; i++) {
            if (refs[i].isInsertParticipant())
                result[--size] = i;
        }
        return result;
    }

    ArrayList getChangedAttrDefs() {
        return this.mChangedAttrDefs;
    }

    void addViewAttrDef(ViewAttributeDefImpl attr) {
        initViewAttributeDefImpls();
        // The new index is the current length, taken before addAttrDef grows the array, so it
        // equals the attribute's position in the array.
        int newAttrIndex = this.mAttrDefs.length;
        attr.setIndex(newAttrIndex);
        addAttrDef(attr);

        if (this.mChangedAttrDefs == null) {
            this.mChangedAttrDefs = new ArrayList(10);
        }
        this.mChangedAttrDefs.add(attr);
    }

    void addAttrDef(ViewAttributeDefImpl attr) {
        // The array is replaced by a copy one slot longer rather than grown in place. Updates hold
        // the sync lock, so the array and the name table change together.
        synchronized (getSyncLock()) {
            int noAttrDefs = this.mAttrDefs.length;
            ViewAttributeDefImpl[] newAttrDefs = new ViewAttributeDefImpl[noAttrDefs + 1];
            System.arraycopy(this.mAttrDefs, 0, newAttrDefs, 0, noAttrDefs);
            this.mAttrDefs = newAttrDefs;
            this.mAttrDefs[noAttrDefs++] = attr;
            
            if (this.mAttrDefsTab != null) {
                this.mAttrDefsTab.put(attr.getName(), attr);
            } else if (noAttrDefs > 15) {
                this.mAttrDefsTab = new HashMap(noAttrDefs*2);
                for (int j = 0; j < noAttrDefs; j++) {
                    this.mAttrDefsTab.put(this.mAttrDefs[j].getName(), this.mAttrDefs[j]);
                }
            }
            // Reallocated so its length matches the new attribute count.
            this.mChangedAttrIndices = new int[noAttrDefs];
            byte kind = attr.getAttributeKind();
            if (kind == 0 || 
                kind == 5 || 
                kind == 1 || 
                kind == 3) {
                // Map info is copied into this object's own array, so the array that came from the
                // view definition is left untouched.
                MapInfo[] mi = getMapInfo();
                if (mi != null) {
                    this.mMapInfo = new MapInfo[noAttrDefs];
                    System.arraycopy(mi, 0, this.mMapInfo, 0, mi.length);
                    // Slots between the old map info length and the new attribute are padded with
                    // (-1, -1). The last slot is filled below.
                    for (int j = mi.length; j < noAttrDefs -1; j++) {
                        this.mMapInfo[j] = new MapInfo(-1, -1);
                    }
                    int entIndex = -1;
                    int attrIndex = -1;
                    // Entity-mapped kinds point at their entity reference and entity attribute
                    // index. Kinds 1 and 3 take the next calculated attribute slot, and the
                    // calculated count is bumped.
                    if (kind == 0 || 
                        kind == 5) {
                        entIndex = attr.getEntityReference().getOrderIndex();
                        attrIndex = attr.getAttributeDefImpl().getIndex();
                    } else {
                        this.mCalcAttrCount = getCalculatedAttributeCount();
                        attrIndex = this.mCalcAttrCount;
                        this.mCalcAttrCount++;
                    }
                    this.mMapInfo[noAttrDefs-1] = new MapInfo(attrIndex, entIndex);
                }
            }
        }
    }
    
    /**
     * Replaces the named attribute definition by a copy with the personalization applied.
     * @param pAttr PDefAttribute
     */
    void personalizeAttributeDef(PDefAttribute pAttr) {
        AttributeDefImpl attrDef = (AttributeDefImpl) findAttributeDef(pAttr.getName());
        ViewAttributeDefImpl attrDefCopy =  new ViewAttributeDefImpl();
        attrDefCopy.cloneAttribute(attrDef);
        pAttr.applyAttributePersonalization(attrDefCopy);
        // The copy replaces the definition at the same index. The name table, when present, is
        // pointed at the copy too.
        this.mAttrDefs[attrDef.getIndex()] = attrDefCopy;
        if (this.mAttrDefsTab != null) {
            this.mAttrDefsTab.put(attrDefCopy.getName(), attrDefCopy);
        } 
    }
    
    /**
     * Hides the attribute by setting the attribute kind of its cloned definition to 99.
     * @param attrName String that holds name of the attribute that needs to be hidden.
     */
    public void hideAttributeDef(String attrName) {
        initViewAttributeDefImpls();
        ViewAttributeDefImpl vAttrDefInstance =
            (ViewAttributeDefImpl) findAttributeDef(attrName);
        // An attribute already of kind 99 is left alone. Otherwise the definition is cloned before
        // its kind is changed.
        if (vAttrDefInstance.getAttributeKind() != 99) {
            vAttrDefInstance = 
                ensureCloned(vAttrDefInstance);
            vAttrDefInstance.setAttributeKind((byte) 99);
        }
    }

    void removeAttrDef(AttributeDef attr) {
        synchronized (getSyncLock()) {
            for (int j = 0; j < this.mAttrDefs.length; j++) {
                if (attr == this.mAttrDefs[j]) {
                    ViewAttributeDefImpl[] newAttrDefs =
                        new ViewAttributeDefImpl[this.mAttrDefs.length - 1];
                    int j3 = 0;
                    // Every later attribute has its index decremented so that each index keeps
                    // matching its array position.
                    for (int j2 = 0; j2 < this.mAttrDefs.length; j2++) {
                        if (j2 != j) {
                            if (j2 > j) {
                                this.mAttrDefs[j2].mIndex--;
                            }
                            newAttrDefs[j3++] = this.mAttrDefs[j2];
                        }
                    }
                    this.mAttrDefs = newAttrDefs;
                    // When the removed attribute lies in the dynamic range, the dynamic count
                    // shrinks. When it lies before the range, the range shifts down one place.
                    if ((this.mDynAttrOffset >= 0) && (attr.getIndex() >= this.mDynAttrOffset)) {
                        this.mDynAttrCount--;
                    } else if (this.mDynAttrOffset > 0) {
                        this.mDynAttrOffset--;
                    }
                    if (this.mAttrDefsTab != null) {
                        this.mAttrDefsTab.remove(attr.getName());
                    }
                    // Only the first identical instance is removed. When none matches, nothing
                    // changes.
                    return;
                }
            }
        }
    }


    /**
     * Returns the attribute definitions of this view object.
     */
    public AttributeDef[] getAttributeDefs() {
        initViewAttributeDefImpls();
        return this.mAttrDefs;
    }

    public boolean isAttributeKey(AttributeDef attrDef) {
        if (this.mKeyAttrRefs == null) {
            return false;
        }
        
        for (int j = 0; j < this.mKeyAttrRefs.length; j++) {
            if (attrDef == this.mKeyAttrRefs[j]) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns the key attributes. With runtime SQL generation only the selected
     * key attributes are returned.
     */   
    public AttributeDef[] getKeyAttributeDefs() {
        initViewAttributeDefImpls();
        ViewAttributeDefImpl[] staticResult = this.mKeyAttrRefs;
        // Without runtime SQL generation the cached array itself is returned.
        if (!isRuntimeSQLGeneration()) {
            return staticResult;
        }
        // collect the selected key attributes
        ArrayList runtimeResult = new ArrayList();
        for (int i = 0; i < staticResult.length; i++) {
            // The cached key array is refreshed in place with the current definition of each name.
            // Only the selected ones are returned.
            staticResult[i] = (ViewAttributeDefImpl)findAttributeDef(staticResult[i].getName());
            if (staticResult[i].isSelected()) {
                runtimeResult.add(staticResult[i]);
            }
        }
        return (ViewAttributeDefImpl[])runtimeResult.toArray(new ViewAttributeDefImpl[0]);
    }

    private void invalidateRuntimeSQL() {
        // Cached select and from parts are cleared only under runtime SQL generation. The query is
        // then marked changed so it is rebuilt.
        if (isRuntimeSQLGeneration()) {
            this.mSelect = null;
            this.mFrom = null;
            setQueryChanged(true);
        }
    }

    /**
     * @return the alternate key def looked up in the view def.
     * @param keyName the name of the key
     */
    public KeyDef lookupAltKeyDef(String keyName) {
        return getViewDef().lookupAltKeyDef(keyName);
    }

    /**
     * @return the alternate key def found in the view def.
     * @param keyName the name of the key
     */
    public KeyDef findAltKeyDef(String keyName) {
        return getViewDef().findAltKeyDef(keyName);
    }
    
    /**
     * @return the alternate key or the primary key if keyName is null
     * @param keyName If null, the primary key is returned
     */
    public AttributeDef[] getAltKeyAttrDefs(String keyName) {
        // A null key name selects the primary key attributes.
        if (keyName == null) {
            return getKeyAttributeDefs();
        } 
        return getViewDef().getAltKeyAttrDefs(keyName);
    }

    /**
     * Return view attributes corresponding the entity attribute name passed in.
     * 
     * @param eoName
     * @param eoAttrName
     */
    public AttributeDef[] getAttrDefsForEntityAttr(String eoName, String eoAttrName) {
        int[] attrIndices = getAttrIndicesForEntityAttr(eoName, eoAttrName);
        AttributeDef[] viewAttrs = new AttributeDef[attrIndices.length];
        for (int j = 0; j < attrIndices.length; j++) {
                viewAttrs[j] = getAttributeDef(attrIndices[j]);
        }
        return viewAttrs;
    }

    /**
     * Return the attribute indices corresponding to the entity attribute name passed
     * in.
     * @param eoName the entity definition name.
     * @param eoAttrName the attribute name in the EO def.
     * @return an integer array of attrIndices mapping to the entity attribute. If there
     * aren't any attrIndices, then the array contains no elements.
     */
    public int[] getAttrIndicesForEntityAttr(String eoName, String eoAttrName) {
        EntityDefImpl entDef = EntityDefImpl.findDefObject(eoName);
        EntityDefImpl[] eoBases = getEntityDefs();
        if (eoBases == null || eoBases.length == 0) {
            return new int[0];
        }
        
        HashMap attrIndMap = null;
        
        for (int j = 0; j < eoBases.length; j++) {
            if (entDef.isBaseDefFor(eoBases[j])) {
                AttributeDefImpl entAttr = eoBases[j].getAttributeDefImpl(eoAttrName);
                int[] attrIndices = getViewDef().viewAttrsForEntityAttr(entAttr);
                // With a single entity base, the view definition's indices are returned directly.
                // Null is turned into an empty array.
                if (eoBases.length == 1) {
                    if (attrIndices == null) {
                        attrIndices = new int[0];
                    }
                    return attrIndices;
                }
                if (attrIndices != null) {
                    if (attrIndMap == null) {
                        attrIndMap = new HashMap(4);
                    }
                    
                    for (int j2 = 0; j2 < attrIndices.length; j2++) {
                        // The map is keyed by view attribute index, so an index reached through
                        // several entity bases is kept once.
                        attrIndMap.put(new Integer(attrIndices[j2]), entAttr);
                    }         
                }
            }
        }
 
        // Collect the attr indices in attribute order
        if (attrIndMap != null) {
            int[] attrIndices = new int[attrIndMap.size()];
            int attrCount = getAttributeCount();
            int attrIndx = 0; 

            // Scanning 0 to attrCount returns the indices in ascending attribute order.
            for (int j = 0; j < attrCount; j++) {
                if (attrIndMap.get(new Integer(j)) != null) {
                    attrIndices[attrIndx++] = j;
                }
            } 
            return attrIndices;
        }
        
        // No attr indices found.
        return new int[0];
    }

    /**
     * @return the number of calculated attributes for this view object.
     */
    public int getCalculatedAttributeCount() {
        // let the viewDef answer this if the VO hasn't made any changes 
        return this.mCalcAttrCount >= 0 ? this.mCalcAttrCount : getViewDef().getCalculatedAttributeCount();
    }

    public AttributeDefImpl[] getPrimaryKeys() {
        initViewAttributeDefImpls();
        return this.mKeyAttrRefs;
    }

    // Send an arraylist of names for the primary key attributes
    private ArrayList getKeyAttributeNames() {
        AttributeDef[] primaryKeys = getKeyAttributeDefs();
        ArrayList nameArray = new ArrayList(primaryKeys.length);
        for (int i = 0; i < primaryKeys.length; i++) {
            nameArray.add(primaryKeys[i].getName());
        }

        return nameArray;
    }

    private String mSelect;
    private String mFrom;
    protected ViewAttributeDefImpl[] mAttrDefs;
    private ArrayList mChangedAttrDefs;
    protected ViewDefImpl mViewDef;
    protected ArrayList mAssocRefs;
    protected HashMap mAttrDefsTab;
    private boolean mAllWhereFragments;
    protected ViewAttributeDefImpl[] mKeyAttrRefs;
    protected int[] mChangedAttrIndices;
    protected String mUserDefinedQuery;
    private MapInfo [] mMapInfo;
    private int mDynAttrCount;
    private int mDynAttrOffset;
    private int[] mDiscrColLoadIndices;
    private int mCalcAttrCount;
    
    final MapInfo[] getMapInfo() {
        // Once addAttrDef has built an object-level copy, it is returned. Otherwise the view
        // definition's map info is used.
        if (this.mMapInfo != null) {
            return this.mMapInfo;
        }
        if (getViewDef() == null) {
            return null;
        }
        return mViewDef.getMapInfo();
    }
}
