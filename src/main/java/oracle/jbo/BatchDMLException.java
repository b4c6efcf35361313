package oracle.jbo;

import java.util.ArrayList;

/**
 * Raised when posting several rows failed; the exceptions of the rows that failed are its details.
 */
public class BatchDMLException extends DMLException
{
    private static final long serialVersionUID = 1L;

    public BatchDMLException(ArrayList exceptions)
    {
        super(CSMessageBundle.class, CSMessageBundle.EXC_BATCH_DML, null, null);
        // toArray is called on the list, so a null list throws NullPointerException here.
        setDetails(exceptions.toArray());
    }
}
