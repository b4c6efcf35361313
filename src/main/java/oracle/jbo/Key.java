package oracle.jbo;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The key of a row: the values of its key attributes. Two keys are equal when their values are
 * equal. A key can also carry the handle of the row that it was taken from and the signature of
 * that row's view object, so that the row can be found again without its values (e.g. a new row
 * whose key values are not set yet).
 */
public class Key implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** The signature of a key that was not taken from a view object's row. */
    private static final long NO_SIGNATURE = -1;

    private final Object[] mValues;
    private final long mSignature;
    private final Object mRowHandle;

    public Key(Object[] values)
    {
        this(values, NO_SIGNATURE, null);
    }

    /**
     * @param signature the signature of the view object of the row.
     * @param rowHandle the handle of the row.
     */
    public Key(Object[] values, long signature, Object rowHandle)
    {
        mValues = (values == null) ? null : values.clone();   // its own copy: callers reuse their arrays
        mSignature = signature;
        mRowHandle = rowHandle;
    }

    /**
     * Reads a key that {@link #toStringFormat} wrote.
     * @param keyAttrs the key attributes: each value is converted to the Java type of its
     *                 attribute. When null, the values stay strings.
     */
    public Key(String stringFormat, AttributeDef[] keyAttrs)
    {
        Object rowHandle = null;
        ArrayList values = new ArrayList();
        int pos = 0;
        int len = stringFormat.length();
        // A leading 'H' carries the row handle, which runs up to the first ';'.
        if (pos < len && stringFormat.charAt(pos) == 'H')
        {
            int end = stringFormat.indexOf(';', pos);
            // readHandle gives back an Integer for integer text and a String otherwise, so a
            // handle of any other type comes back as text.
            rowHandle = readHandle(stringFormat.substring(pos + 1, end));
            pos = end + 1;
        }
        while (pos < len)
        {
            char c = stringFormat.charAt(pos);
            if (c == 'N')
            {
                values.add(null);
                pos++;
            }
            else if (c == 'S')
            {
                // The length prefix lets the text hold ':', 'N' or 'S' without escaping; for
                // example "S2:abN" reads as "ab" and then null.
                int colon = stringFormat.indexOf(':', pos);
                int textLen = Integer.parseInt(stringFormat.substring(pos + 1, colon));
                String text = stringFormat.substring(colon + 1, colon + 1 + textLen);
                // The index counts the null values too, so each value lines up with its own key
                // attribute.
                int i = values.size();
                // A value beyond the end of keyAttrs, or one with a null entry, stays a string.
                Class type = (keyAttrs != null && i < keyAttrs.length && keyAttrs[i] != null)
                             ? keyAttrs[i].getJavaType() : null;
                values.add(fromString(text, type));
                pos = colon + 1 + textLen;
            }
            else
            {
                throw new JboException("Invalid key format: " + stringFormat);
            }
        }
        mValues = values.toArray();
        // toStringFormat never writes the signature, so a key that is read back has none.
        mSignature = NO_SIGNATURE;
        mRowHandle = rowHandle;
    }

    public Object[] getKeyValues()
    {
        return mValues;
    }

    public int getAttributeCount()
    {
        return mValues == null ? 0 : mValues.length;
    }

    public Object getAttribute(int index)
    {
        return mValues[index];
    }

    /** Whether the key has no values, or only null values. */
    public boolean isNull()
    {
        if (mValues != null)
        {
            for (int i = 0; i < mValues.length; i++)
            {
                if (mValues[i] != null)
                {
                    return false;
                }
            }
        }
        return true;
    }

    public long getSignature()
    {
        return mSignature;
    }

    public Object getRowHandle()
    {
        return mRowHandle;
    }

    /**
     * Writes the key as text that {@link #Key(String, AttributeDef[])} reads: each value as "N"
     * (null) or "S" length ":" text, after "H" handle ";" when the row handle is written.
     * @param withRowHandle whether the row handle (if any) is written too.
     */
    public String toStringFormat(boolean withRowHandle)
    {
        StringBuffer buf = new StringBuffer();
        if (withRowHandle && mRowHandle != null)
        {
            // The handle is written through its toString.
            buf.append('H').append(mRowHandle).append(';');
        }
        for (int i = 0; i < getAttributeCount(); i++)
        {
            Object value = mValues[i];
            if (value == null)
            {
                buf.append('N');
            }
            else
            {
                String text = value.toString();
                // The length is counted in chars, which matches the substring that reads it back.
                // For example, the values ["ab", null] with handle 7 give "H7;S2:abN".
                buf.append('S').append(text.length()).append(':').append(text);
            }
        }
        return buf.toString();
    }

    /**
     * Only the values are compared; the signature and the row handle play no part.
     */
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (!(obj instanceof Key))
        {
            return false;
        }
        Key other = (Key) obj;
        int count = getAttributeCount();
        if (count != other.getAttributeCount())
        {
            // no values and only nulls are the same null key
            return count == 0 ? other.isNull() : (other.getAttributeCount() == 0 && isNull());
        }
        for (int i = 0; i < count; i++)
        {
            Object value = mValues[i];
            Object otherValue = other.mValues[i];
            if (value == null ? otherValue != null : !value.equals(otherValue))
            {
                return false;
            }
        }
        return true;
    }

    public int hashCode()
    {
        // Null keys of any length are equal to each other, so they must share one hash.
        // Arrays.hashCode of two nulls is 961, so every null key hashes to 0 instead.
        return isNull() ? 0 : Arrays.hashCode(mValues);
    }

    public String toString()
    {
        return mValues == null ? "[]" : Arrays.asList(mValues).toString();
    }

    private static Object readHandle(String text)
    {
        try
        {
            return Integer.valueOf(text);
        }
        catch (NumberFormatException e)
        {
            return text;
        }
    }

    /**
     * Converts the text of a value to the given type, through the type's static valueOf(String)
     * or its String constructor.
     */
    private static Object fromString(String text, Class type)
    {
        // With no type, or a type that the text already is (such as String), the text is kept as
        // it is.
        if (type == null || type.isInstance(text))
        {
            return text;
        }
        try
        {
            Method valueOf = type.getMethod("valueOf", new Class[] { String.class });
            // A valueOf that is not static, or that returns another type, is passed over in favour
            // of the constructor; Integer.valueOf("12"), for example, gives 12.
            if (Modifier.isStatic(valueOf.getModifiers()) && type.isAssignableFrom(valueOf.getReturnType()))
            {
                return valueOf.invoke(null, new Object[] { text });
            }
        }
        catch (NoSuchMethodException e)
        {
            // try the constructor
        }
        catch (Exception e)
        {
            // A failure inside valueOf is wrapped in a JboException rather than falling back to
            // the constructor.
            throw new JboException(e);
        }
        try
        {
            Constructor cons = type.getConstructor(new Class[] { String.class });
            return cons.newInstance(new Object[] { text });
        }
        catch (NoSuchMethodException e)
        {
            // A type with neither a suitable valueOf nor a String constructor keeps the value as a
            // string.
            return text;
        }
        catch (Exception e)
        {
            throw new JboException(e);
        }
    }
}
