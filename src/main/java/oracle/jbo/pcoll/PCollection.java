package oracle.jbo.pcoll;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import oracle.jbo.CSMessageBundle;
import oracle.jbo.PCollException;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JBOClass;

/**
 * A list of elements (PCollPersistable) that may hold more elements than memory should: the
 * elements are kept in leaf nodes of at most maxRowsPerNode elements, and when more than
 * maxActiveNodes nodes are in memory, the least recently used node whose elements can all be
 * persisted is written to the manager's store and dropped from memory (passivated). Reaching one
 * of its elements reads the node back (activates it). Without a usable store (no store class, no
 * connection) every node stays in memory.
 * <p>
 * Elements are written through Java serialization on a stream that is a PCollOutputStream (the
 * element gives its keys to it) and read back from one that is a PCollInputStream. The listener is
 * told before an element is written and after it is read back.
 */
public class PCollection
{
    /** When set, the collections' events (passivation, activation) are printed. */
    public static boolean mEventTrace = false;

    static final int EVENT_PASSIVATE_NODE = 1;
    static final int EVENT_ACTIVATE_NODE = 2;
    /**
     * Indexed by the EVENT_ constants; index 0 is unused.
     */
    private static final String[] EVENT_NAMES = { "?", "passivate node", "activate node" };

    private final PCollManager mManager;
    private final String mName;
    private final int mCollId;
    private final int mMaxRowsPerNode;
    private final int mMaxActiveNodes;

    /** The leaf nodes, in order. */
    private final ArrayList mNodes = new ArrayList();
    /** The active nodes, most recently used first. */
    private final LinkedList mRUChain = new LinkedList();
    private long mSize;
    private long mLastNodeId;
    private int mCommitThreshhold;

    private boolean mIdAccess;
    /** Element id to the node it was written under (a hint: the element may have moved since). */
    private final HashMap mIdToNode = new HashMap();
    /** The ids of the elements of this collection that are written in the store. */
    private final HashSet mStoredIds = new HashSet();
    private PCollListener mListener;
    /** Set when writing to the store failed: the nodes then stay in memory. */
    private boolean mPassivationFailed;

    PCollection(PCollManager manager, String name, int collId, int maxRowsPerNode, int maxActiveNodes)
    {
        mManager = manager;
        mName = name;
        mCollId = collId;
        // A node holds at least one element. A limit of 0 active nodes becomes 1, and any negative
        // limit becomes -1 for no limit.
        mMaxRowsPerNode = (maxRowsPerNode < 1) ? 1 : maxRowsPerNode;
        mMaxActiveNodes = (maxActiveNodes < 0) ? -1 : ((maxActiveNodes < 1) ? 1 : maxActiveNodes);
    }

    public PCollManager getManager()
    {
        return mManager;
    }

    public void setListener(PCollListener listener)
    {
        mListener = listener;
    }

    /**
     * Keeps track of the nodes elements were written under, for elementWithId.
     */
    public void enableIdAccess()
    {
        mIdAccess = true;
    }

    /**
     * @param t the number of writes to the store after which it commits.
     */
    public void setCommitThreshhold(int t)
    {
        mCommitThreshhold = t;
    }

    public long size()
    {
        return mSize;
    }

    /**
     * @return the element at the index, read back from the store when its node is passive.
     */
    public synchronized PCollPersistable elementAt(long index)
    {
        int[] loc = locate(index);
        PCollNode node = (PCollNode)mNodes.get(loc[0]);
        // use may read the node back and passivate others, but never this node, so mElems is set
        // below.
        use(node);
        return (PCollPersistable)node.mElems.get(loc[1]);
    }

    public synchronized void addElement(PCollPersistable elem)
    {
        PCollNode node = mNodes.isEmpty() ? null : (PCollNode)mNodes.get(mNodes.size() - 1);
        if (node == null || node.size() >= mMaxRowsPerNode)
        {
            // Node ids count down from -1, so they never meet element ids, which count up from 1.
            node = new PCollNode(--mLastNodeId);
            mNodes.add(node);
        }
        use(node);
        node.mElems.add(elem);
        mSize++;
    }

