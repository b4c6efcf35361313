package oracle.jbo.expr;

import java.util.ListResourceBundle;

/**
 * Message bundle of the errors the expression evaluator raises by code.
 */
public class ExprMessageBundle extends ListResourceBundle
{
    /** A value cannot be converted for an operation: value class, target type. */
    public static final String EXPR_CANNOT_CONVERT = "36006";
    /** An arithmetic operation other than + on a String: the operation's node type. */
    public static final String EXPR_INVALID_STRING_OPER = "36007";

    /**
     * The codes are the keys. {0} and {1} take the arguments in the order given in each code's
     * comment.
     */
    private static final Object[][] sMessages =
    {
        { EXPR_CANNOT_CONVERT, "Cannot convert a value of {0} to {1}" },
        { EXPR_INVALID_STRING_OPER, "Operation {0} is not valid on a String" },
    };

    protected Object[][] getContents()
    {
        return sMessages;
    }
}
