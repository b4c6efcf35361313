package oracle.jbo.common;

import java.io.Serializable;

import oracle.jbo.AttributeDef;
import oracle.jbo.Key;
import oracle.jbo.Row;
import oracle.jbo.server.ViewRowImpl;
import oracle.svcmsg.ResponseValues;

/**
 * One row in a service message, in either direction: the change to make or the row as it is
 * on the server. Its operation says what happened to the row (for example 0 update,
 * 1 insert, 5 row of a range, 10 delete); it carries the row's handle, index, new-row state,
 * key and the values of the attributes given by index.
 */
public class SvcMsgDataRow extends SvcMsgResponseValues implements ResponseValues, Serializable
{
    private static final long serialVersionUID = 1L;

    /** Attribute kinds whose values are rows or row sets (accessors), which are not sent. */
    private static final byte KIND_ROW = 2;
    private static final byte KIND_ROW_ITERATOR = 6;
    private static final byte KIND_VIEW_ACCESSOR = 7;

    private final int mRSIId;
    private final int mRowIndex;
    private final Object mHandle;
    private final byte mNewRowState;
    private final int[] mAttrIndices;
    private final Object[] mAttrValues;
    private final Key mServerRowKey;
    /**
     * Transient: a received entry has null here until useServerObject binds a row to it.
     */
    private transient Row mServerObject;
    /**
     * -1 marks these ids and the range start as not yet set by their setters.
     */
    private int mViewDefId = -1;
    private int mRowRSIId = -1;
    private int mRangeStart = -1;
    private boolean mRowCurrent;
    private Object mRowFilterValues;
    private boolean mRowSetExecuted;
    private boolean mRangeAtBottom;
    private boolean mRangeAtTop;
    private Object mOldHandle;
    private final AccTravDef mAccTravDef;
    private final int mAccTravLimit;

    /**
     * Makes the entry of a server row.
     *
     * @param marshaller  marshals the attribute values
     * @param operation   what happened to the row
     * @param rsiId       id of the iterator the row is sent for
     * @param rowIndex    index of the row in the range
     * @param row         the row, or null for a row that is gone
     * @param handle      the handle to send for the row
     * @param newRowState the row's new-row state, 127 when unknown
     * @param attrIndices the attributes to send, or null for all of them
     */
    public SvcMsgDataRow(ObjectMarshaller marshaller, int operation, int rsiId, int rowIndex,
                         ViewRowImpl row, Object handle, byte newRowState, int[] attrIndices)
    {
        // Built this way, the entry allows no accessor traversal: no def and a limit of 0.
        this(marshaller, operation, rsiId, rowIndex, row, handle, newRowState, attrIndices, null, 0);
    }

    /**
     * As the constructor above, noting also which accessors of the row the receiver may ask
     * for and how deep.
     */
    public SvcMsgDataRow(ObjectMarshaller marshaller, int operation, int rsiId, int rowIndex,
                         ViewRowImpl row, Object handle, byte newRowState, int[] attrIndices,
                         AccTravDef accTravDef, int accTravLimit)
    {
        // Data rows carry no name; the operation says what the entry is.
        super(operation, null);
        mRSIId = rsiId;
        mRowIndex = rowIndex;
        mHandle = handle;
        mNewRowState = newRowState;
        mAccTravDef = accTravDef;
        mAccTravLimit = accTravLimit;
        mServerObject = row;
        // For a row that is gone, the entry has no values and no key but keeps the indices given,
        // which may be null.
        if (row == null)
        {
            mAttrIndices = attrIndices;
            mAttrValues = null;
            mServerRowKey = null;
            return;
        }
        mServerRowKey = row.getKey();
        int[] indices = attrIndices;
        // With no indices given, every attribute except row, row iterator and view accessor kinds
        // is sent. For example, kinds 0, 2, 0 give indices {0, 2}.
        if (indices == null)
        {
            int count = row.getAttributeCount();
            int[] all = new int[count];
            int n = 0;
            for (int i = 0; i < count; i++)
            {
                AttributeDef ad = row.getStructureDef().getAttributeDef(i);
                // An attribute without a def counts as kind 0 and is sent.
                byte kind = (ad != null) ? ad.getAttributeKind() : 0;
                if (kind != KIND_ROW && kind != KIND_ROW_ITERATOR && kind != KIND_VIEW_ACCESSOR)
                {
                    all[n++] = i;
                }
            }
            // Trims the array to the n attributes kept.
            indices = new int[n];
            System.arraycopy(all, 0, indices, 0, n);
        }
        // values[i] holds the value of attribute indices[i]; both arrays have the same length.
        Object[] values = new Object[indices.length];
        for (int i = 0; i < indices.length; i++)
        {
            // Values are read when the entry is made, not when it is sent.
            values[i] = marshalValue(row.getAttribute(indices[i]), marshaller);
        }
        mAttrIndices = indices;
        mAttrValues = values;
    }

