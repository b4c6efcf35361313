package oracle.jbo.server.remote;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import example.Example;
import oracle.jbo.NoObjException;
import oracle.jbo.common.JboServiceMessage;
import oracle.jbo.common.SvcMsgDataRow;
import oracle.jbo.common.SvcMsgRequestParams;
import oracle.jbo.common.SvcMsgResponseException;
import oracle.jbo.common.SvcMsgResponseFullRef;
import oracle.jbo.common.SvcMsgResponseRowEvent;
import oracle.jbo.common.SvcMsgResponseValues;
import oracle.jbo.common.TypeMarshaller;
import oracle.jbo.domain.DataCreationException;
import oracle.jbo.domain.Date;
import oracle.jbo.server.ApplicationModuleImpl;
import oracle.jbo.server.MetaObjectManager;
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

    private static ServerApplicationModuleImpl sServer;

    @BeforeClass
    public static void start() throws Exception
    {
        Example.createTables(URL);
        MetaObjectManager.getSingleton();
        sServer = new ServerApplicationModuleImpl(null, null);
        sServer.setApplicationModuleDefName("model.AppModule");
        ApplicationModuleImpl am = sServer.createRootApplicationModule(new Hashtable());
        sServer.setAdaptee(am);
        send(req(188, -1, "scott", "tiger", URL));
    }

    private static SvcMsgRequestParams req(int op, Object source, Object... objs)
    {
        SvcMsgRequestParams r = new SvcMsgRequestParams(op, source, "req" + op);
        r.setObjectParams(objs);
        return r;
    }

    private static List send(SvcMsgRequestParams... reqs)
    {
        JboServiceMessage msg = new JboServiceMessage("msg", 0);
        for (SvcMsgRequestParams r : reqs)
            msg.addRequest(r);
        return ((JboServiceMessage) sServer.sendServiceMessage(msg)).getResponses();
    }

    /** The id of the object the last reply entry refers to. */
    private static int lastRefId(List replies)
    {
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
        assertEquals("AppModule.DeptView1", voHdl.getObjectValues()[2]);
        int voId = lastRefId(found);
        assertEquals(voHdl.getRefId(), voId);

        int rsId = lastRefId(send(req(80, voId)));
        int rsiId = lastRefId(send(req(48, rsId)));
        SvcMsgRequestParams rangeSize = req(23, rsiId);
        rangeSize.setIntParams(new int[] {10});
        SvcMsgResponseRowEvent fetched =
            (SvcMsgResponseRowEvent) first(send(rangeSize, req(53, rsId)), SvcMsgResponseRowEvent.class);
        assertEquals(rsiId, fetched.getSourceId());
        assertEquals(0, fetched.getRangeStart());
        SvcMsgDataRow[] rows = fetched.getRows();
        assertEquals(3, rows.length);
        assertEquals(Arrays.asList("20", "RESEARCH", "DALLAS"), Arrays.asList(
            rows[1].getAttributes()[0].toString(), rows[1].getAttributes()[1], rows[1].getAttributes()[2]));

        SvcMsgDataRow change = new SvcMsgDataRow(0, rsiId, 0, null, (byte) 127, new int[] {2},
                                                 new Object[] {"BOSTON"});
        List committed = send(req(8, rsiId, change), req(177, -1));
        assertNull(first(committed, SvcMsgResponseException.class));
        try (Connection conn = DriverManager.getConnection(URL, "scott", "tiger");
             ResultSet rs = conn.createStatement().executeQuery("SELECT LOC FROM DEPT WHERE DEPTNO = 10"))
        {
            assertTrue(rs.next());
            assertEquals("BOSTON", rs.getString(1));
        }

        List saved = send(req(178, -1));
        int id = ((SvcMsgResponseValues) saved.get(saved.size() - 1)).getIntValues()[0];
        sServer.getAdaptee().getTransaction().applyChangeSet(id);
    }

    @Test
    public void missingViewObjectsAreReported()
    {
        List replies = send(req(135, -1, "NoSuchView"), req(135, -1, "NoModule.DeptView1"));
        assertEquals(-1, ((ResponseRef) replies.get(0)).getRefId());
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
        assertEquals(day, TypeMarshaller.unMarshalUnserial(TypeMarshaller.serializeObject(day)));
        try
        {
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
}
