package oracle.jbo.datasource;

import java.util.List;

import oracle.jbo.server.ViewDefImpl;
import oracle.jbo.server.ViewObjectImpl;

/**
 * A source of view rows other than a SQL query, named by a view definition's
 * &lt;DataSource ClassName=".."/&gt;. The view object makes one instance with the public no-argument
 * constructor, tells it which view it serves, and asks it for rows each time it executes.
 */
public interface ViewDataSource {

  /**
   * Called once, right after the source is made.
   *
   * @param viewDef the definition of the view served.
   * @param vo      the view object served.
   */
  void setViewInfo(ViewDefImpl viewDef, ViewObjectImpl vo);

  /**
   * @param criteria what the view asks for: its filter (view criteria and master-detail
   *                 conditions), the attribute names, its query and bind values, fetch start and
   *                 size.
   * @return the rows, each an oracle.jbo.AttributeList whose values are found by view attribute
   *         name.
   */
  List retrieveData(FindCriteriaImpl criteria);

  /**
   * @return the number of rows that {@link #retrieveData} would give for the criteria.
   */
  long estimateCount(FindCriteriaImpl criteria);

}