    public synchronized void insertElementAt(PCollPersistable elem, long index)
    {
        // Appending at index == size is allowed here, although locate rejects it.
        if (index == mSize)
        {
            addElement(elem);
            return;
        }
        int[] loc = locate(index);
        PCollNode node = (PCollNode)mNodes.get(loc[0]);
        use(node);
        node.mElems.add(loc[1], elem);
        mSize++;
        if (node.size() > mMaxRowsPerNode)
        {
            // split the node in two
            PCollNode newNode = new PCollNode(--mLastNodeId);
            // Example: with at most 4 per node, the node reaches 5 elements. It keeps 2, and the
            // new node takes the other 3 in order.
            int half = node.size() / 2;
            while (node.mElems.size() > half)
            {
                // Removing at half each time moves the tail across in its order.
                newNode.mElems.add(node.mElems.remove(half));
            }
            mNodes.add(loc[0] + 1, newNode);
            // The new node is active, so it enters the used chain. use(node) then puts the
            // original first and passivates nodes past the limit.
            mRUChain.addFirst(newNode);
            use(node);
        }
    }

    public synchronized void setElementAt(PCollPersistable elem, long index)
    {
        int[] loc = locate(index);
        PCollNode node = (PCollNode)mNodes.get(loc[0]);
        use(node);
        PCollPersistable old = (PCollPersistable)node.mElems.set(loc[1], elem);
        // Setting the same object again must not delete its stored copy.
        if (old != elem)
        {
            forget(old);
        }
    }

    public synchronized void removeElementAt(long index)
    {
        int[] loc = locate(index);
        PCollNode node = (PCollNode)mNodes.get(loc[0]);
        use(node);
        PCollPersistable elem = (PCollPersistable)node.mElems.remove(loc[1]);
        mSize--;
        // An empty node leaves both lists, so it neither counts toward the limit nor gets written
        // out.
        if (node.mElems.isEmpty())
        {
            mNodes.remove(loc[0]);
            mRUChain.remove(node);
        }
        // The element is forgotten after removal, so a written element's stored copy is deleted.
        forget(elem);
    }

    /**
     * Removes every element, and the collection's elements from the store.
     */
    public synchronized void removeAllElements()
    {
        for (int i = 0; i < mNodes.size(); i++)
        {
            PCollNode node = (PCollNode)mNodes.get(i);
            if (node.isActive())
            {
                // Elements still in memory are marked unwritten because deleteStored below removes
                // their stored copies. Elements of passive nodes are dropped unread.
                for (int j = 0; j < node.mElems.size(); j++)
                {
                    ((PCollPersistable)node.mElems.get(j)).setHasBeenPersisted(false);
                }
            }
        }
        mNodes.clear();
        mRUChain.clear();
        mIdToNode.clear();
        mSize = 0;
        deleteStored();
    }

    /**
     * @return the index of the element (the same object) among the elements in memory, or -1.
     */
    public synchronized long indexOf(PCollPersistable elem)
    {
        long base = 0;
        for (int i = 0; i < mNodes.size(); i++)
        {
            PCollNode node = (PCollNode)mNodes.get(i);
            // Passive nodes are not read back; their elements are counted but not compared.
            if (node.isActive())
            {
                for (int j = 0; j < node.mElems.size(); j++)
                {
                    if (node.mElems.get(j) == elem)
                    {
                        return base + j;
                    }
                }
            }
            base += node.size();
        }
        return -1;
    }

    /**
     * @return the element of that id (read back when its node is passive), or null.
     */
    public synchronized PCollPersistable elementWithId(long id)
    {
        PCollNode node = (PCollNode)mIdToNode.get(Long.valueOf(id));
        // The hint is used only while its node is still in the collection, since a removed node
        // may remain in the map.
        if (node != null && mNodes.contains(node))
        {
            // For a passive node, the position in mIds gives the position in mElems once use has
            // read it back, because activation keeps the order.
            if (!node.isActive())
            {
                for (int j = 0; j < node.mIds.length; j++)
                {
                    if (node.mIds[j] == id)
                    {
                        use(node);
                        return (PCollPersistable)node.mElems.get(j);
                    }
                }
            }
            else
            {
                for (int j = 0; j < node.mElems.size(); j++)
                {
                    PCollPersistable elem = (PCollPersistable)node.mElems.get(j);
                    if (elem.getPersistentId() == id)
                    {
                        use(node);
                        return elem;
                    }
                }
            }
        }
        // the element may have moved to another node since it was written, or never been written
        for (int i = 0; i < mNodes.size(); i++)
        {
            PCollNode nd = (PCollNode)mNodes.get(i);
            if (nd.isActive())
            {
                for (int j = 0; j < nd.mElems.size(); j++)
                {
                    PCollPersistable elem = (PCollPersistable)nd.mElems.get(j);
                    if (elem.getPersistentId() == id)
                    {
                        use(nd);
                        return elem;
                    }
                }
            }
            else
            {
                for (int j = 0; j < nd.mIds.length; j++)
                {
                    if (nd.mIds[j] == id)
                    {
                        use(nd);
                        return (PCollPersistable)nd.mElems.get(j);
                    }
                }
            }
        }
        return null;
    }

