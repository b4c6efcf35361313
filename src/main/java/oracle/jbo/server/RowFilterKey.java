/*
 * Keys a row filter on a view object's identity plus its parameter values, read in the given
 * binding style, where style 2 makes each parameter a {name, value} pair. Each comparison first
 * reduces a parameter to a plain value through valueOf and normalize: NullValue becomes null,
 * domains are unwrapped, and numbers become stripped BigDecimals. sameParam/sameValue and
 * paramHash/valueHash reduce values the same way, so keys that are equal also hash alike. The
 * qualification methods match a row's values against the parameters, and the stream methods write
 * the parameter array as text and read it back.
 */
package oracle.jbo.server;

import java.math.BigDecimal;
import java.math.BigInteger;

import oracle.jbo.common.RepConversion;
import oracle.jbo.common.SerializationUtils;
import oracle.jbo.domain.DomainInterface;
import oracle.jbo.domain.NullValue;

/**
 * A row filter keyed by its view object and its parameter values. Two keys are equal when they
 * belong to the same view object and hold equal values (numbers compare by value, so 10 and 10.0
 * are the same key).
 */
public class RowFilterKey implements RowFilter
{
    /**
     * Compared by identity in equals and hashed with System.identityHashCode, so keys of two
     * distinct view objects never match.
     */
    private final ViewObjectImpl mVO;
    /**
     * Kept as the caller's array, not copied; its elements must not change once the key has been
     * hashed, or the cached hash no longer fits equals.
     */
    private final Object[] mParamValues;
    private final int mBindingStyle;
    /**
     * Computed once by hashCode; mHashed tells a cached 0 apart from one not yet computed.
     */
    private int mHash;
    private boolean mHashed = false;

    /**
     * The filter with no parameters: the whole query of the view object.
     */
    public RowFilterKey(ViewObjectImpl vo)
    {
        // With no view object the binding style falls back to 0, so no parameter is read as a
        // {name, value} pair.
        this(vo, null, (vo != null) ? vo.getBindingStyle() : 0);
    }

    public RowFilterKey(ViewObjectImpl vo, Object[] paramValues)
    {
        this(vo, paramValues, (vo != null) ? vo.getBindingStyle() : 0);
    }

    /**
     * @param bindingStyle the binding style of the view object; with style 2 each parameter is a
     *                     {name, value} pair.
     */
    public RowFilterKey(ViewObjectImpl vo, Object[] paramValues, int bindingStyle)
    {
        mVO = vo;
        mParamValues = paramValues;
        mBindingStyle = bindingStyle;
    }

    public Object[] getWhereClauseParams()
    {
        return mParamValues;
    }

    public Object[] getParamValues()
    {
        return mParamValues;
    }

    public int getParamLength()
    {
        return (mParamValues == null) ? 0 : mParamValues.length;
    }

    public boolean isNull()
    {
        int len = getParamLength();
        for (int i = 0; i < len; i++)
        {
            // plainValue makes a NullValue, or a named pair whose value is null, count as null
            // here.
            if (plainValue(mParamValues[i]) != null)
            {
                return false;
            }
        }
        return true;
    }

    public boolean whereClauseParamQualifies(Object[] values)
    {
        int len = getParamLength();
        if (len == 0)
        {
            // A filter without parameters accepts any values, null included.
            return true;
        }
        if (values == null || values.length != len)
        {
            return false;
        }
        for (int i = 0; i < len; i++)
        {
            if (!sameParam(mParamValues[i], values[i]))
            {
                return false;
            }
        }
        return true;
    }

    public boolean paramQualifies(Object[] values)
    {
        int len = getParamLength();
        if (len == 0)
        {
            return true;
        }
        // Fewer values than parameters is allowed. They line up with the tail: with 3 parameters
        // and 1 value, offset is 2 and only parameter 2 is compared.
        if (values == null || values.length > len)
        {
            return false;
        }
        // The master values are the last parameters, after the user where-clause parameters.
        int offset = len - values.length;
        for (int i = 0; i < values.length; i++)
        {
            // Only values are compared, so parameter names play no part here.
            if (!sameValue(plainValue(mParamValues[offset + i]), plainValue(values[i])))
            {
                return false;
            }
        }
        return true;
    }

