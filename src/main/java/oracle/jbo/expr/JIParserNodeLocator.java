package oracle.jbo.expr;

/**
 * Picks nodes of a parse tree (see {@link JIParserNode#locateNode}).
 */
public interface JIParserNodeLocator
{
    /**
     * @param toExclude roots of subtrees whose nodes do not count, or null.
     * @return whether the node is one looked for.
     */
    boolean nodeQualifies(JIParserNode node, JIParserNode[] toExclude);
}
