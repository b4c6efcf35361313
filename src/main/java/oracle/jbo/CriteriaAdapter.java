package oracle.jbo;

/**
 * Turns view criteria into clauses.
 */
public interface CriteriaAdapter
{
}
