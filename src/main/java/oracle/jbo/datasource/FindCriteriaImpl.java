package oracle.jbo.datasource;

import java.util.List;

import oracle.jbo.common.types.ViewCriteria;

/**
 * What a view object asks a data source for when it executes: the filter the rows must meet, the
 * attributes wanted, the view's query text and its bind values, and the fetch start and size.
 */
public class FindCriteriaImpl {

  private String mSQL;
  /**
   * The setters keep the list passed in, not a copy, so later changes to that list show here.
   */
  private List mParameters;
  private ViewCriteria mFilter;
  private List mFindAttribute;
  /**
   * Zero until set, as is the fetch start.
   */
  private int mFetchSize;
  private int mFetchStart;

  /**
   * All fields start null or zero; ListDataSource reads only the filter.
   */
  public FindCriteriaImpl() {
  }

  /**
   * @return the view's query text, for sources that can run it; null when not set.
   */
  public String getSQL() {
    return mSQL;
  }

  public void setSQL(String sql) {
    mSQL = sql;
  }

  /**
   * @return the bind values of the view's query, in order, or null when it has none.
   */
  public List getParameters() {
    return mParameters;
  }

  public void setParameters(List parameters) {
    mParameters = parameters;
  }

  /**
   * @return the conditions the rows must meet (a {@link ViewCriteriaImpl}), or null for all rows.
   */
  public ViewCriteria getFilter() {
    return mFilter;
  }

  public void setFilter(ViewCriteria filter) {
    mFilter = filter;
  }

  /**
   * @return the names of the attributes wanted.
   */
  public List getFindAttribute() {
    return mFindAttribute;
  }

  public void setFindAttribute(List attrNames) {
    mFindAttribute = attrNames;
  }

  /**
   * @return how many rows the view fetches at a time.
   */
  public int getFetchSize() {
    return mFetchSize;
  }

  public void setFetchSize(int fetchSize) {
    mFetchSize = fetchSize;
  }

  /**
   * @return the index of the view's first row in range.
   */
  public int getFetchStart() {
    return mFetchStart;
  }

  public void setFetchStart(int fetchStart) {
    mFetchStart = fetchStart;
  }

}
