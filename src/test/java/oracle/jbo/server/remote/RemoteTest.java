/*
 * Drives the server side of a root module directly by building service messages, sending them, and
 * reading the replies, with no real transport in between. A single server, created once, is shared
 * by the tests. Most requests pass an object id taken from the last reply entry of an earlier
 * request, so ids chain from view object to row set to iterator. Other tests cover how type values
 * are marshalled, reading a large object whose stream gives short reads, finding an iterator from
 * an entity handle, and a fresh server syncing its running object table before it hands out new
 * ids.
 */
package oracle.jbo.server.remote;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import example.Example;
import oracle.jbo.NoObjException;
import oracle.jbo.RowSet;
import oracle.jbo.common.ROTEntry;
import oracle.jbo.common.JboServiceMessage;
import oracle.jbo.common.SvcMsgDataRow;
import oracle.jbo.common.SvcMsgIteratorState;
import oracle.jbo.common.SvcMsgRequestParams;
import oracle.jbo.common.SvcMsgResponseException;
import oracle.jbo.common.SvcMsgResponseFullRef;
import oracle.jbo.common.SvcMsgResponseRowEvent;
import oracle.jbo.common.SvcMsgResponseValues;
import oracle.jbo.common.TypeMarshaller;
import oracle.jbo.domain.DataCreationException;
import oracle.jbo.domain.Date;
import oracle.jbo.domain.LobInterface;
import oracle.jbo.domain.LobStreamInterface;
import oracle.jbo.server.ApplicationModuleImpl;
import oracle.jbo.server.MetaObjectManager;
import oracle.jbo.server.ViewObjectImpl;
import oracle.jbo.server.ViewRowImpl;
import oracle.jbo.server.remote.colo.ServerApplicationModuleImpl;
import oracle.svcmsg.ResponseRef;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The test plays the transport: it sends the service messages a client would send to the server
 * side of the root module and reads the replies.
 */
public class RemoteTest
{
    private static final String URL = "jdbc:oracle:h2:mem:remotetest;DB_CLOSE_DELAY=-1";

    /**
     * Set once in start() and used by every test, so ids and view objects made in one test remain
     * for later ones unless a test removes them.
     */
    private static ServerApplicationModuleImpl sServer;

    @BeforeClass
    public static void start() throws Exception
    {
        Example.createTables(URL);
        MetaObjectManager.getSingleton();
        sServer = new ServerApplicationModuleImpl(null, null);
        sServer.setApplicationModuleDefName("model.AppModule");
        ApplicationModuleImpl am = sServer.createRootApplicationModule(new Hashtable());
        // The adaptee must be set before any message is sent, since requests are served by that
        // module.
        sServer.setAdaptee(am);
        // This request carries the database user, password and URL; no later request passes them
        // again.
        send(req(188, -1, "scott", "tiger", URL));
    }

    private static SvcMsgRequestParams req(int op, Object source, Object... objs)
    {
        // The request name is "req" followed by the op number, so a reply for a failed request can
        // be matched by that name, as missingViewObjectsAreReported does.
        SvcMsgRequestParams r = new SvcMsgRequestParams(op, source, "req" + op);
        r.setObjectParams(objs);
        return r;
    }

    private static List send(SvcMsgRequestParams... reqs)
    {
        // All given requests go in one message, in order, and the replies come back as a single
        // list.
        JboServiceMessage msg = new JboServiceMessage("msg", 0);
        for (SvcMsgRequestParams r : reqs)
            msg.addRequest(r);
        return ((JboServiceMessage) sServer.sendServiceMessage(msg)).getResponses();
    }

    /** The id of the object the last reply entry refers to. */
    private static int lastRefId(List replies)
    {
        // Relies on the last entry being a ResponseRef; a reply ending in any other type would
        // fail the cast.
        return ((ResponseRef) replies.get(replies.size() - 1)).getRefId();
    }

    private static Object first(List replies, Class cls)
    {
        for (Object o : replies)
            if (cls.isInstance(o))
                return o;
        return null;
    }

