package oracle.jbo.expr;

/**
 * Picks the nodes of the given types that lie outside the excluded subtrees.
 */
public class JIByTypeLocator implements JIParserNodeLocator
{
    /**
     * The node types looked for; an empty array matches no node, and a duplicate type does no
     * harm.
     */
    private final int[] mTypes;

    public JIByTypeLocator(int[] types)
    {
        mTypes = types;
    }

    public boolean nodeQualifies(JIParserNode node, JIParserNode[] toExclude)
    {
        boolean typeMatches = false;
        int typ = node.getNodeType();
        for (int i = 0; i < mTypes.length; i++)
        {
            if (mTypes[i] == typ)
            {
                typeMatches = true;
                break;
            }
        }
        if (!typeMatches)
        {
            return false;
        }
        // A null array excludes nothing. The walk starts at the node itself, so an excluded root
        // is itself excluded.
        if (toExclude != null)
        {
            // the node or one of its ancestors is an excluded root
            for (JIParserNode nd = node; nd != null; nd = nd.getParent())
            {
                for (int i = 0; i < toExclude.length; i++)
                {
                    if (toExclude[i] == nd)
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
