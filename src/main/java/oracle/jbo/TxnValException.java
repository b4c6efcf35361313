package oracle.jbo;

import java.util.ArrayList;

/**
 * Raised when validation listeners of a transaction failed; their exceptions are its details.
 */
public class TxnValException extends ValidationException
{
    private static final long serialVersionUID = 1L;

    public TxnValException(ArrayList exceptions)
    {
        super(CSMessageBundle.class, CSMessageBundle.EXC_TXN_VAL, null);
        // The list must not be null; an empty list leaves no details.
        setDetails(exceptions.toArray());
    }
}