    @Test
    public void roundTripQueriesAndCommits() throws Exception
    {
        List found = send(req(135, -1, "DeptView1"));
        SvcMsgResponseFullRef voHdl = (SvcMsgResponseFullRef) first(found, SvcMsgResponseFullRef.class);
        assertEquals(4325, voHdl.getOperation());
        // The full reference carries the module-qualified name as its third object value, and its
        // ref id matches the id at the end of the reply.
        assertEquals("AppModule.DeptView1", voHdl.getObjectValues()[2]);
        int voId = lastRefId(found);
        assertEquals(voHdl.getRefId(), voId);

        int rsId = lastRefId(send(req(80, voId)));
        int rsiId = lastRefId(send(req(48, rsId)));
        // The range-size request goes ahead of the fetch in the same message, so the 10 is already
        // set when rows are fetched.
        SvcMsgRequestParams rangeSize = req(23, rsiId);
        rangeSize.setIntParams(new int[] {10});
        SvcMsgResponseRowEvent fetched =
            (SvcMsgResponseRowEvent) first(send(rangeSize, req(53, rsId)), SvcMsgResponseRowEvent.class);
        assertEquals(rsiId, fetched.getSourceId());
        assertEquals(0, fetched.getRangeStart());
        SvcMsgDataRow[] rows = fetched.getRows();
        assertEquals(3, rows.length);
        // The first attribute is compared as text, so the check does not depend on the number type
        // it arrives as.
        assertEquals(Arrays.asList("20", "RESEARCH", "DALLAS"), Arrays.asList(
            rows[1].getAttributes()[0].toString(), rows[1].getAttributes()[1], rows[1].getAttributes()[2]));

        // A change to row 0 (department 10) that sets attribute index 2, LOC, to BOSTON, sent
        // against the iterator.
        SvcMsgDataRow change = new SvcMsgDataRow(0, rsiId, 0, null, (byte) 127, new int[] {2},
                                                 new Object[] {"BOSTON"});
        // The change and the next request travel together; a reply with no exception entry and the
        // JDBC read below show the new LOC was stored.
        List committed = send(req(8, rsiId, change), req(177, -1));
        assertNull(first(committed, SvcMsgResponseException.class));
        try (Connection conn = DriverManager.getConnection(URL, "scott", "tiger");
             ResultSet rs = conn.createStatement().executeQuery("SELECT LOC FROM DEPT WHERE DEPTNO = 10"))
        {
            assertTrue(rs.next());
            assertEquals("BOSTON", rs.getString(1));
        }

        List saved = send(req(178, -1));
        // The first int value of the last reply is the id that applyChangeSet is given next.
        int id = ((SvcMsgResponseValues) saved.get(saved.size() - 1)).getIntValues()[0];
        sServer.getAdaptee().getTransaction().applyChangeSet(id);
    }

    @Test
    public void missingViewObjectsAreReported()
    {
        List replies = send(req(135, -1, "NoSuchView"), req(135, -1, "NoModule.DeptView1"));
        // An unqualified unknown name returns a reference with id -1 rather than an exception.
        assertEquals(-1, ((ResponseRef) replies.get(0)).getRefId());
        // A name qualified with an unknown module instead returns an exception reply that carries
        // the request's name and a NoObjException cause.
        SvcMsgResponseException ex = (SvcMsgResponseException) replies.get(1);
        assertEquals("req135", ex.getName());
        assertTrue(ex.getCause() instanceof NoObjException);
    }

    @Test
    public void typeMarshallerWritesAndReadsValues()
    {
        assertEquals(42, TypeMarshaller.readInt(TypeMarshaller.createStream(42)));
        assertEquals(2.5d, TypeMarshaller.readDouble(TypeMarshaller.createStream(2.5d)), 0d);
        assertTrue(TypeMarshaller.readBoolean(TypeMarshaller.createStream(true)));
        assertEquals("SCOTT", TypeMarshaller.readString(TypeMarshaller.createStream("SCOTT")));
        assertNull(TypeMarshaller.readObject(TypeMarshaller.createStream((Object) null)));
        Date day = new Date("2001-02-03");
        // Date is round-tripped through the serialize and unmarshal pair instead of the stream
        // pair used for the primitives.
        assertEquals(day, TypeMarshaller.unMarshalUnserial(TypeMarshaller.serializeObject(day)));
        try
        {
            // Reading an int from a stream that holds a String throws DataCreationException, and
            // so does creating an Integer stream from a non-numeric string.
            TypeMarshaller.readInt(TypeMarshaller.createStream("SCOTT"));
            fail();
        }
        catch (DataCreationException e)
        {
        }
        try
        {
            TypeMarshaller.createStream(Integer.class, "SCOTT");
            fail();
        }
        catch (DataCreationException e)
        {
        }
    }

