package oracle.jbo.common;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import oracle.svcmsg.Request;
import oracle.svcmsg.ResponseValues;
import oracle.svcmsg.ServiceMessage;

/**
 * The framework's service message: a name, a sync mode, the requests to process, the
 * responses, and an optional request that syncs the running object table.
 * <p>
 * When the message is serialized its requests travel as bytes in the piggyback form (see
 * {@link PiggybackInput}); the receiver turns them back into requests with
 * {@link #unmarshal(ObjectMarshaller)}.
 */
public class JboServiceMessage implements ServiceMessage, Serializable
{
    private static final long serialVersionUID = 1L;

    /** Operation code of the response that carries a method's return value. */
    private static final int METHOD_RESPONSE = 4173;

    private Object mName;
    private int mSyncMode;
    /**
     * Transient because requests travel through writeObject as piggyback bytes, not through
     * default serialization.
     */
    private transient ArrayList mRequests = new ArrayList();
    /**
     * Non-null only on a received message, until unmarshal turns the bytes into requests.
     */
    private transient byte[] mSerRequests;
    private ArrayList mResponses = new ArrayList();
    private SvcMsgRequestParams mSyncROTReq;
    private ResponseValues mOutOfBandResponse;

    public JboServiceMessage()
    {
        this(null, 0);
    }

    public JboServiceMessage(Object name, int syncMode)
    {
        mName = name;
        mSyncMode = syncMode;
    }

    public Object getName()
    {
        return mName;
    }

    public int getSyncMode()
    {
        return mSyncMode;
    }

    /**
     * @return the requests (after a serialized message was received, only once
     *         {@link #unmarshal} has run)
     */
    public List getRequests()
    {
        return mRequests;
    }

    public void addRequest(Request request)
    {
        mRequests.add(request);
    }

    /**
     * @return the requests still in serialized form, or null when there are none
     */
    public byte[] getSerRequests()
    {
        return mSerRequests;
    }

    /**
     * Turns the serialized requests of a received message into requests, ahead of the ones
     * the message already holds.
     */
    public void unmarshal(ObjectMarshaller marshaller)
    {
        if (mSerRequests != null)
        {
            Object[] entries = PiggybackInput.readEntries(mSerRequests);
            for (int i = 0; i < entries.length; i++)
            {
                // Inserting at i puts the received requests first, in sent order, ahead of any
                // added since.
                mRequests.add(i, entries[i]);
            }
            // Cleared so a second unmarshal does not add the same requests again.
            mSerRequests = null;
        }
    }

    public SvcMsgRequestParams getSyncROTReq()
    {
        return mSyncROTReq;
    }

    public void setSyncROTReq(SvcMsgRequestParams request)
    {
        mSyncROTReq = request;
    }

    public void addResponse(SvcMsgResponse response)
    {
        mResponses.add(response);
    }

    public List getResponses()
    {
        return mResponses;
    }

    /**
     * Adds the response that carries the return value of a method call.
     *
     * @param methodName the method's name, used as the response's name
     * @param value      the marshalled return value
     */
    public void addMethodResponse(String methodName, Serializable value)
    {
        SvcMsgResponseValues resp = new SvcMsgResponseValues(METHOD_RESPONSE, methodName);
        // The return value travels as a one-element object array.
        resp.setObjectValues(new Object[] { value });
        mResponses.add(resp);
    }

    /**
     * Sets the response that the receiver reads before any other (such as a redirect).
     */
    public void setOutOfBandResponse(ResponseValues response)
    {
        mOutOfBandResponse = response;
    }

    public ResponseValues getOutOfBandResponse()
    {
        return mOutOfBandResponse;
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
        // Still-serialized requests go first and live ones after, the same order unmarshal would
        // give the receiver.
        ArrayList all = new ArrayList(mRequests);
        if (mSerRequests != null)
        {
            Object[] pending = PiggybackInput.readEntries(mSerRequests);
            for (int i = 0; i < pending.length; i++)
            {
                all.add(i, pending[i]);
            }
        }
        byte[] bytes = PiggybackInput.writeEntries(all);
        // The length goes first so readObject knows how many bytes to read.
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        mSerRequests = bytes;
        // Deserialization skips field initializers, so the transient list would otherwise be null.
        // It stays empty until unmarshal runs.
        mRequests = new ArrayList();
    }
}
