package oracle.jbo.server;

import oracle.jbo.RowMatch;

/**
 * A row match used to pick rows of a row set (getFilteredRows). Subclasses may decide in their
 * own way by overriding {@link #rowQualifies(ViewRowImpl)}.
 */
public class RowQualifier extends RowMatch
{
    public RowQualifier(String whereClause)
    {
        // The where clause is handed to RowMatch unchanged.
        super(whereClause);
    }
}
