package oracle.jbo.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import oracle.jbo.JboException;

/**
 * Java serialization of objects to and from bytes.
 */
public class SerializationUtils
{
    private SerializationUtils()
    {
    }

    /**
     * @param sizeHint the expected size in bytes, or a negative number when unknown
     * @return the serialized form of the object (which may be null)
     */
    public static byte[] getBytesFromObject(Object obj, int sizeHint)
    {
        // A hint of zero or less falls back to 256 bytes; the buffer grows as needed either way.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(sizeHint > 0 ? sizeHint : 256);
        try
        {
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(obj);
            // Closing flushes the object stream's buffer. Taking the bytes before this could miss
            // the tail of the data.
            out.close();
        }
        catch (IOException e)
        {
            // The checked IOException is rethrown unchecked, as a JboException.
            throw new JboException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * @return the object that {@link #getBytesFromObject} wrote; null for null bytes
     */
    public static Object getObjectFromBytes(byte[] bytes)
    {
        if (bytes == null)
        {
            return null;
        }
        ObjectInputStream in = null;
        try
        {
            in = new JboObjectInputStream(new ByteArrayInputStream(bytes), null);
            return in.readObject();
        }
        catch (IOException e)
        {
            throw new JboException(e);
        }
        catch (ClassNotFoundException e)
        {
            // A class missing on this side fails the same way as bad bytes, as a JboException.
            throw new JboException(e);
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }
    }
}