    /**
     * @return the ids of the elements written to the store that held the key when they were
     *         written.
     */
    public synchronized long[] idsWithKey(int keyId, Object key)
    {
        // With nothing written or a null key there is nothing to look up, and the store is not
        // asked.
        if (mStoredIds.isEmpty() || key == null)
        {
            return new long[0];
        }
        PersistManager pm = mManager.getUsablePersistManager();
        if (pm == null)
        {
            return new long[0];
        }
        // Only ids still recorded as written by this collection are kept, compacted in place. For
        // example, {3, 8, 9} with 8 not recorded gives {3, 9}.
        long[] ids = pm.retrieveIdsWithKey(keyId, key, mCollId);
        int n = 0;
        for (int i = 0; i < ids.length; i++)
        {
            if (mStoredIds.contains(Long.valueOf(ids[i])))
            {
                ids[n++] = ids[i];
            }
        }
        if (n == ids.length)
        {
            // When nothing was dropped, the store's array is returned as is.
            return ids;
        }
        long[] ret = new long[n];
        System.arraycopy(ids, 0, ret, 0, n);
        return ret;
    }

    public synchronized int getNumActiveLeafNodes()
    {
        return mRUChain.size();
    }

    /**
     * @return the most nodes kept in memory; -1 for no limit.
     */
    public int getMaxActiveLeafNodes()
    {
        return mMaxActiveNodes;
    }

    /**
     * Drops the elements and removes the collection's elements from the store.
     */
    public synchronized void close()
    {
        mNodes.clear();
        mRUChain.clear();
        mIdToNode.clear();
        mSize = 0;
        deleteStored();
    }

    //
    // Nodes in memory and in the store
    //

    /**
     * @return the node index and the index in the node of the element at the index.
     */
    private int[] locate(long index)
    {
        // This never accepts index == size; insertElementAt handles appending before calling here.
        if (index < 0 || index >= mSize)
        {
            throw new ArrayIndexOutOfBoundsException("PCollection " + mName + ": index " + index + ", size " + mSize);
        }
        long base = 0;
        for (int i = 0; i < mNodes.size(); i++)
        {
            // Passive nodes count by their ids, so locating never reads a node back.
            int n = ((PCollNode)mNodes.get(i)).size();
            if (index < base + n)
            {
                return new int[] { i, (int)(index - base) };
            }
            base += n;
        }
        throw new ArrayIndexOutOfBoundsException("PCollection " + mName + ": index " + index);
    }

    /**
     * Makes the node active and the most recently used, then passivates nodes beyond the limit.
     */
    private void use(PCollNode node)
    {
        if (!node.isActive())
        {
            activate(node);
        }
        // Moves the node to the head of the used chain. A node activated just now is added to the
        // chain here.
        if (mRUChain.isEmpty() || mRUChain.getFirst() != node)
        {
            mRUChain.remove(node);
            mRUChain.addFirst(node);
        }
        // The node itself is kept out of passivation because the caller reads its mElems next.
        trim(node);
    }

