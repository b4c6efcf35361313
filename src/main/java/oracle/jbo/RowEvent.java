package oracle.jbo;

/**
 * An event about one row of a row set iterator.
 */
public interface RowEvent extends JboEvent
{
    /** The index of the row in the row set. */
    int getRowIndex();
}