    public Object[] getRowInitValues()
    {
        int len = getParamLength();
        if (len == 0)
        {
            return null;
        }
        Object[] vals = new Object[len];
        for (int i = 0; i < len; i++)
        {
            Object val = valueOf(mParamValues[i]);
            // valueOf keeps domains as they are; only a NullValue is turned into a plain null.
            vals[i] = (val instanceof NullValue) ? null : val;
        }
        return vals;
    }

    /**
     * @return the parameter values written as text, read back by {@link #streamStringToValues}.
     */
    public String streamToString()
    {
        return RepConversion.bArray2String(SerializationUtils.getBytesFromObject(mParamValues, -1));
    }

    /**
     * @param str text that {@link #streamToString()} wrote.
     * @return the parameter values.
     */
    public static Object[] streamStringToValues(String str)
    {
        if (str == null || str.length() == 0)
        {
            return null;
        }
        // An empty or null string gives null parameters rather than an error.
        return (Object[])SerializationUtils.getObjectFromBytes(RepConversion.convertHexStringToByte(str));
    }

    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        // The class must match exactly, so a base key is never equal to an instance of a subclass.
        if (obj == null || obj.getClass() != getClass())
        {
            return false;
        }
        RowFilterKey other = (RowFilterKey)obj;
        if (other.mVO != mVO)
        {
            return false;
        }
        int len = getParamLength();
        if (len != other.getParamLength())
        {
            return false;
        }
        for (int i = 0; i < len; i++)
        {
            if (!sameParam(mParamValues[i], other.mParamValues[i]))
            {
                return false;
            }
        }
        return true;
    }

    public int hashCode()
    {
        if (!mHashed)
        {
            // An identity hash fits the identity test of mVO in equals.
            int h = (mVO == null) ? 0 : System.identityHashCode(mVO);
            int len = getParamLength();
            for (int i = 0; i < len; i++)
            {
                // Hashes the normalized value, so Integer 10 and Double 10.0 both hash BigDecimal
                // 1E+1 and land in the same bucket, as equals requires.
                h = 31 * h + paramHash(mParamValues[i]);
            }
            mHash = h;
            mHashed = true;
        }
        return mHash;
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer("RowFilterKey(");
        buf.append((mVO == null) ? "null" : mVO.getName()).append(':');
        int len = getParamLength();
        for (int i = 0; i < len; i++)
        {
            Object p = mParamValues[i];
            buf.append((i == 0) ? " " : ", ");
            // Only style 2 pairs print as name=value; anything else prints through its own
            // toString.
            if (p instanceof Object[] && ((Object[])p).length == 2 && mBindingStyle == 2)
            {
                buf.append(((Object[])p)[0]).append('=').append(((Object[])p)[1]);
            }
            else
            {
                buf.append(p);
            }
        }
        return buf.append(')').toString();
    }

    /**
     * @return the value of a parameter: the second item of a {name, value} pair with named binding.
     */
    private Object valueOf(Object param)
    {
        // Only an array of exactly two items under style 2 counts as a pair. Any other parameter,
        // arrays included, is the value itself.
        if (mBindingStyle == 2 && param instanceof Object[] && ((Object[])param).length == 2)
        {
            return ((Object[])param)[1];
        }
        return param;
    }

    private Object plainValue(Object param)
    {
        return normalize(valueOf(param));
    }

    /**
     * Two parameters are the same when their names (named binding) and their values match.
     */
    private boolean sameParam(Object p1, Object p2)
    {
        // Names are checked only when both sides are pairs; otherwise only the plain values
        // decide.
        if (mBindingStyle == 2 && p1 instanceof Object[] && p2 instanceof Object[] &&
            ((Object[])p1).length == 2 && ((Object[])p2).length == 2)
        {
            Object n1 = ((Object[])p1)[0];
            Object n2 = ((Object[])p2)[0];
            if (n1 == null ? n2 != null : !n1.equals(n2))
            {
                return false;
            }
        }
        return sameValue(plainValue(p1), plainValue(p2));
    }

    private int paramHash(Object param)
    {
        int h = 0;
        if (mBindingStyle == 2 && param instanceof Object[] && ((Object[])param).length == 2)
        {
            Object name = ((Object[])param)[0];
            h = (name == null) ? 0 : name.hashCode();
        }
        Object val = plainValue(param);
        return 31 * h + valueHash(val);
    }

    private static int valueHash(Object val)
    {
        if (val == null)
        {
            return 0;
        }
        if (val instanceof Object[])
        {
            Object[] arr = (Object[])val;
            int h = 1;
            for (int i = 0; i < arr.length; i++)
            {
                // Elements are normalized too, so nested arrays compare and hash the same way as
                // top-level values.
                h = 31 * h + valueHash(normalize(arr[i]));
            }
            return h;
        }
        if (val instanceof byte[])
        {
            // Byte arrays hash by content, in line with the Arrays.equals test in sameValue.
            return java.util.Arrays.hashCode((byte[])val);
        }
        return val.hashCode();
    }

    private static boolean sameValue(Object v1, Object v2)
    {
        // Also covers both being null.
        if (v1 == v2)
        {
            return true;
        }
        if (v1 == null || v2 == null)
        {
            return false;
        }
        if (v1 instanceof Object[] && v2 instanceof Object[])
        {
            Object[] a1 = (Object[])v1;
            Object[] a2 = (Object[])v2;
            if (a1.length != a2.length)
            {
                return false;
            }
            for (int i = 0; i < a1.length; i++)
            {
                if (!sameValue(normalize(a1[i]), normalize(a2[i])))
                {
                    return false;
                }
            }
            return true;
        }
        if (v1 instanceof byte[] && v2 instanceof byte[])
        {
            return java.util.Arrays.equals((byte[])v1, (byte[])v2);
        }
        return v1.equals(v2);
    }

    /**
     * Brings a value to the form in which values compare: null for a null value, the data of a
     * domain, and numbers as decimals without trailing zeros.
     */
    private static Object normalize(Object val)
    {
        if (val instanceof NullValue)
        {
            return null;
        }
        if (val instanceof DomainInterface)
        {
            // Unwrapped before the number test, so a domain holding a number compares as that
            // number.
            val = ((DomainInterface)val).getData();
        }
        if (val instanceof Number)
        {
            BigDecimal dec = null;
            if (val instanceof BigDecimal)
            {
                dec = (BigDecimal)val;
            }
            else if (val instanceof BigInteger)
            {
                dec = new BigDecimal((BigInteger)val);
            }
            else if (val instanceof Double || val instanceof Float)
            {
                double d = ((Number)val).doubleValue();
                if (Double.isNaN(d) || Double.isInfinite(d))
                {
                    // NaN and infinity have no BigDecimal form (BigDecimal.valueOf would throw),
                    // so they are kept unchanged and compare through Double or Float equals.
                    return val;
                }
                // valueOf goes through Double.toString, so 0.1 becomes 0.1 rather than its long
                // binary expansion.
                dec = BigDecimal.valueOf(d);
            }
            else if (val instanceof Long || val instanceof Integer || val instanceof Short ||
                     val instanceof Byte)
            {
                dec = BigDecimal.valueOf(((Number)val).longValue());
            }
            if (dec != null)
            {
                // Every zero, whatever its scale, becomes the same value. Other values lose
                // trailing zeros: 10.50 becomes 10.5 and 100 becomes 1E+2.
                return (dec.signum() == 0) ? BigDecimal.ZERO : dec.stripTrailingZeros();
            }
        }
        // Number types not listed above leave dec null and are returned as they are.
        return val;
    }
}
