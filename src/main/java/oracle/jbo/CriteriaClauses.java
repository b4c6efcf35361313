package oracle.jbo;

/**
 * The clauses built from view criteria.
 */
public interface CriteriaClauses
{
    /** The clause that filters the rows in the cache (see {@link RowMatch}). */
    String getClauseForCache();
}
