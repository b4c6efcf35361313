package oracle.jbo.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import oracle.jbo.JboException;

/**
 * Reads the entries of a piggyback: the bytes that carry service-message entries between
 * client and server. The bytes are a 4-byte big-endian entry count followed by the entries
 * written with Java serialization, one after the other.
 */
public class PiggybackInput
{
    /**
     * The array is kept as given and read again on every call, so later changes to it show.
     */
    private final byte[] mBytes;

    public PiggybackInput(byte[] piggyback)
    {
        mBytes = piggyback;
    }

    /**
     * @return the entries, in the order they were written
     */
    public Object[] getPiggybackEntries()
    {
        // Each call deserializes again and so returns new entry objects.
        return readEntries(mBytes);
    }

    /**
     * Writes entries in the piggyback form.
     */
    public static byte[] writeEntries(List entries)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try
        {
            DataOutputStream head = new DataOutputStream(bytes);
            // The count must come before the ObjectOutputStream is made, because its constructor
            // writes the stream header at once; the reader reads 4 bytes and then expects that
            // header.
            head.writeInt(entries.size());
            head.flush();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            for (int i = 0; i < entries.size(); i++)
            {
                out.writeObject(entries.get(i));
            }
            // Closing flushes the object stream's buffered data; without it the bytes would be cut
            // short.
            out.close();
        }
        catch (IOException e)
        {
            throw new JboException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Reads entries written by {@link #writeEntries}.
     */
    static Object[] readEntries(byte[] data)
    {
        // Fewer than 4 bytes, or null, is read as no entries and is not an error.
        if (data == null || data.length < 4)
        {
            return new Object[0];
        }
        try
        {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            int count = new DataInputStream(bytes).readInt();
            Object[] entries = new Object[count];
            // With a count of 0 the object stream, including its header, is never read.
            if (count > 0)
            {
                ObjectInputStream in = new JboObjectInputStream(bytes, null);
                for (int i = 0; i < count; i++)
                {
                    entries[i] = in.readObject();
                }
                in.close();
            }
            return entries;
        }
        catch (IOException e)
        {
            throw new JboException(e);
        }
        catch (ClassNotFoundException e)
        {
            throw new JboException(e);
        }
    }
}
