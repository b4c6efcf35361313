package oracle.jbo.server;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import oracle.jbo.AttributeDef;
import oracle.jbo.InvalidSortCriteriaAttrException;
import oracle.jbo.Row;
import oracle.jbo.RowMatchBindValueSupplier;
import oracle.jbo.RowSet;
import oracle.jbo.SortCriteria;
import oracle.jbo.StructureDef;
import oracle.jbo.VariableValueManager;
import oracle.jbo.ViewCriteriaManager;
import oracle.jbo.ViewObject;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JboNameUtil;
import oracle.jbo.common.VariableImpl;
import oracle.jbo.common.ViewCriteriaClauseBuilder;
import oracle.jbo.common.ViewObjectDynAttr;
import oracle.jbo.common.ViewObjectSubclassDef;
import oracle.jbo.common.ws.WSRowSetIteratorMarshaller;
import oracle.jbo.common.ws.WSRowSetMarshaller;

public class ViewObjectImpl extends ComponentObjectImpl implements ViewCriteriaClauseBuilder, RowMatchBindValueSupplier,
                                                                  ViewCriteriaManager, ViewObjectDynAttr,
                                                                  WSRowSetIteratorMarshaller, WSRowSetMarshaller,
                                                                  TransactionPostListener, TransactionListener,
                                                                  EntityListener, ViewObject {

    /**
     *  Returns the StructureDef describing the attributes of rows of the given view
     *  definition, with this ViewObject's changed attribute definitions applied.
     *  The result is cached per view definition. Returns this instance when
     *  viewDef is null.
     */
    StructureDef getSubclassDef(ViewDefImpl viewDef) {
        // The result is cached per view definition. When there are no changed attribute
        // definitions, a null list is passed on.
        if (viewDef == null) 
            return this;
        if (mSubclassDefs == null)
            mSubclassDefs = new HashMap(4);
        StructureDef strDef = (StructureDef)mSubclassDefs.get(viewDef);
        ArrayList modAttrDefs = null;
        
        if (strDef == null) {
            if (mChangedAttrDefs != null) {
                AttributeDef[] attrDefs = viewDef.getAttributeDefs();
                modAttrDefs = new ArrayList(attrDefs.length + mChangedAttrDefs.size());
                for (int j = 0; j < attrDefs.length; j++) {
                    modAttrDefs.add(attrDefs[j]);
                }
                for (int j = 0; j < mChangedAttrDefs.size(); j++) {
                    ViewAttributeDefImpl changedAttrDef = (ViewAttributeDefImpl)mChangedAttrDefs.get(j);
                    // A kind-99 attribute is not appended. It replaces a copy of the like-named
                    // view definition attribute, only the first name match is replaced, and
                    // nothing is added when no name matches.
                    if (changedAttrDef.getAttributeKind() == 99) {
                        for (int k = 0; k < modAttrDefs.size(); k++ ) {
                            ViewAttributeDefImpl attrDef = (ViewAttributeDefImpl)modAttrDefs.get(k);
                            if (attrDef.getName().equals(changedAttrDef.getName()))  {
                                // The copy keeps the attribute object from the view definition
                                // unchanged. Only the copy carries kind 99.
                                ViewAttributeDefImpl attrDefCopy = new ViewAttributeDefImpl();
                                attrDefCopy.cloneAttribute(attrDef);
                                attrDefCopy.setAttributeKind((byte) 99);
                                modAttrDefs.set(k, attrDefCopy);                            
                                break;
                            }
                        }
                    } else {
                        ViewAttributeDefImpl attrDefCopy = new ViewAttributeDefImpl();
                        attrDefCopy.cloneAttribute(changedAttrDef);
                        // The index equals the attribute's position in the list. With 5 view
                        // definition attributes, the first appended one gets index 5.
                        attrDefCopy.setIndex(modAttrDefs.size());
                        modAttrDefs.add(attrDefCopy);
                    }
                }
            }
            strDef = new ViewObjectSubclassDef(this, viewDef, modAttrDefs);
            mSubclassDefs.put(viewDef, strDef);
        }
        return strDef;
    }


    /* bind the passed in list of params to the prepared statement stmt */ 
    protected void bindParametersForCollection(QueryCollection qc, Object[] params, PreparedStatement stmt) throws SQLException {
        if (Diagnostic.isOn() && qc!=null && qc.getViewObjectImpl()!=null) {
            Diagnostic.println("Bind params for ViewObject: " + qc.getViewObjectImpl().getName());
            if (!qc.getRowSetImpl().isDefaultRS()) Diagnostic.println("For RowSet : " + qc.getRowSetImpl().getName());
        }
        getSQLBuilder().bindParametersForStmt(getBindingStyle(), params, stmt);
        if (qc!=null && qc.isRangePaging()) {
            // Range-paging binds follow the user parameters. With 3 params they start at position
            // 4, and with null params at position 1.
            qc.getViewObjectImpl().bindRangePagingParams(stmt, ((params!=null?params.length:0)+1), qc.mPageStart, qc.mPageSize);
        }
    }
    
    /**
     * A name starting with a digit is read as a 1-based position: "2" reads parameter index 1. In
     * named mode (style 2), where-clause params are [name, value] pairs, and the first name match
     * wins.
     */
    public Object getRowMatchBindValue(Row row, String varName) {
        char ch = varName.charAt(0);
        QueryCollection qc = ((ViewRowImpl)row).getQueryCollection(); 
        // If positional bind param we can handle here
        if (ch >= '0' && ch <= '9') {
            // Must be positional:
            int bindIndex = new Integer(varName).intValue()-1;
            return qc.getRowFilter().getParamValues()[bindIndex];
        // Else we can only handle named variables if we are in named mode:
        } else if (getBindingStyle() == 2) {
            RowFilter filter = qc.getRowFilter();
            if (filter != null) {
                Object[] params = qc.getRowFilter().getWhereClauseParams();
                if (params != null) {
                    for (int j=0; j<params.length; j++) {
                        Object[] ent = (Object[])params[j];
                        if (varName.equals(ent[0])) {
                            return ent[1];
                        }
                    }
                }
            }
        }
        // Reached when no named where-clause param matched or the binding style is not 2. The row
        // set's variable manager supplies the value.
        return qc.getRowSetImpl().ensureVariableManager().getVariableValue(varName);
    }

    /**
     * Creates a copy of the data of the default row set.
     */
    public RowSet deepCopy(HashMap voAttrMap, long options) {
        return getDefaultRowSet().deepCopy(voAttrMap, options);
    }

    /**
     * For effective-dated entities in an ANSI outer join, the date condition goes into that join's
     * ON clause rather than the WHERE clause. Each such entity takes the next bind index counting
     * from noUserParams, and the last index used is returned.
     */
    protected int buildEffectiveDateFromClauseFragment(StringBuffer fromClause, int noUserParams) {
        EntityReference[] eRefs = mViewDef.getEntityReferences();
        int bindIndex = noUserParams;
        boolean bNamedClauseParamAdded = false;
        boolean isAnsiJoins = isAnsiJoinSyntaxUsed();                
        int bindingStyle = getBindingStyle();
        String effDtBindVarName = JboNameUtil.getDefaultBindingName(mViewDef.getEffectiveDateTransientAttrName());
        if (bindingStyle == 2) {
            VariableValueManager varMgr = getVariableManager();
            if (varMgr != null && 
                varMgr.lookupVariable(effDtBindVarName) != null) {
                bNamedClauseParamAdded = true;
            }
        }
        for (int i=0; i<eRefs.length; i++) {
            EntityDefImpl entityDef = eRefs[i].getEntityDef();
            boolean isOuterParticipant = isEntityOuterJoinParticipant(eRefs, i);
            if (entityDef.isEffectiveDated() && 
                (isOuterParticipant && isAnsiJoins)) {
                // DOTALL lets the pattern match across line breaks. The pattern requires " JOIN ",
                // then this entity's alias, then "ON (" and a closing parenthesis, anywhere in the
                // from clause.
                Pattern eRefOnClausePattern = Pattern.compile(".* JOIN " +
                                                              ".* " + eRefs[i].getName() + "\\s* ON\\s*\\(.*\\).*",
                                                              Pattern.DOTALL);

                Matcher matcher = eRefOnClausePattern.matcher(fromClause);
                if (matcher.matches()) {
                    // found a match: the 'JOIN .. ON (...)' clause for an 'effective dated entity' 
                    bindIndex++;
                    // In named mode the effective-date variable is defined at most once and hidden
                    // from display. If it already exists, it is reused and not redefined.
                    if (bindingStyle == 2 && !bNamedClauseParamAdded) {
                        // add the effective date named bind param
                        defineNamedWhereClauseParam(effDtBindVarName, null, null);
                        Object effDtVariable = getVariableManager().lookupVariable(effDtBindVarName);
                        if (effDtVariable != null && effDtVariable instanceof VariableImpl) {
                          ((VariableImpl)effDtVariable).setProperty("DISPLAYHINT", "Hide");
                        }
                        bNamedClauseParamAdded = true;
                    }
                    StringBuffer effDtClause = new StringBuffer();
                    buildEffectiveDateClauseFragment(effDtClause,
                                                     eRefs[i], effDtBindVarName, bindIndex, false);
                    effDtClause.insert(0, " AND ");
                    // matches() spans the whole buffer, so end()-1 is the position just before its
                    // last character. The fragment goes in there, so it lands inside the ON
                    // parenthesis when the from clause ends with that ON clause.
                    fromClause.insert(matcher.end() - 1, effDtClause);
                }
            }
        }
        return bindIndex;
    }

    /**
     * Handles the effective-dated entities that the ON-clause variant skips: those not in an outer
     * join, or those in one without ANSI syntax. For the latter, Oracle "(+)" markers are added.
     * Returns the last bind index used.
     */
    protected int buildEffectiveDateWhereClauseFragment(StringBuffer effDtClause, int noUserParams) {
        EntityReference[] eRefs = mViewDef.getEntityReferences();
        int bindIndex = noUserParams;
        boolean bNamedClauseParamAdded = false;
        boolean isAnsiJoins = isAnsiJoinSyntaxUsed();                
        int bindingStyle = getBindingStyle();
        String effDtBindVarName = JboNameUtil.getDefaultBindingName(mViewDef.getEffectiveDateTransientAttrName());
        if (bindingStyle == 2) {
            VariableValueManager varMgr = getVariableManager();
            if (varMgr != null && 
                varMgr.lookupVariable(effDtBindVarName) != null) {
                bNamedClauseParamAdded = true;
            }
        }
        for (int i=0; i<eRefs.length; i++) {
            EntityDefImpl entityDef = eRefs[i].getEntityDef();
            boolean isOuterParticipant = isEntityOuterJoinParticipant(eRefs, i);
            if (entityDef.isEffectiveDated() &&
                (!isOuterParticipant || !isAnsiJoins)) {
                // add the effective date named bind param
                bindIndex++;
                if (bindingStyle == 2 && !bNamedClauseParamAdded) {
                    defineNamedWhereClauseParam(effDtBindVarName, null, null);
                    Object effDtVariable = getVariableManager().lookupVariable(effDtBindVarName);
                    if (effDtVariable != null && effDtVariable instanceof VariableImpl) {
                        ((VariableImpl)effDtVariable).setProperty("DISPLAYHINT", "Hide");
                    }
                    bNamedClauseParamAdded = true;
                }
                buildEffectiveDateClauseFragment(effDtClause,
                                                 eRefs[i], effDtBindVarName, bindIndex, isOuterParticipant);
            }
        }
        return bindIndex;
    }

    /**
     * Appends a fragment such as "(?3 BETWEEN Emp.START_COL(+) AND Emp.END_COL(+))" for style 0
     * with bindIndex 3 and outer-join syntax. Style 1 gives ":3", and style 2 gives ":" plus the
     * variable name. It is joined to earlier text with " AND " when the buffer is not empty.
     */
    private void buildEffectiveDateClauseFragment(StringBuffer clause, EntityReference eRef,
                                                  String effDtBindVarName, int bindIndex,
                                                  boolean addOracleOuterJoinSyntax) {
        int bindingStyle = getBindingStyle(); 
        EntityDefImpl entityDef = 
            eRef.getEntityDef();
        if (clause.length() > 0) {
            clause.append(" AND ");
        }
        clause.append("(");
        if (bindingStyle == 2) {
            clause.append(":");
            clause.append(effDtBindVarName);
        } else if (bindingStyle == 1) {
            clause.append(":");
            clause.append(bindIndex);
        } else if (bindingStyle == 0) {
            clause.append("?");
            clause.append(bindIndex);
        }
        clause.append(" BETWEEN ");
        clause.append(eRef.getName() + "." + entityDef.getEffectiveStartDateAttr().getColumnName());
        if (addOracleOuterJoinSyntax) {
            clause.append("(+)");
        }

        clause.append(" AND ");
        clause.append(eRef.getName() + "." + entityDef.getEffectiveEndDateAttr().getColumnName());
        if (addOracleOuterJoinSyntax) {
            clause.append("(+)");
        }
        clause.append(")");
    }

    private boolean isAnsiJoinSyntaxUsed() {
        EntityReference[] eoRefs = mViewDef.getEntityReferences();
        String fromClause = mViewDef.getFromClause();
        // Needs more than one entity reference. "OUTER JOIN" or "INNER JOIN" is matched
        // case-sensitively and only when it does not start the from clause.
        if (eoRefs != null && eoRefs.length > 1 && fromClause != null &&
            (fromClause.indexOf("OUTER JOIN") > 0 || fromClause.indexOf("INNER JOIN") > 0)) {
            return true;
        }
        return false;
    }

    /**
     * @param   entityIndex index of the entity reference to be checked
     * @return  true if the specific entity is participating in an Outer Join
     **/
    static boolean isEntityOuterJoinParticipant(EntityReference[] eoRefs, int entityIndex) {
        if (eoRefs != null && entityIndex < eoRefs.length) {
            EntityReference eRef = eoRefs[entityIndex];
            int joinType = eRef.getJoinType();
            if (joinType == 2 ||
                    joinType == 4)
                return true;
            EntityAssociationReference[] assocRefs = eRef.getAssociationReferences();
            if (assocRefs != null) {
                for (int i=0; i<assocRefs.length; i++) {
                    EntityReference otherEntityRef = null;
                    // need to check the type of join the other entity of the
                    // association is involved in:
                    if (assocRefs[i].getEntityReference() == eRef) {
                        otherEntityRef = assocRefs[i].getOtherEntityReference();
                    } else {
                        otherEntityRef = assocRefs[i].getEntityReference();
                    }
                    if (otherEntityRef != null &&
                            (otherEntityRef.getJoinType() == 3 ||
                             otherEntityRef.getJoinType() == 4 ))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    
    protected ViewDefImpl mViewDef;

    protected String mOrderBy; 
    
    /**
     * Gets the current sort column in cache. May not be applied yet.
     */
    public SortCriteria[] getDBSortCriteria() {
      return mDBSortCriteria;
    }

    /**
     * A null argument records that the criteria were removed. mOrderBy is cleared so the order-by
     * is built again from the new criteria.
     */
    public void setDBSortCriteria(SortCriteria[] sortCriteria) {
        if (sortCriteria == null) mDBSortCriteriaRemoved = true;
        mOrderBy = null;
        mDBSortCriteria = sortCriteria;
        setQueryAsChanged(true);
    }

    /**
     * Converts a SortCriteria[] to an order-by String, or null when there are no criteria.
     */
    private String convertSortCriteriaToString(SortCriteria[] criteria) {
        String orderStr = null;
        if (criteria != null && criteria.length > 0) {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < criteria.length; i++) {
                AttributeDef vAttrDefUniversal = mViewDef.findAttributeDef(criteria[i].getAttributeName());
                if(vAttrDefUniversal.getAttributeKind() != 0) {
                    throw new InvalidSortCriteriaAttrException(vAttrDefUniversal.getName());
                }
                if (i > 0) buf.append(", ");
                String colName = vAttrDefUniversal.getColumnNameForQuery();
                if (criteria[i].isCaseSensitive())
                    buf.append(colName);
                else
                    buf.append("UPPER(").append(colName).append(')');
                if (criteria[i].isDescending())
                    buf.append(" DESC");
            }
            orderStr = buf.toString();
        }
        return orderStr;
    }

    public boolean isRuntimeSQLGeneration() {
        // Returns false when no view definition is set.
        return mViewDef != null ? mViewDef.isRuntimeSQLGeneration() : false;
    }
    
    public boolean isSelectAllAttributes() {
      return mViewDef.isSelectAllAttributes();
    }

    private HashMap mSubclassDefs;
    private ArrayList mChangedAttrDefs;
    private SortCriteria[] mDBSortCriteria;
    // Set when the DB sort criteria have been removed
    private boolean mDBSortCriteriaRemoved;

    /**
     * Checks whether a search word (table alias) appears as a token in a string,
     * that is, preceded and followed by the start or end of the string, whitespace,
     * a double quote or a comma, with matching quoting on both sides.
     * @param line - target string to search in
     * @param word - the delimited token to search for
     */
    public static boolean containsTableAlias(String line, String word) {
        if (word.length() > 0 ) {
            int start = 0;
            for (;;) {
                int f = line.indexOf(word, start);  // case-sensitive search for the token
                if (f == -1) return false;  
                boolean startQuote[] = new boolean[1]; // used to check if the occurrence is quoted
                if (f == 0 || isTableAliasDelimeter(line.charAt(f-1), startQuote)) {  // check if delimited at start
                    int g = f + word.length();
                    boolean endQuote[] = new boolean[1]; // used to check if the occurrence is quoted
                    if ((g == line.length() || isTableAliasDelimeter(line.charAt(g), endQuote)) && // check if its not like 'paidamount' : PAID was found
                        startQuote[0] == endQuote[0]) // check quote enclosure --> "ATTR", but alias is ENT
                        return true;
                }
                // The search restarts word.length() past the previous start, not past the last
                // hit, so the same hit can be examined again until start moves beyond it.
                start += word.length();   // next try: further along the string
            }
        }
        return false; // empty word never matches
    }

    /**
     * Checks if a character can be treated as a delimiter for the search token.
     * @param c - the character that might be a delimiter
     * @param isDblQuote - out flag, set to whether c is a double quote
     * @return whether c is a delimiter
     */
    static boolean isTableAliasDelimeter(char c, boolean[] isDblQuote) {
        isDblQuote[0] = c=='"';
        return (Character.isWhitespace(c) || c =='"' || c ==','); 
    }
}
