package oracle.jbo.server;

/**
 * The filter that keys a query collection of a view object: the bind values of the query, the
 * user where-clause parameters first and the master (view link) values after them. A view object
 * caches one collection per filter, so filters compare by their values.
 */
public interface RowFilter
{
    /**
     * @return the parameter values as the filter was built from them (with named binding each one
     *         is a {name, value} pair); null when there are none.
     */
    Object[] getWhereClauseParams();

    /**
     * @return the parameter values by position, in the same form as
     *         {@link #getWhereClauseParams()}.
     */
    Object[] getParamValues();

    /**
     * @return the number of parameters.
     */
    int getParamLength();

    /**
     * @return true when there are no parameters or every parameter value is null.
     */
    boolean isNull();

    /**
     * @param values parameter values in the same form and order as this filter's parameters.
     * @return true when a row with these parameter values belongs to this filter.
     */
    boolean whereClauseParamQualifies(Object[] values);

    /**
     * @param values plain values of the foreign-key attributes of a row, matched against the
     *               master values at the end of this filter's parameters.
     * @return true when a row with these values belongs to this filter.
     */
    boolean paramQualifies(Object[] values);

    /**
     * @return the plain parameter values (names dropped, null values as null) that new rows of the
     *         filtered collection start with; null when there are none.
     */
    Object[] getRowInitValues();
}