    /**
     * Passivates the least recently used nodes (other than keep) while more nodes than the limit
     * are active.
     */
    private void trim(PCollNode keep)
    {
        // With no limit, an earlier failed write, or the chain within the limit, nothing happens
        // and no connection is asked for.
        if (mMaxActiveNodes < 0 || mPassivationFailed || mRUChain.size() <= mMaxActiveNodes)
        {
            return;
        }
        PersistManager pm = mManager.getUsablePersistManager();
        if (pm == null)
        {
            return;
        }
        while (mRUChain.size() > mMaxActiveNodes && !mPassivationFailed)
        {
            PCollNode victim = null;
            // The search starts from the least recently used node. A node with an element that
            // can't be persisted is passed over.
            Iterator iter = mRUChain.descendingIterator();
            while (iter.hasNext())
            {
                PCollNode nd = (PCollNode)iter.next();
                if (nd != keep && canPassivate(nd))
                {
                    victim = nd;
                    break;
                }
            }
            // If no node can go, or writing failed, the chain stays over the limit until a later
            // use.
            if (victim == null || !passivate(victim, pm))
            {
                return;
            }
        }
    }

    private static boolean canPassivate(PCollNode node)
    {
        for (int i = 0; i < node.mElems.size(); i++)
        {
            if (!((PCollPersistable)node.mElems.get(i)).canBePersisted())
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the node's elements that are not stored or changed since, and drops them from
     * memory.
     * @return false when writing failed (the node then stays in memory, and no more nodes are
     *         passivated).
     */
    private boolean passivate(PCollNode node, PersistManager pm)
    {
        int n = node.mElems.size();
        long[] ids = new long[n];
        try
        {
            // Only a positive threshold is passed on; otherwise the store keeps its own.
            if (mCommitThreshhold > 0)
            {
                pm.setCommitThreshhold(mCommitThreshhold);
            }
            for (int i = 0; i < n; i++)
            {
                PCollPersistable elem = (PCollPersistable)node.mElems.get(i);
                if (mListener != null)
                {
                    // The listener sees the element before it is serialized, so changes it makes
                    // are written.
                    mListener.beforePassivateElement(this, elem);
                }
                long id = elem.getPersistentId();
                ids[i] = id;
                Long idKey = Long.valueOf(id);
                boolean stored = mStoredIds.contains(idKey);
                boolean changed = elem.getPCollChanged();
                long oldParent = elem.getPCollParentId();
                ElemOutputStream out = new ElemOutputStream();
                // The element is serialized every time, even when nothing will be written.
                // Serializing also fills out.mKeyArr.
                byte[] content = out.write(elem);
                PCollKeyInfo[] keys = out.mKeyArr;
                // An element not yet written is inserted. One that was written and changed is
                // updated. One written and unchanged under another node only gets its parent
                // moved. Otherwise the stored copy is left as is.
                if (!stored)
                {
                    pm.insert(id, node.mNodeId, mCollId, keys, content);
                    // The id is recorded right after its insert, before the commit below.
                    mStoredIds.add(idKey);
                }
                else if (changed)
                {
                    pm.update(id, node.mNodeId, mCollId, keys, content);
                }
                else if (oldParent != node.mNodeId)
                {
                    pm.changeParent(id, node.mNodeId, mCollId);
                }
                elem.setPCollParentId(node.mNodeId);
                elem.setHasBeenPersisted(true);
                elem.setPCollChanged(false);
                if (mIdAccess)
                {
                    mIdToNode.put(idKey, node);
                }
            }
            // There is one commit per node, after all its elements.
            pm.commit();
        }
        catch (Exception ex)
        {
            // the elements stay in memory
            if (Diagnostic.isOn())
            {
                Diagnostic.println("PCollection " + mName + ": passivation failed, nodes stay in memory");
                Diagnostic.printStackTrace(ex);
            }
            // From now on trim passivates nothing more in this collection. This node keeps its
            // elements.
            mPassivationFailed = true;
            return false;
        }
        // The node turns passive only after the commit succeeded.
        node.mIds = ids;
        node.mElems = null;
        // A passive node leaves the used chain, so it no longer counts toward the limit.
        mRUChain.remove(node);
        notifyEvent(pm, EVENT_PASSIVATE_NODE, Long.valueOf(node.mNodeId));
        return true;
    }

    /**
     * Reads the node's elements back from the store.
     */
    private void activate(PCollNode node)
    {
        PersistManager pm = mManager.getUsablePersistManager();
        long[] ids = node.mIds;
        ArrayList elems = new ArrayList(ids.length);
        long[] parIdRef = new long[1];
        for (int i = 0; i < ids.length; i++)
        {
            // Without a usable store, or with no content returned, the element can't be read back
            // and the call fails.
            Object[] res = (pm != null) ? pm.retrieve(ids[i], mCollId, false, parIdRef) : null;
            if (res == null || res[1] == null)
            {
                PCollException.throwException(CSMessageBundle.class, "28033",
                                              new Object[] { mName, Integer.valueOf(mCollId), Long.valueOf(ids[i]) }, null);
            }
            ElemInputStream in = null;
            try
            {
                in = new ElemInputStream((InputStream)res[1], (PCollKeyInfo[])res[0]);
                // While the element reads itself, the stream gives it its stored keys, this
                // collection and the listener.
                PCollPersistable elem = (PCollPersistable)in.readObject();
                elem.setHasBeenPersisted(true);
                elem.setPCollChanged(false);
                // These flags match a just-written element, so an unchanged element in this node
                // writes nothing when passivated again.
                elem.setPCollParentId(node.mNodeId);
                elems.add(elem);
            }
            catch (IOException ex)
            {
                PCollException.throwException(CSMessageBundle.class, "28033",
                                              new Object[] { mName, Integer.valueOf(mCollId), Long.valueOf(ids[i]) }, ex);
            }
            catch (ClassNotFoundException ex)
            {
                PCollException.throwException(CSMessageBundle.class, "28033",
                                              new Object[] { mName, Integer.valueOf(mCollId), Long.valueOf(ids[i]) }, ex);
            }
            finally
            {
                PCollNode.closeInputStream(in);
            }
        }
        // The node becomes active only after every element was read. use then adds it to the used
        // chain.
        node.mElems = elems;
        node.mIds = null;
        notifyEvent(pm, EVENT_ACTIVATE_NODE, Long.valueOf(node.mNodeId));
        if (mListener != null)
        {
            // The listener is told only after the node is active again.
            for (int i = 0; i < elems.size(); i++)
            {
                mListener.afterActivateElement(this, (PCollPersistable)elems.get(i));
            }
        }
    }

    /**
     * An element leaves the collection: its stored copy goes too.
     */
    private void forget(PCollPersistable elem)
    {
        // An element never written has no stored copy to delete.
        if (elem == null || !elem.getHasBeenPersisted())
        {
            return;
        }
        Long idKey = Long.valueOf(elem.getPersistentId());
        mIdToNode.remove(idKey);
        elem.setHasBeenPersisted(false);
        // The store is asked to delete only when this collection recorded the id as written.
        if (mStoredIds.remove(idKey))
        {
            PersistManager pm = mManager.getUsablePersistManager();
            if (pm != null)
            {
                pm.delete(idKey.longValue(), mCollId);
            }
        }
    }

    private void deleteStored()
    {
        if (mStoredIds.isEmpty())
        {
            return;
        }
        // The ids are cleared even when there is no store or the delete fails. A failure is only
        // logged.
        mStoredIds.clear();
        PersistManager pm = mManager.getUsablePersistManager();
        if (pm != null)
        {
            try
            {
                pm.deleteAll(mCollId);
                pm.commit();
            }
            catch (RuntimeException ex)
            {
                if (Diagnostic.isOn())
                {
                    Diagnostic.printStackTrace(ex);
                }
            }
        }
    }

    private void notifyEvent(PersistManager pm, int eventId, Object eventArgs)
    {
        // Events go out only while tracing is on. With a store they go through it; otherwise they
        // are printed here.
        if (!mEventTrace)
        {
            return;
        }
        if (pm != null)
        {
            pm.notifyPCollEvent(eventId, this, eventArgs);
        }
        else
        {
            printPCollEvent(eventId, this, eventArgs);
        }
    }

    public static void printPCollEvent(int eventId, Object eventSrc, Object eventArgs)
    {
        // An unknown event id prints as its number.
        String name = (eventId > 0 && eventId < EVENT_NAMES.length) ? EVENT_NAMES[eventId] : String.valueOf(eventId);
        System.out.println("PCollection event: " + name + ", source=" + eventSrc + ", args=" + eventArgs);
    }

    public String toString()
    {
        return "PCollection " + mName + " (collid=" + mCollId + ", size=" + mSize + ")";
    }

    //
    // For debugging
    //

    /**
     * Prints the active nodes with the ids of their elements that have ids.
     */
    public synchronized void printActiveObjsTab(PrintWriter pw)
    {
        pw.println(this + ": active nodes");
        for (int i = 0; i < mNodes.size(); i++)
        {
            PCollNode node = (PCollNode)mNodes.get(i);
            if (node.isActive())
            {
                pw.print("  node " + node.mNodeId + ":");
                for (int j = 0; j < node.mElems.size(); j++)
                {
                    PCollPersistable elem = (PCollPersistable)node.mElems.get(j);
                    pw.print(" " + (elem.getHasBeenPersisted() ? String.valueOf(elem.getPersistentId()) : "-"));
                }
                pw.println();
            }
        }
        pw.flush();
    }

    /**
     * Prints the active nodes, most recently used first.
     */
    public synchronized void printRUChain(PrintWriter pw)
    {
        pw.print(this + ": used chain");
        for (Iterator iter = mRUChain.iterator(); iter.hasNext(); )
        {
            pw.print(" " + ((PCollNode)iter.next()).mNodeId);
        }
        pw.println();
        pw.flush();
    }

    /**
     * Prints every node, active or passive, with its size; with a non-zero flag also its
     * elements.
     */
    public synchronized void printColl(PrintWriter pw, int printFlag)
    {
        pw.println(this + ": " + mNodes.size() + " nodes, " + mRUChain.size() + " active");
        for (int i = 0; i < mNodes.size(); i++)
        {
            PCollNode node = (PCollNode)mNodes.get(i);
            pw.println("  node " + node.mNodeId + (node.isActive() ? " active" : " passive") + ", " + node.size()
                       + " elements");
            if (printFlag != 0)
            {
                for (int j = 0; j < node.size(); j++)
                {
                    pw.println("    " + (node.isActive() ? String.valueOf(node.mElems.get(j)) : "id " + node.mIds[j]));
                }
            }
        }
        pw.flush();
    }

    /**
     * The stream an element is written to: it takes the element's keys.
     */
    private static class ElemOutputStream extends ObjectOutputStream implements PCollOutputStream
    {
        private final ByteArrayOutputStream mBytes;
        PCollKeyInfo[] mKeyArr;

        ElemOutputStream() throws IOException
        {
            this(new ByteArrayOutputStream());
        }

        private ElemOutputStream(ByteArrayOutputStream bytes) throws IOException
        {
            super(bytes);
            mBytes = bytes;
        }

        public void setKeyArr(PCollKeyInfo[] keyArr)
        {
            mKeyArr = keyArr;
        }

        /**
         * @return the element's bytes; its keys are then in mKeyArr, checked to be serializable
         *         (the store writes them).
         */
        byte[] write(Object elem) throws IOException
        {
            try
            {
                writeObject(elem);
                flush();
                if (mKeyArr != null)
                {
                    // The keys are written again to a stream that drops every byte. A key that
                    // can't be serialized fails here, before anything goes to the store.
                    ObjectOutputStream check = new ObjectOutputStream(new OutputStream()
                    {
                        public void write(int b)
                        {
                        }
                    });
                    check.writeObject(mKeyArr);
                    check.close();
                }
                return mBytes.toByteArray();
            }
            finally
            {
                // Each element gets its own stream, closed after that one element.
                close();
            }
        }
    }

    /**
     * The stream an element is read from: it gives the element's keys, this collection and its
     * listener.
     */
    private class ElemInputStream extends ObjectInputStream implements PCollInputStream
    {
        private final PCollKeyInfo[] mKeyArr;

        ElemInputStream(InputStream in, PCollKeyInfo[] keyArr) throws IOException
        {
            super(in);
            mKeyArr = keyArr;
        }

        public PCollListener getListener()
        {
            // As an inner class, this returns the collection's listener as it is when the element
            // is read.
            return mListener;
        }

        public PCollKeyInfo[] getKeyArr()
        {
            return mKeyArr;
        }

        public PCollection getCollection()
        {
            return PCollection.this;
        }

        protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
        {
            try
            {
                // When the default lookup fails, the class is loaded through JBOClass instead.
                return super.resolveClass(desc);
            }
            catch (ClassNotFoundException ex)
            {
                return JBOClass.forName(desc.getName());
            }
        }
    }
}
