package oracle.jbo.pcoll;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * A leaf node of a persistent collection: a run of consecutive elements that is written out and
 * read back as a whole. While it is in memory (active) it holds its elements; while it is written
 * out (passive) only their ids.
 */
public class PCollNode
{
    /** The node's id in the store: negative, so that it never equals an element id. */
    final long mNodeId;
    /** The elements, in order, while active; null while passive. */
    ArrayList mElems;
    /** The ids of the elements, in order, while passive. */
    long[] mIds;

    PCollNode(long nodeId)
    {
        mNodeId = nodeId;
        // A new node starts active with no elements.
        mElems = new ArrayList();
    }

    boolean isActive()
    {
        return mElems != null;
    }

    int size()
    {
        // A passive node's size is its id count, so positions are known without reading the node
        // back.
        return (mElems != null) ? mElems.size() : mIds.length;
    }

    /**
     * Closes the stream, ignoring a failure; null is allowed.
     */
    public static void closeInputStream(InputStream is)
    {
        if (is != null)
        {
            try
            {
                // A failure to close is dropped, so this can be called from a finally block
                // without hiding an earlier exception.
                is.close();
            }
            catch (IOException ex)
            {
            }
        }
    }

    /**
     * Closes the stream, ignoring a failure; null is allowed.
     */
    public static void closeOutputStream(OutputStream os)
    {
        if (os != null)
        {
            try
            {
                os.close();
            }
            catch (IOException ex)
            {
            }
        }
    }
}
