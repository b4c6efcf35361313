package oracle.jbo;

import java.util.Hashtable;

/**
 * A query and the rows that it returns, seen as a structure of attributes and as a row set (its
 * default row set).
 */
public interface ViewObject extends RowSet, StructureDef
{
    String getFullName();

    boolean isReadOnly();

    void setWhereClause(String where);

    void setWhereClauseParams(Object[] values);

    void setOrderByClause(String orderBy);

    void setSortBy(String sortBy);

    ViewCriteria createViewCriteria();

    ApplicationModule getApplicationModule();

    Object getSyncLock();

    /** The query statement. */
    String getQuery();

    int getAttributeCount();

    /** The definition of the named attribute, or null when there is none. */
    AttributeDef lookupAttributeDef(String name);

    AttributeDef[] getKeyAttributeDefs();

    Object getProperty(String name);

    Hashtable getProperties();

    RowSet createRowSet(String name);

    RowSet findRowSet(String name);

    RowSet[] getRowSets();

    void applyViewCriteria(ViewCriteria criteria);

    /** Sets the criteria that the query's order by clause is built from; null removes them. */
    void setDBSortCriteria(SortCriteria[] criteria);

    void setWhereClauseParam(int index, Object value);

    /**
     * Sets a bind variable by name, where setWhereClauseParam sets one by position.
     */
    void setNamedWhereClauseParam(String name, Object value);

    void setMaxFetchSize(int size);

    boolean isForwardOnly();

    void remove();
}
