package oracle.jbo.common;

/**
 * Collects the rows of an iterator for sending.
 */
public interface DataCollector
{
    /**
     * @param accTravDef       the accessors to follow from each row, or null
     * @param accTravLimit     how many accessor levels to follow
     * @param executeQueryForce the receiver is to treat the rows as a new query result
     * @return the entry that carries the rows
     */
    Object collectDataRows(AccTravDef accTravDef, int accTravLimit, boolean executeQueryForce);

    /**
     * @param forOneRow collect only the first row
     */
    void setForOneRow(boolean forOneRow);
}
