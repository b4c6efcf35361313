package oracle.jbo;

/**
 * Walks the rows of a collection one at a time.
 */
public interface RowIterator
{
    /** Moves to the first row and returns it, or null when there is none. */
    Row first();

    /** Moves to the next row and returns it, or null past the last row. */
    Row next();

    /**
     * Pairs with next(), which returns null past the last row. Either one can end a loop over the
     * rows.
     */
    boolean hasNext();

    /** Moves before the first row. */
    void reset();

    /** The number of rows in the collection. */
    int getRowCount();

    /** The number of rows read so far. */
    int getFetchedRowCount();

    Row last();

    Row previous();

    boolean setCurrentRow(Row row);

    void insertRow(Row row);

    int setRangeStart(int start);
}
