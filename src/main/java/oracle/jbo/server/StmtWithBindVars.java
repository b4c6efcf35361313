package oracle.jbo.server;

/**
 * A piece of SQL together with the number of bind variables counted so far: whoever appends more
 * placeholders after <code>mStmt</code> numbers them after <code>mNoBindVars</code>.
 */
public class StmtWithBindVars
{
    /** the SQL text */
    String mStmt;
    /** the number of bind variables up to and including those of mStmt */
    int mNoBindVars;

    /**
     * noBindVars counts the placeholders in stmt and before it; the next placeholder appended is
     * numbered after it.
     */
    public StmtWithBindVars(String stmt, int noBindVars)
    {
        mStmt = stmt;
        mNoBindVars = noBindVars;
    }
}
