package oracle.jbo.server;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import oracle.jbo.AttributeDef;
import oracle.jbo.CSMessageBundle;
import oracle.jbo.DMLException;
import oracle.jbo.Row;
import oracle.jbo.RowMatchBindValueSupplier;
import oracle.jbo.SQLStmtException;
import oracle.jbo.SortCriteria;
import oracle.jbo.ViewCriteria;
import oracle.jbo.ViewCriteriaManager;
import oracle.jbo.ViewCriteriaRow;
import oracle.jbo.ViewObject;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.EventGroup;
import oracle.jbo.common.InstrumentedEvent;
import oracle.jbo.common.ViewCriteriaClauseBuilder;
import oracle.jbo.common.ViewObjectDynAttr;
import oracle.jbo.common.ws.WSRowSetIteratorMarshaller;
import oracle.jbo.common.ws.WSRowSetMarshaller;

public class ViewObjectImpl
  extends ComponentObjectImpl
  implements ViewCriteriaClauseBuilder,
             RowMatchBindValueSupplier, ViewCriteriaManager,
             ViewObjectDynAttr,
             WSRowSetIteratorMarshaller, WSRowSetMarshaller,
             TransactionPostListener, TransactionListener, EntityListener, ViewObject {

  protected ViewDefImpl mViewDef;
  private int mSelectFlags;
  private int mFromFlags;
  protected ArrayList mAssocRefs;
  protected String mOptimizerHint;

  /**
   * from clause fragment for combined assoc refs
   */
  protected String mAssocFromClause;

  /**
   * User Defined Query String
   */
  protected String mUserDefinedQuery;

  private SortCriteria[] mDBSortCriteria;


  /**
   *  When set, the DBSortCriteria defined in the ViewDefImpl is not used
   *  to build the ORDER BY of the SQL.
   * */
  private boolean mDBSortCriteriaRemoved;

  private String mSelect, mFrom;
  protected String mWhere;
  private boolean mNestedSelectForFullSql;
  private int mViewLinkAccessorRetained;
  protected ViewAttributeDefImpl[] mAttrDefs;
  private int mFullSqlMode;
  private int mInitSQLStmtBufLen;
  private ViewLinkAccessorInfo mViewLinkAccessorInfo;
  private boolean mIsForScan;

  /**
   * Adds a passivatable dynamic attribute holding the retained accessor result
   * for each view link accessor attribute that does not have one yet.
   */
  void processViewLinkAccessors() {
    ViewAttributeDefImpl[] attrDefs = getViewAttributeDefImpls();
    for (int i = 0; i < attrDefs.length; i++) {
      ViewAttributeDefImpl viewAttrDef = attrDefs[i];
      int attrKind = viewAttrDef.getAttributeKind();
      // Only attributes of kind 2 or 6 get a result attribute. An existing one is kept, so
      // repeated calls add nothing.
      if (attrKind == 2 ||
          attrKind == 6) {
        String dynAttrName = vlAccResultAttrName(viewAttrDef);
        ViewAttributeDefImpl vlAccResultAttr = (ViewAttributeDefImpl)lookupAttributeDef(dynAttrName);
        if (vlAccResultAttr == null) {
          vlAccResultAttr = (ViewAttributeDefImpl)addDynamicAttribute(dynAttrName);
          // prepare the main domain class for the these dynamic view attributes
          vlAccResultAttr.mJavaType = RetainAccessorDomain.class;
          // setup the passivatability of the transient attribute flag on the attribute
          setPassivatableTransientAttribute(vlAccResultAttr, true);
        }
      }
    }
  }

  public boolean isViewLinkAccessorRetained() {
    // -1 means unset and defers to the view definition, while 1 and 0 are explicit true and false.
    // The setter never restores -1.
    return (mViewLinkAccessorRetained == -1 ?
            getViewDef().isViewLinkAccessorRetained() : (mViewLinkAccessorRetained == 1));
  }


  public void setViewLinkAccessorRetained(boolean b) {
    mViewLinkAccessorRetained = (b ? 1 : 0);
    if (b) {
      // process any viewlinkaccessors we retained,
      // and add accessor attributes as necessary
      processViewLinkAccessors();
    }
  }
  public String getQuery() {
    // The default row set's parameter count is passed so generated binds are numbered after the
    // caller's; this builds the full, non-count query.
    return buildQuery(getDefaultRowSet().getWhereClauseParams().length, false);
  }

  /**
   * Gets the Query hint or null if not set.
   *
   * @return String representing the users query hint
   */
  public String getQueryHint() {
    return mOptimizerHint;
  }

  /**
   * Sets the Query hint or null if not set.
   *
   * @param queryHint String representing the users query hint
   */
  public void setQueryHint(String queryHint) {
    mOptimizerHint = queryHint;
  }

  /**
   * Estimates the initial buffer size for building the query statement.
   */
  private int computeInitSQLStmtBufLen(int noUserParams, 
                                       String selClause, 
                                       String fromClause,
                                       StmtWithBindVars boundStmt) {

    ViewDefImpl viewDef = getViewDef();
    // set the initial guess for String buffer size by adding size of SELECT and FROM clauses
    int initBufLen = (boundStmt != null ? boundStmt.mStmt.length()
                                        : (selClause.length() + fromClause.length()));
    // The 40 covers the keywords, and each extra clause adds its own length plus slack. For
    // example, select 50, from 30, hint 12 and a 40 character where clause give 80 + 40 + 12 + 50
    // = 182.
    initBufLen += 40; // add some space for SELECT, FROM and WHERE keywords.

    // add space for optimizer hint if any
    if (mOptimizerHint != null)
      initBufLen += mOptimizerHint.length();

    // Attribute definitions are passed only when SQL is generated at runtime.
    AttributeDef[] attrDefs = isRuntimeSQLGeneration() ? getAttributeDefs() : null;
    StmtWithBindVars clauseWithBindVars =
      viewDef.getWhereClause(attrDefs, noUserParams, getSQLBuilder());
    String clauseStr = clauseWithBindVars.mStmt;
    int clauseLen = 0;
    if (clauseStr != null && (clauseLen = clauseStr.length()) > 0)
      initBufLen += (10 + clauseLen); // add 10 for AND ORs etc.

    clauseStr = getWhereClause();
    if (clauseStr != null && (clauseLen = clauseStr.length()) > 0)
      initBufLen += (10 + clauseLen); // add 10 for AND ORs etc.

    String[] applyVCNames = getApplyViewCriteriaNames();
    if (applyVCNames != null && applyVCNames.length > 0) {
      // The applied criteria clause adds its length plus 20.
      clauseStr = getViewCriteriaClause(true);
      if (clauseStr != null)
        initBufLen += (20 + clauseStr.length());
    }

    // add WHERE clause buffer space necessary for effective dating conditions
    if (viewDef.isEffectiveDated()) {
      // regardless of the ANSI Join syntax property
      StringBuffer effDtClause = new StringBuffer(30);
      buildEffectiveDateWhereClauseFragment(effDtClause, noUserParams);
      initBufLen += effDtClause.length();
    }

    // 60 characters are reserved for each association reference and for each attribute of the view
    // link's destination or other end.
    if (mAssocRefs != null) {
      // add space required for additional tables and the join conditions if any
      initBufLen += mAssocRefs.size() * 60;
    }

    if (!AssociationDefImpl.isAssocWhereEarlySet() && 
        mViewLinkAccessorInfo != null && !mIsForScan) {
      AssociationEnd assocEnd =
        (mViewLinkAccessorInfo.mViewLinkDef != null) ? mViewLinkAccessorInfo.mViewLinkDef.getDestinationEnd() :
        mViewLinkAccessorInfo.mAccessorDef.getOtherAssociationEnd();
      if (assocEnd != null) {
        AttributeDef[] assocEndAttrDefs = assocEnd.getAttributeDefImpls();
        if (assocEndAttrDefs != null) {
          initBufLen += assocEndAttrDefs.length * 60;
        }
      }
    }

    // Only one ORDER BY is counted: the instance clause, or else the definition's.
    clauseStr = getOrderByClause();
    if (clauseStr != null && (clauseLen = clauseStr.length()) > 0)
      initBufLen += (10 + clauseLen);
    else {
      clauseStr = viewDef.getOrderByClause();
      if (clauseStr != null && (clauseLen = clauseStr.length()) > 0)
        initBufLen += (10 + clauseLen); // add 10 for ORDER BY
    }
    return initBufLen;
  }

  private void processAttrsForQuery() {
    // If this VO doesnt have runtime sql then it doesnt matter
    if (!isRuntimeSQLGeneration())
      return;

    // make sure we've setup all the entity usages...
    initViewAttributeDefImpls();

    // There is nothing to reconcile when select, from and where are all already set.
    if (mSelect != null && mFrom != null && mWhere != null) {
      return;
    }
    // Keeps track of the attributes that need to be in the query.
    // HashSet of Strings (the attribute names);
    HashSet criteriaList = new HashSet();
    // The set gathers attribute names from the applied criteria and from the view object and view
    // link required criteria.
    if ( getViewCriteriaManager() != null ) {
      ViewCriteria[] applyViewCriteria = getApplyViewCriterias(0);
      for ( int i = 0; i < applyViewCriteria.length; i++ ) {
        traverseViewCriteria( applyViewCriteria[i], criteriaList );
      }
      traverseViewCriteria( getViewCriteriaManager().getViewObjectReqdVC(), criteriaList );
      traverseViewCriteria( getViewCriteriaManager().getViewLinkReqdVC(), criteriaList );
    }

    // The instance sort criteria take precedence over the definition's.
    if (mDBSortCriteria != null){
      traverseSortCriteria(mDBSortCriteria, criteriaList);
    }else if (getViewDef().getDBSortCriteria() != null){
      traverseSortCriteria(getViewDef().getDBSortCriteria(), criteriaList);
    }

    // we need to confirm if this attribute will be part of the where/order by clause
    for (int i = 0; i < mAttrDefs.length; i++) {
      ViewAttributeDefImpl vAttrDefInstance = mAttrDefs[i];

      // test if the criteria mentioned the attribute
      boolean isInWhereOrderGroup = criteriaList.contains(vAttrDefInstance.getName());

      // well, if we need to flip the switch, then let's do the work
      if (vAttrDefInstance.isInWhereOrderGroup() != isInWhereOrderGroup) {
        // Only attributes whose flag must change are touched, and the change goes through
        // ensureCloned.
        vAttrDefInstance = (ViewAttributeDefImpl) ensureCloned(vAttrDefInstance);
        vAttrDefInstance.setInWhereOrderGroup(isInWhereOrderGroup);
      }
    }

  }


 /*
  * Collects the names of the attributes that have values in the criteria rows,
  * recursing into nested view criteria.
  */
  private void traverseViewCriteria(ViewCriteria vc, HashSet attrs) {
    if (vc == null)
      return;

    for (int j = 0; j < vc.size(); j++) {
      Object elem = vc.get(j);
      if (elem instanceof ViewCriteriaRow) {
         ViewCriteriaRow vcRow = (ViewCriteriaRow)elem;
        if (vcRow != null) {
          String[] attrNames = vcRow.getAttributeNames();
          Object[] attrValues = vcRow.getAttributeValues();

          for (int k = 0; k < attrNames.length; k++){
            // Only attributes with a non-null value count. In cache mode their backward
            // dependencies are added too.
            if ( attrValues[k] != null ) {
                attrs.add(attrNames[k]);
                 // if the criteria we are testing has CRITERIA_MODE_CACHE too
                 // also get the dependend backwards attributes
                 if ((vc.getCriteriaMode() & ViewCriteria.CRITERIA_MODE_CACHE) != 0) {
                   attrs.addAll(getBackwardDependencies(attrNames[k]));
                 }
            }
          }
        }
      } else if (elem instanceof ViewCriteria) {
        // Nested criteria are walked recursively into the same set.
        traverseViewCriteria((ViewCriteria)elem, attrs) ;
      }
    }
  }


  private void traverseSortCriteria(SortCriteria[] sortCriteria, HashSet attrs ){
    getViewDef();

    if (sortCriteria != null && sortCriteria.length > 0) {
      for (int i = 0; i < sortCriteria.length; i++) {
        String strAttrName = sortCriteria[i].getAttributeName();
        // look the attribute up in the view definition
        AttributeDef vAttrDefUniversal = mViewDef.findAttributeDef(strAttrName);

        // Only sort attributes of kind 0 are added.
        if (vAttrDefUniversal.getAttributeKind() == 0) {
          attrs.add(strAttrName);
        }
      }
    }
  }

  /**
   * Build a row count sub-query, joined through the given accessor if any
   *
   * @param attrsToSelect
   * @param whereClause
   * @param accessor
   * @return the subquery
   */
  public String buildSubquery(AttributeDef[] attrsToSelect,
                              String whereClause, AttributeDef accessor) {
    // With attrsToSelect null the subquery selects the constant 1. Otherwise selClause stays null
    // and buildQuery builds the normal select list.
    String selClause = null;
    // if caller did not specify attributes to select, then select 1
    if (attrsToSelect == null)
      selClause = "1";

    // if accessor passed in, include specified join
    if (accessor != null) {
      String joinClause = ((ViewAttributeDefImpl)accessor).buildJoinClause();
      // The join clause is wrapped in parentheses so an OR inside it cannot combine with the
      // caller's condition.
      if (whereClause != null && whereClause.length() != 0)
        whereClause = whereClause + " AND (" + joinClause + ")";
      else
        whereClause = joinClause;
    }
    // forRowCount is true, so there is no ORDER BY and no range paging; bind numbering starts from
    // 0.
    return buildQuery(0, true, selClause, whereClause);
  }


  protected String buildQuery(int noUserParams, boolean forRowCount) {
    return buildQuery(noUserParams, forRowCount, null, null);
  }


  /**
   * Builds the query statement of this view object.
   */
  protected String buildQuery(int noUserParams, boolean forRowCount,
                              String selClause, String whereClause) {
    // A user defined query is returned verbatim while mFullSqlMode is 0. No WHERE, ORDER BY, hint
    // or range paging is added to it.
    if (mUserDefinedQuery != null && mFullSqlMode == 0) {
      if (Diagnostic.isOn())
        Diagnostic.println(new StringBuffer("ViewObject: ").append(mObjName).
                           append(" UserDefined Query: ").append(mUserDefinedQuery).toString());
      return mUserDefinedQuery;
    }

    ViewDefImpl viewDef = getViewDef();
    processNewSelectSet();
    processAttrsForQuery();

    if (selClause == null)
      selClause = buildSelectClause();
    String fromClause = buildFromClause();

    boolean useClauseParts = true;
    StmtWithBindVars boundStmt = null;
    if (isFullSql() || selClause == null || selClause.length() == 0 ||
        fromClause == null || fromClause.length() == 0) {
      useClauseParts = false;
      boundStmt = getQueryStmt(noUserParams);
      if (boundStmt.mStmt == null || boundStmt.mStmt.length() == 0)
        return null;
    }

    // find out the size to use as initial size of StringBuffer
    // if we know the size from historic precedence, just use that
    int initBufLen = mInitSQLStmtBufLen;
    boolean isInitBufLenComputed = false;
    // The length stored by the previous build is reused, and an estimate is computed only when
    // nothing is stored yet. The value only sizes the buffer: a longer query grows it, and the
    // diagnostic below reports when that happened.
    if (initBufLen <= 0) { // else compute the initial buf size
      initBufLen =
          computeInitSQLStmtBufLen(noUserParams,
                                   selClause, fromClause, boundStmt);
      isInitBufLenComputed = true;
    }

    StringBuffer sqlBuffer = new StringBuffer(initBufLen);
    boolean appendedQuery = false;
    if (isFullSql()) {
      if (mNestedSelectForFullSql) {
        if (mOptimizerHint == null || forRowCount) {
          sqlBuffer.append("SELECT * FROM (");
        } else {
          appendedQuery =
              true;
          sqlBuffer.append("SELECT ").append("/*+ ").append(mOptimizerHint).append(" */ * FROM (");
        }
      }
      sqlBuffer.append(boundStmt.mStmt);

      if (mNestedSelectForFullSql)
        sqlBuffer.append(") QRSLT ");
      // WHERE binds appended later are numbered after the statement's own bind variables, not
      // after the caller's count.
      noUserParams = boundStmt.mNoBindVars;
    } else if (!useClauseParts) {
      sqlBuffer.append(boundStmt.mStmt);
      noUserParams = boundStmt.mNoBindVars;
    } else {
      sqlBuffer.append("SELECT ");
      if (mOptimizerHint != null) {
        sqlBuffer.append("/*+ ").append(mOptimizerHint).append(" */ ");
      }
      sqlBuffer.append(selClause).append(" FROM ").append(fromClause);
    }

    if (whereClause == null) {
      appendedQuery |= buildWhereClause(sqlBuffer, noUserParams);
    } else {
      sqlBuffer.append(" WHERE ").append(whereClause);
      appendedQuery = true;
    }

    if (!forRowCount) { // no order by in counting statement
      // apply the DBSort Criteria or Order By defined in VO definition
      String orderByClause = "";
        // Precedence is the instance sort criteria, then the definition's ORDER BY text, then the
        // definition's sort criteria unless they were removed.
        if(mDBSortCriteria!= null){
            orderByClause = convertSortCriteriaToString(mDBSortCriteria);
        }else if(viewDef.getOrderByClause() != null){
            orderByClause = viewDef.getOrderByClause();
        }else if(!mDBSortCriteriaRemoved && viewDef.getDBSortCriteria() != null){
            orderByClause = convertSortCriteriaToString(viewDef.getDBSortCriteria());
        }
      // if a custom ORDER BY clause is set,
      // the default orderByClause is not passed on
      appendedQuery |= buildOrderByClause(sqlBuffer, getOrderByClause() == null ? orderByClause : null);
      // reconcile the attributes after the ORDER BY may have changed
      processSortCriteria();
    }

    String qry;
    // If nothing was appended to a full SQL statement, the buffer is dropped and the statement is
    // returned as it stands, without the nested-select wrapper.
    if (appendedQuery || !isFullSql())
      qry = sqlBuffer.toString();
    else
      qry = boundStmt.mStmt;

    // initBufLen was the buffer length hint, so adjust it now to
    // to length of new query so that next time only proper buffer
    // is allocated for updated query; also add 30 chars space for
    // subsequent row count query.
    int bufLen = qry.length();
    // The stored hint for the next build is the actual length plus 30. For a 200 character row
    // count query with a 10 character hint in full SQL mode this stores 200 + 30 + 10 + 30 = 270.
    mInitSQLStmtBufLen = bufLen + 30;
    if (forRowCount) { // must be row hit count query
      if (mOptimizerHint != null) {
        mInitSQLStmtBufLen += mOptimizerHint.length();
      }
      if (isFullSql())
        mInitSQLStmtBufLen +=
            30; // additional space for SELECT X FROM ( new added above
    }

    if (Diagnostic.isOn())
      Diagnostic.println(getName() + ">#q " +
                         (isInitBufLenComputed ? "computed" : "old") +
                         " SQLStmtBufLen: " + initBufLen + ", actual=" +
                         bufLen + ", storing=" + mInitSQLStmtBufLen +
                         ((bufLen > initBufLen) ? " ACT > COMP (QRY)!!!" :
                          ""));

    // Row count queries are never wrapped for range paging.
    if (!forRowCount && getDefaultRowSet().isRangePaging()) {
      qry = buildRangePagingQuery(qry, noUserParams);
    }

    if (Diagnostic.isOn())
      Diagnostic.println(qry);
    return qry;
  }

  /**
   * Wraps the query in a ROWNUM range paging query if the SQL builder supports it.
   */
  protected String buildRangePagingQuery(String qry, int noUserParams) {
    if (getSQLBuilder().supportsRowNumQuery()) {
      // The two paging placeholders are numbered right after the user binds. With noUserParams 3
      // the text ends with "ROWNUM < :3" and "Z_R_N > :4", so bindRangePagingParams must bind the
      // upper bound first and the lower bound second.
      return new StringBuffer(100 + qry.length()).
          append("SELECT * FROM (SELECT /*+ FIRST_ROWS */ IQ.*, ROWNUM AS Z_R_N FROM (").
          append(qry).
          append(") IQ ").
          append(" WHERE ROWNUM < :").append(Integer.toString(noUserParams++)).
          append(") WHERE Z_R_N > :").append(Integer.toString(noUserParams)).toString();
    }
    return qry;
  }


  /**
   * Binds the range bounds of the range paging query.
   */
  protected void bindRangePagingParams(PreparedStatement stmt, int noUserParams, int rangeStart,
                                       int rangeSize) {
    if (getSQLBuilder().supportsRowNumQuery()) {
      if (Diagnostic.isOn())
        Diagnostic.println("setting rownum query between (" + rangeStart + ", " +
                           (rangeStart + rangeSize + 3) + ")");
      try {
        // The upper bound is bound to the first placeholder and the lower bound to the second, the
        // order buildRangePagingQuery emits them in. For rangeStart 20 and rangeSize 10 this binds
        // 33 then 20, so ROWNUM < 33 and Z_R_N > 20 fetch rows 21 to 32.
        stmt.setInt(noUserParams++, (rangeStart + rangeSize + 3));
        stmt.setInt(noUserParams, rangeStart);
      } catch (SQLException sqlex) {
        // On a bind failure the statement is closed before throwing, and close errors are ignored.
        // The thrown exception carries the text from getQuery().
        try {
          if (stmt != null) {
            stmt.close();
            stmt = null;
          }
        } catch (SQLException ex) {
        }
        if (Diagnostic.isOn()) {
          Diagnostic.println("ViewUsageHelper.createViewAttributeDefImpls failed...");
          Diagnostic.printStackTrace(sqlex);
        }
        throw new SQLStmtException(CSMessageBundle.class, "27122",
                                   getQuery(), sqlex);
      }
    }
  }


  public long getQueryHitCount(ViewRowSetImpl viewRowSet) {
    return getQueryHitCount(viewRowSet, null);
  }

  /**
   * Executes a Query Hit Count statement.
   *
   * @return long indicating how many rows will be returned.
   * @param viewRowSet
   * @param masterRowKeys for when queried through ViewLink
   */
  public long getQueryHitCount(ViewRowSetImpl viewRowSet, Row[] masterRowKeys) {
    int evid = 0;

    // Parameters are refreshed before the SQL is built, so the count and its binds use current
    // values.
    viewRowSet.refreshWhereClauseParams();
    viewRowSet.getWhereClauseParamsFromVcVars();

    String query = getSQLBuilder().getQueryHitCountSQL(viewRowSet);
    // When the builder returns no count SQL, 0 is returned without touching the database.
    if (query == null)
      return 0;

    if (InstrumentedEvent.isActive){
      evid = InstrumentedEvent.startEvent(EventGroup.JDBC_SELECT, "getQueryHitCount for " + viewRowSet.getName());
    }
    PreparedStatement stmt = null;
    ResultSet result = null;
    long rowCount = 0;
    try {
      // Prepare and execute this query with the bind variables.
      if (Diagnostic.isOn())
        Diagnostic.println(new StringBuffer("ViewObject: ").append(mObjName).
                           append(" Estimated Row Count Query Statement:").toString());
      if (Diagnostic.isOn())
        Diagnostic.println(new StringBuffer("\"").append(query).append("\"").toString());

      stmt = getDBTransaction().createPreparedStatement(query, 1);
      setBindingStyleForStmt(stmt);
      // register the count column as BIGINT and read it with getLong
      getSQLBuilder().doPreparedStatementDefineColumnType(stmt, 1,Types.BIGINT);

      if (Diagnostic.isOn())
        Diagnostic.println("Bind params for ViewObject.getQueryHitCount: " + getName());

      // copy default row set query params
      bindParametersForCollection(null, viewRowSet.getParametersAsStorageTypes(masterRowKeys), stmt);

      // hit the db to get the number of rows we'll be returning
      result = stmt.executeQuery();
      result.next();
      rowCount = result.getLong(1);
    } catch (SQLException sqlex) {
      if (Diagnostic.isOn()) {
        Diagnostic.println("ViewObjectImpl.getQueryHitCount failed...");
        Diagnostic.printStackTrace(sqlex);
      }
      // The SQLException is wrapped together with the view object name and the query text.
      throw new DMLException(CSMessageBundle.class,
                             "26044",
                             new Object[] { getName(), query }, sqlex);
    } finally {

      // Close failures are ignored so they cannot replace the result or the pending exception.
      if (result != null)
        try {
          result.close();
        } catch (SQLException _e) {
        }

      if (stmt != null)
        try {
          stmt.close();
        } catch (SQLException _e) {
        }
    }

    if (Diagnostic.isOn())
      Diagnostic.println("ViewObject: " + getName() + " Estimated Row Count: " + rowCount);
    if (InstrumentedEvent.isActive){
      InstrumentedEvent.endEvent(evid, "ViewObject: " + getName() + " Estimated Row Count: " + rowCount);
    }
    return rowCount;
  }

  /**
   * build select clause for base ViewDef
   *
   * @return the select clause
   */
  protected String buildSelectClause() {
    // When bit 1 of mSelectFlags is set, the custom select clause is used alone, without the
    // definition columns or the ACL id.
    if ((mSelectFlags & 1) != 0)
      return getSelectClause();
    String defSelClause = getViewDef().getSelectClause();
    String selClause = getSelectClause();

    // Add ACLId to the select clause
    String aclIdSelClause = getViewDef().getACLIdSelectClause();
    // The ACL id column is appended only when the definition's select clause is non-empty.
    if (aclIdSelClause != null && aclIdSelClause.length() > 0) {
      if (defSelClause != null && defSelClause.length() > 0) {
        defSelClause = new StringBuffer().append(defSelClause).append(", ").append(aclIdSelClause).
            toString();
      }
    }

    // The definition's columns come first and the custom ones follow, comma separated; if either
    // is empty, the other is used alone.
    if (defSelClause == null || defSelClause.length() == 0)
      return selClause;
    else {
      if (selClause != null && selClause.length() != 0)
        return defSelClause + ", " + selClause;
      else
        return defSelClause;
    }
  }

  void buildFromClause(AssociationEnd end) {
    // The fragment is built only once. buildFromClause() always leaves mAssocFromClause non-null,
    // which the StringBuffer constructor below relies on.
    if (mAssocFromClause == null) {
      String fromClause = buildFromClause();
      
      String assocIntersectName = end.getDBObjectName();
      String aliasName = end.getAliasName();
      // The intersection table is skipped when its alias already appears in the FROM clause.
      if (aliasName != null && !containsTableAlias(fromClause, aliasName)) {
        StringBuffer assocClause = new StringBuffer(mAssocFromClause);
        if (assocClause.length() > 0)
          assocClause.append(", ");
        assocClause.append(assocIntersectName).append(" ").append(aliasName);
        mAssocFromClause = assocClause.toString();
      }
    }
  }

  /**
   * Build the from clause (for this view plus any associations)
   *
   * @return String containing SQL from clause
   */
  protected String buildFromClause() {
    String fromClause;

    // When bit 1 of mFromFlags is set, the custom FROM clause replaces the definition's.
    if ((mFromFlags & 1) != 0)
      fromClause = getFromClause();
    else
      fromClause = mViewDef.getFromClause(getSQLBuilder());

    // add effective dating conditions when ANSI Join syntax is used
    // the other conditions are in the WHERE clause of the query.
    if ( mViewDef.isEffectiveDated() && isAnsiJoinSyntaxUsed() ) {
      StringBuffer fromClauseBuffer = new StringBuffer(fromClause);
      buildEffectiveDateFromClauseFragment(fromClauseBuffer, 0);

      // if the from clause is modified by effective date conditions,
      // set fromClause to the returned StringBuffer;
      if ( fromClauseBuffer.length() > fromClause.length() ) {
        fromClause = fromClauseBuffer.toString();
      }
    }

    // With no association references, the cached fragment is reset to empty and stays empty.
    if (mAssocRefs == null)
      mAssocFromClause = "";

    // A non-empty cached fragment is reused as it is; only an empty one is rebuilt from
    // mAssocRefs.
    if (mAssocFromClause != null && mAssocFromClause.length() > 0)
      fromClause = fromClause + ", " + mAssocFromClause;
    else {
        StringBuffer assocClause = new StringBuffer("");

        for (int i = 0; mAssocRefs != null && i < mAssocRefs.size(); i++) {
          ViewLinkImpl qAssocRef = (ViewLinkImpl)mAssocRefs.get(i);
          // Only view links whose destination is this view object add their source end table. An
          // alias already in either clause is skipped, so each alias appears once.
          if (qAssocRef.getDestination() == this) {
            AssociationEnd end = qAssocRef.getViewLinkDef().getSourceEnd();
            String assocIntersectName = end.getDBObjectName();
            String aliasName = end.getAliasName();
            if (aliasName != null &&
                !containsTableAlias(fromClause, aliasName) &&
                !containsTableAlias(assocClause.toString(), aliasName)) {
              if (assocClause.length() > 0)
                assocClause.append(", ");
              assocClause.append(assocIntersectName).append(" ").append(aliasName);
            }
          }
        }

        mAssocFromClause = assocClause.toString();
        if (mAssocFromClause.length() > 0)
            fromClause = fromClause + ", " + mAssocFromClause;
    }
    return fromClause;
  }
}