    /** The iterator id of the default iterator of the named view object, executed. */
    private static int executedRsi(String voName)
    {
        // Each request uses the id ending the previous reply: view object, then its row set, then
        // the row set's iterator; the last send runs the fetch so rows exist.
        int voId = lastRefId(send(req(135, -1, voName)));
        int rsId = lastRefId(send(req(80, voId)));
        int rsiId = lastRefId(send(req(48, rsId)));
        send(req(53, rsId));
        return rsiId;
    }

    /** A large object whose stream hands out at most chunk bytes per read. */
    private static class ChunkedLob implements LobStreamInterface
    {
        /**
         * A single stream per object, so the data can be read through only once.
         */
        final InputStream mIn;

        ChunkedLob(final byte[] data, final int chunk)
        {
            mIn = new InputStream()
            {
                int mPos;

                public int read()
                {
                    return mPos < data.length ? data[mPos++] : -1;
                }

                public int read(byte[] b, int off, int len)
                {
                    // Each call returns at most chunk bytes. For example, with a 10-byte buffer
                    // and chunk 6, the first call gives 6, the second gives min(10, 6, 4) = 4, and
                    // the third has nothing left and returns -1.
                    int n = Math.min(Math.min(len, chunk), data.length - mPos);
                    if (n <= 0)
                        return -1;
                    System.arraycopy(data, mPos, b, off, n);
                    mPos += n;
                    return n;
                }
            };
        }

        public InputStream getInputStream() { return mIn; }
        public Reader getCharacterStream() { return null; }
        public OutputStream getOutputStream() { return null; }
        public Writer getCharacterOutputStream() { return null; }
        public void closeInputStream() { }
        public void closeCharacterStream() { }
        public void closeOutputStream() { }
        public void closeCharacterOutputStream() { }
        public void syncServerLob(LobInterface serverLob) { }
    }

    private static byte[] readLob(String voName, int chunk)
    {
        ApplicationModuleImpl am = sServer.getAdaptee();
        ViewObjectImpl vo = (ViewObjectImpl) am.createViewObject(voName, "model.DeptView");
        // A dynamic attribute holds the large object; its index, sent as a string, names the
        // attribute in the read request.
        int lobIndex = vo.addDynamicAttribute("Lob").getIndex();
        int rsiId = executedRsi(voName);
        ViewRowImpl row = (ViewRowImpl) vo.getRowAtRangeIndex(0);
        // Set after the fetch, so the row at range index 0 already exists.
        row.setAttribute(lobIndex, new ChunkedLob("ABCDEFGHIJ".getBytes(), chunk));
        SvcMsgRequestParams read = req(41, rsiId, String.valueOf(lobIndex));
        // The int parameters are the row's handle followed by 0 and 10; each call below expects
        // all ten bytes back.
        read.setIntParams(new int[] {((Integer) row.getHandle()).intValue(), 0, 10});
        read.setBooleanParams(new boolean[] {false});
        List replies = send(read);
        // Removed before the checks, so the view object is gone even when an assertion fails; each
        // call uses a new name.
        vo.remove();
        assertNull(first(replies, SvcMsgResponseException.class));
        // The bytes come back as the first object value of the last reply entry.
        return (byte[]) ((SvcMsgResponseValues) replies.get(replies.size() - 1)).getObjectValues()[0];
    }

    @Test
    public void readLobGathersShortReads()
    {
        // one full read; a short read then the rest; several short reads
        assertEquals("ABCDEFGHIJ", new String(readLob("LobDeptView1", 10)));
        assertEquals("ABCDEFGHIJ", new String(readLob("LobDeptView2", 6)));
        assertEquals("ABCDEFGHIJ", new String(readLob("LobDeptView3", 3)));
    }

    @Test
    public void findsIteratorForEntity()
    {
        ApplicationModuleImpl am = sServer.getAdaptee();
        ViewObjectImpl vo = (ViewObjectImpl) am.createViewObject("EntityDeptView1", "model.DeptView");
        // The named row set and iterator make "EntityDeptView1.Rs1.It1" a name the server can
        // resolve.
        RowSet rs = vo.createRowSet("Rs1");
        rs.createRowSetIterator("It1");
        rs.executeQuery();
        ViewRowImpl row = (ViewRowImpl) rs.first();
        try
        {
            // Editing the row ties its entity into the transaction, and that entity's post handle
            // is then sent to look up the iterator.
            row.setAttribute("Loc", "PARIS");
            SvcMsgRequestParams find = req(138, -1, "EntityDeptView1.Rs1.It1");
            find.setIntParams(new int[] {row.getEntity(0).getTransPostHandle()});
            List replies = send(find);
            assertNull(first(replies, SvcMsgResponseException.class));
            // A non-negative ref id means an iterator was found for the entity.
            assertTrue(lastRefId(replies) >= 0);
        }
        finally
        {
            // Roll back the LOC change and remove the view object even when a check fails, so the
            // shared module is left clean.
            am.getTransaction().rollback();
            vo.remove();
        }
    }