    /**
     * Makes the entry of a change a client sends: the new values of the attributes given by
     * index, for the row at the range index (or, with a negative index, with the handle).
     */
    public SvcMsgDataRow(int operation, int rsiId, int rowIndex, Object handle, byte newRowState,
                         int[] attrIndices, Object[] attrValues)
    {
        // A client's change carries no key and allows no accessor traversal.
        super(operation, null);
        mRSIId = rsiId;
        mRowIndex = rowIndex;
        mHandle = handle;
        mNewRowState = newRowState;
        // The arrays are kept as given, not copied, so the caller must not change them afterwards.
        mAttrIndices = attrIndices;
        mAttrValues = attrValues;
        mServerRowKey = null;
        mAccTravDef = null;
        mAccTravLimit = 0;
    }

    /**
     * @return the value as it is sent: server objects as their references, domains that
     *         marshal themselves in their marshalled form, other values as they are
     */
    public static Object marshalValue(Object value, ObjectMarshaller marshaller)
    {
        if (value == null)
        {
            return null;
        }
        // A result that is not the same object means marshalUnserial converted the value, and that
        // result is used in place of the marshaller.
        Object marshalled = TypeMarshaller.marshalUnserial(value);
        if (marshalled != value)
        {
            return marshalled;
        }
        // Without a marshaller the value is sent as it is.
        return (marshaller != null) ? marshaller.marshal(value) : value;
    }

    /**
     * @return the value that a received one stands for: server objects for references,
     *         domains for their marshalled form, other values as they are
     */
    public static Object unMarshalValue(Object value, ObjectMarshaller marshaller)
    {
        // Only request params go to the marshaller. Without one, they stay unresolved.
        if (value instanceof SvcMsgRequestParams)
        {
            return (marshaller != null) ? marshaller.unMarshal(value) : value;
        }
        // Every other value, null included, goes through unMarshalUnserial.
        return TypeMarshaller.unMarshalUnserial(value);
    }

    public int getRSIId()
    {
        return mRSIId;
    }

    public int getRowIndex()
    {
        return mRowIndex;
    }

    public Object getHandle()
    {
        return mHandle;
    }

    public byte getNewRowState()
    {
        return mNewRowState;
    }

    /**
     * @return the indices of the attributes whose values are sent
     */
    public int[] getAttributeIndices()
    {
        // Null for a gone row built with null indices.
        return mAttrIndices;
    }

    /**
     * @return the values sent, in the order of {@link #getAttributeIndices()}
     */
    public Object[] getAttributes()
    {
        // Null for a row that is gone.
        return mAttrValues;
    }

    /**
     * @return the key of the server row, null when the entry came without one
     */
    public Key getServerRowKey()
    {
        return mServerRowKey;
    }

    /**
     * @return the server row itself when the entry did not leave this JVM, else null
     */
    public Row getServerObject()
    {
        return mServerObject;
    }

    /**
     * Binds the entry to the server row it stands for, which {@link #getServerObject()} then
     * returns.
     */
    public void useServerObject(Row row)
    {
        // Replaces any row bound before. The field is transient, so the binding is lost again when
        // the entry is serialized.
        mServerObject = row;
    }

    public void setViewDefId(int viewDefId)
    {
        mViewDefId = viewDefId;
    }

    public int getViewDefId()
    {
        return mViewDefId;
    }

    /**
     * @return the id of the iterator that owns the row when that is not the iterator the
     *         entry is sent for, else -1
     */
    public int getRowRSIId()
    {
        return mRowRSIId;
    }

    public void setRowRSIId(int rsiId)
    {
        mRowRSIId = rsiId;
    }

    public int getRangeStart()
    {
        // -1 until setRangeStart is called.
        return mRangeStart;
    }

    public void setRangeStart(int rangeStart)
    {
        mRangeStart = rangeStart;
    }

    public boolean isRowCurrent()
    {
        return mRowCurrent;
    }

    public void setRowCurrent(boolean current)
    {
        mRowCurrent = current;
    }

    public Object getRowFilterValues()
    {
        return mRowFilterValues;
    }

    public void setRowFilterValues(Object values)
    {
        mRowFilterValues = values;
    }

    public boolean isRowSetExecuted()
    {
        return mRowSetExecuted;
    }

    public void setRowSetExecuted(boolean executed)
    {
        mRowSetExecuted = executed;
    }

    public boolean isRangeAtBottom()
    {
        return mRangeAtBottom;
    }

    public void setRangeAtBottom(boolean atBottom)
    {
        mRangeAtBottom = atBottom;
    }

    public boolean isRangeAtTop()
    {
        return mRangeAtTop;
    }

    public void setRangeAtTop(boolean atTop)
    {
        mRangeAtTop = atTop;
    }

    /**
     * @return the handle the row had before the change this entry reports, or null
     */
    public Object getOldHandle()
    {
        return mOldHandle;
    }

    public void setOldHandle(Object handle)
    {
        mOldHandle = handle;
    }

    public AccTravDef getAccTravDef()
    {
        return mAccTravDef;
    }

    public int getAccTravLimit()
    {
        // 0 when the entry was made without an accessor traversal def.
        return mAccTravLimit;
    }
}
