package oracle.jbo.server;

import oracle.jbo.ViewCriteria;
import oracle.jbo.ViewObject;

/**
 * Turns a view criteria into a WHERE clause for the view object it applies to. The SQL builder is
 * one; a view object may be given another (ViewObjectImpl.setViewCriteriaAdapter).
 */
public interface ViewCriteriaAdapter
{
    /**
     * The clause for the criteria, or null when it adds no condition.
     */
    String getViewCriteriaClause(ViewObject vo, ViewCriteria criteria);
}
