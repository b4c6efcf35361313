package oracle.jbo.expr;

/**
 * A node of type JIParserNode.NODE_TYP_METHOD_CALL: a call of a method with its arguments.
 */
public interface JIParserMethodNode
{
    /**
     * Makes the call a constructor call (the operand of "new"): the node's string is then the
     * name of the class to make an instance of.
     */
    void setCons(boolean cons);
}