    private static ROTEntry rotEntry(final int type, final int id, final String name)
    {
        // A minimal entry with type, id and name, and no row filter values or iterator state.
        return new ROTEntry()
        {
            public int getObjectType() { return type; }
            public int getRemoteObjectId() { return id; }
            public String getFullObjectName() { return name; }
            public Object[] getRowFilterValues() { return null; }
            public SvcMsgIteratorState getCliIteratorState() { return null; }
        };
    }

    /** The id the next marshalled object gets (the counter is shared by all marshallers). */
    private static int nextObjectId()
    {
        // A short-lived view object is looked up so the server hands out a fresh id. The highest
        // ref id in the reply plus one is the next free id, and the view object is removed
        // afterwards.
        sServer.getAdaptee().createViewObject("CounterDeptView1", "model.DeptView");
        int nextId = 0;
        for (Object o : send(req(135, -1, "CounterDeptView1")))
            if (o instanceof ResponseRef)
                nextId = Math.max(nextId, ((ResponseRef) o).getRefId() + 1);
        sServer.getAdaptee().findViewObject("CounterDeptView1").remove();
        return nextId;
    }

    /**
     * A fresh server side learns the client's objects from its running object table, then finds
     * EmpView1; returns the view object ids sent back, by name.
     */
    private static java.util.Map syncThenFindEmpView(String rsName, ROTEntry... entries)
    {
        // A fresh server side with its own root module and connection, so the sync sees only the
        // given entries.
        ServerApplicationModuleImpl server = new ServerApplicationModuleImpl(null, null);
        server.setApplicationModuleDefName("model.AppModule");
        server.setAdaptee(server.createRootApplicationModule(new Hashtable()));
        server.getAdaptee().getTransaction().connect(URL, "scott", "tiger");
        // When a row set name is given, that row set is created on DeptView1 so the row-set entry
        // has something to resolve.
        if (rsName != null)
            server.getAdaptee().findViewObject("DeptView1").createRowSet(rsName);
        JboServiceMessage msg = new JboServiceMessage("msg", 0);
        // The entries go in the message's sync request, which is separate from the EmpView1 lookup
        // added next.
        msg.setSyncROTReq(req(0, -1, new ArrayList(Arrays.asList(entries))));
        msg.addRequest(req(135, -1, "EmpView1"));
        List replies = ((JboServiceMessage) server.sendServiceMessage(msg)).getResponses();
        server.getAdaptee().remove();
        java.util.Map ids = new java.util.HashMap();
        // Only full references with the same operation value that the first test checks are kept,
        // mapped from qualified name to ref id.
        for (Object o : replies)
            if (o instanceof SvcMsgResponseFullRef && ((SvcMsgResponseFullRef) o).getOperation() == 4325)
                ids.put(((SvcMsgResponseFullRef) o).getObjectValues()[2], ((SvcMsgResponseFullRef) o).getRefId());
        return ids;
    }

    @Test
    public void rotSyncKeepsNewIdsApart()
    {
        int syncedId = nextObjectId();
        // DeptView1 must keep the synced id, and EmpView1, marshalled after the sync, must get a
        // different id.
        java.util.Map ids = syncThenFindEmpView(null, rotEntry(2, syncedId, "DeptView1"));
        assertEquals(syncedId, ids.get("AppModule.DeptView1"));
        assertFalse("EmpView1 got the synced id", ids.get("AppModule.EmpView1").equals(syncedId));

        // the view object of a synced row set is marshalled during the sync, before a later entry
        syncedId = nextObjectId();
        ids = syncThenFindEmpView("Rs1", rotEntry(1, syncedId, "DeptView1.Rs1"),
                                  rotEntry(2, syncedId + 1, "EmpView1"));
        assertEquals(syncedId + 1, ids.get("AppModule.EmpView1"));
        assertFalse("DeptView1 got the synced id of EmpView1",
                    ids.get("AppModule.DeptView1").equals(syncedId + 1));
    }
}
