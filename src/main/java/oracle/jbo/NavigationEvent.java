package oracle.jbo;

import java.util.EventObject;

/**
 * Tells that the current row of a row set iterator changed.
 */
public class NavigationEvent extends EventObject implements JboEvent
{
    private final Row mRow;

    /**
     * @param previousRow the row that was current before.
     * @param row the row that is current now.
     */
    public NavigationEvent(Object source, Row previousRow, Row row)
    {
        // EventObject keeps the source for getSource. A null source makes its constructor throw
        // IllegalArgumentException.
        super(source);
        mRow = row;
    }

    /** The row that is current now. */
    public Row getRow()
    {
        return mRow;
    }
}
