package oracle.jbo.common;

import oracle.jbo.CriteriaAdapter;
import oracle.jbo.CriteriaClauses;
import oracle.jbo.ViewCriteria;
import oracle.jbo.ViewCriteriaItem;

/**
 * An object (a view object) that builds the clauses of the view criteria applied to it.
 */
public interface ViewCriteriaClauseBuilder
{
    CriteriaClauses buildViewCriteriaClauses(ViewCriteria vc);

    /**
     * @return the where clause of the criteria applied, or null
     */
    String getViewCriteriaClause();

    /**
     * @param forQuery the clause for the database query (true) or for matching rows in memory
     */
    String getViewCriteriaClause(boolean forQuery);

    /**
     * Builds an item's clause when getCriteriaItemClause returns null for it.
     */
    CriteriaAdapter getCriteriaAdapter();

    /**
     * @return the clause for one criteria item, or null to let the criteria adapter build it
     */
    String getCriteriaItemClause(ViewCriteriaItem vci);

    /**
     * Tells the builder that the criteria (null: the applied set) changed.
     */
    void criteriaChanged(ViewCriteria vc);
}
