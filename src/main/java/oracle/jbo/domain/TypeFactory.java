package oracle.jbo.domain;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;

import oracle.jbo.common.JBOClass;

/**
 * Converts values into the Java type of an attribute: database values into attribute values,
 * strings from definitions and XML into typed values, and values into the types that expressions
 * compute with.
 * <ul>
 * <li>null stays null; a {@link NullValue} becomes null; a value already of the type is kept;</li>
 * <li>other domain values are first unwrapped to their data;</li>
 * <li>numbers convert between Integer, Long, Short, Byte, Double, Float, BigDecimal and BigInteger,
 *     from strings through their decimal form, and from Boolean as 1 or 0;</li>
 * <li>Boolean from "true"/"false" (any case) and from numbers (non-zero is true);</li>
 * <li>dates and times (java.util.Date, java.sql.Date, Time, Timestamp) convert between each other
 *     and from the strings their toString writes;</li>
 * <li>byte[] from a string of hex digits; String from anything through toString (byte[] as hex
 *     digits);</li>
 * <li>any other type through its public constructor that takes the value's type, else its static
 *     valueOf(String) or constructor from String when the value is a string.</li>
 * </ul>
 * An empty string converts to null for every type but String. A value that cannot be converted
 * raises {@link DataCreationException}.
 */
public class TypeFactory {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private TypeFactory() {
    }

    /**
     * @return the value converted to the given class.
     * @throws DataCreationException when the value cannot be converted.
     */
    public static Object getInstance(Class cls, Object value) {
        return getInstance(cls, value, false);
    }

    /**
     * @param copy when true, a mutable value already of the class (a date or a byte array) is
     *             returned as a new copy, so that the caller owns its own object (key values and
     *             defaults handed to several rows).
     * @return the value converted to the given class.
     * @throws DataCreationException when the value cannot be converted.
     */
    public static Object getInstance(Class cls, Object value, boolean copy) {
        // A null class returns the value unconverted.
        if (value == null || cls == null) {
            return value;
        }
        if (value instanceof NullValue) {
            return null;
        }
        Class target = JBOClass.getObjectClass(cls);
        if (target.isInstance(value)) {
            // Only byte arrays and dates are copied. Any other value of the class is returned as
            // the same object.
            return copy ? copyOf(value) : value;
        }
        Object data = value;
        if (data instanceof DomainInterface) {
            data = ((DomainInterface)data).getData();
            // A domain value holding null converts to null for every type.
            if (data == null || target.isInstance(data)) {
                return (copy && data != null) ? copyOf(data) : data;
            }
        }
        try {
            Object result = convert(target, data);
            // A null result is accepted only for an empty string. For any other value, null means
            // no rule matched, and the conversion fails below.
            if (result != null || isEmptyString(data)) {
                return result;
            }
        } catch (DataCreationException e) {
            // This keeps the failure's own message rather than wrapping it again.
            throw e;
        } catch (Exception e) {
            // The cause is the converter's own exception. For example, NumberFormatException for
            // "abc" to Integer.
            throw new DataCreationException(target.getName(), value, unwrap(e));
        }
        throw new DataCreationException(target.getName(), value, null);
    }

    /**
     * Makes an instance of the named class through its public constructor that takes one argument
     * of the named argument class.
     * @return the new instance, or null for a null value.
     * @throws DataCreationException when the class, the constructor or the instance cannot be had.
     */
    public static Object getInstance(String className, String argClassName, Object value) {
        if (value == null) {
            return null;
        }
        try {
            Class cls = JBOClass.forName(className);
            Class argCls = JBOClass.forName(argClassName);
            Constructor constr = cls.getConstructor(new Class[] { argCls });
            return constr.newInstance(new Object[] { value });
        } catch (Exception e) {
            // This covers an unknown class, a missing constructor and a constructor that throws.
            // In the last case the cause is the constructor's exception.
            throw new DataCreationException(className, value, unwrap(e));
        }
    }

    private static Exception unwrap(Exception e) {
        if (e instanceof InvocationTargetException) {
            Throwable t = ((InvocationTargetException)e).getTargetException();
            // An Error thrown by the target stays wrapped in its InvocationTargetException.
            if (t instanceof Exception) {
                return (Exception)t;
            }
        }
        return e;
    }

    private static boolean isEmptyString(Object data) {
        return (data instanceof String) && ((String)data).trim().length() == 0;
    }

    private static Object copyOf(Object value) {
        if (value instanceof byte[]) {
            return ((byte[])value).clone();
        }
        if (value instanceof Timestamp) {
            // The copy takes the millis first and then the nanos, so the fraction below a
            // millisecond is kept.
            Timestamp ts = (Timestamp)value;
            Timestamp copy = new Timestamp(ts.getTime());
            copy.setNanos(ts.getNanos());
            return copy;
        }
        if (value instanceof java.util.Date) {
            return ((java.util.Date)value).clone();
        }
        return value;
    }

    /**
     * @return the converted value, or null when the value is an empty string or the conversion
     *         has no rule for the pair of types.
     */
    private static Object convert(Class target, Object data) throws Exception {
        // String is handled before the empty check, so "" stays "" only for String.
        if (target == String.class) {
            if (data instanceof byte[]) {
                return toHex((byte[])data);
            }
            if (data instanceof char[]) {
                // A char array gives its characters, not the array's identity string.
                return new String((char[])data);
            }
            return data.toString();
        }
        if (isEmptyString(data)) {
            return null;
        }
        if (Number.class.isAssignableFrom(target)) {
            return toNumber(target, data);
        }
        if (target == Boolean.class) {
            return toBoolean(data);
        }
        if (target == Character.class) {
            if (data instanceof String && ((String)data).length() == 1) {
                return Character.valueOf(((String)data).charAt(0));
            }
            // Only a string of exactly one character converts. Anything else fails.
            return null;
        }
        if (java.util.Date.class.isAssignableFrom(target)) {
            Object date = toDate(target, data);
            // A null falls through to the rules below, for date types other than the four known
            // ones.
            if (date != null) {
                return date;
            }
        }
        if (target == byte[].class && data instanceof String) {
            return fromHex(((String)data).trim());
        }
        return byReflection(target, data);
    }

    private static Object toNumber(Class target, Object data) {
        BigDecimal dec;
        if (data instanceof BigDecimal) {
            dec = (BigDecimal)data;
        } else if (data instanceof BigInteger) {
            dec = new BigDecimal((BigInteger)data);
        } else if (data instanceof Double || data instanceof Float) {
            // Going straight from floating point to Double or Float keeps NaN and infinity, which
            // BigDecimal cannot hold.
            double d = ((Number)data).doubleValue();
            if (target == Double.class) {
                return Double.valueOf(d);
            }
            if (target == Float.class) {
                return Float.valueOf((float)d);
            }
            // Any other target reaches this line with NaN or infinity and raises
            // NumberFormatException.
            dec = BigDecimal.valueOf(d);
        } else if (data instanceof Number) {
            // Integer types go through longValue exactly.
            dec = BigDecimal.valueOf(((Number)data).longValue());
        } else if (data instanceof String) {
            // Any BigDecimal syntax is accepted. For example "1e3" gives 1000.
            dec = new BigDecimal(((String)data).trim());
        } else if (data instanceof Boolean) {
            dec = ((Boolean)data).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
        } else if (data instanceof Character) {
            // Only a digit converts. '7' gives 7.
            dec = new BigDecimal(String.valueOf(((Character)data).charValue()));
        } else {
            return null;
        }
        if (target == BigDecimal.class || target == Number.class) {
            return dec;
        }
        if (target == Integer.class) {
            // Narrowing drops the fraction and keeps only the low bits. "12.7" gives 12; 300 as
            // Byte gives 44.
            return Integer.valueOf(dec.intValue());
        }
        if (target == Long.class) {
            return Long.valueOf(dec.longValue());
        }
        if (target == Double.class) {
            return Double.valueOf(dec.doubleValue());
        }
        if (target == Float.class) {
            return Float.valueOf(dec.floatValue());
        }
        if (target == Short.class) {
            return Short.valueOf(dec.shortValue());
        }
        if (target == Byte.class) {
            return Byte.valueOf(dec.byteValue());
        }
        if (target == BigInteger.class) {
            return dec.toBigInteger();
        }
        return null;
    }

    private static Object toBoolean(Object data) {
        if (data instanceof String) {
            String s = ((String)data).trim();
            if (s.equalsIgnoreCase("true")) {
                return Boolean.TRUE;
            }
            if (s.equalsIgnoreCase("false")) {
                return Boolean.FALSE;
            }
            return null;
        }
        if (data instanceof Number) {
            // Any non-zero value is true, including 0.5 and NaN.
            return (((Number)data).doubleValue() != 0) ? Boolean.TRUE : Boolean.FALSE;
        }
        return null;
    }

    private static Object toDate(Class target, Object data) {
        long millis;
        // -1 means no nanos are known. Then the Timestamp keeps the millisecond fraction it got
        // from its millis.
        int nanos = -1;
        if (data instanceof Timestamp) {
            millis = ((Timestamp)data).getTime();
            nanos = ((Timestamp)data).getNanos();
        } else if (data instanceof java.util.Date) {
            millis = ((java.util.Date)data).getTime();
        } else if (data instanceof Long) {
            // A Long is taken as milliseconds since the epoch.
            millis = ((Long)data).longValue();
        } else if (data instanceof String) {
            String s = ((String)data).trim();
            java.util.Date parsed = parseDate(s);
            if (parsed == null) {
                return null;
            }
            if (target.isInstance(parsed)) {
                // A parsed value already of the target type is returned without being made again.
                return parsed;
            }
            millis = parsed.getTime();
            if (parsed instanceof Timestamp) {
                nanos = ((Timestamp)parsed).getNanos();
            }
        } else {
            return null;
        }
        if (target == Timestamp.class) {
            Timestamp ts = new Timestamp(millis);
            if (nanos >= 0) {
                ts.setNanos(nanos);
            }
            return ts;
        }
        if (target == java.sql.Date.class) {
            return new java.sql.Date(millis);
        }
        if (target == Time.class) {
            return new Time(millis);
        }
        if (target == java.util.Date.class) {
            return new java.util.Date(millis);
        }
        return null;
    }

    /**
     * Reads the forms that Timestamp, java.sql.Date and Time write.
     */
    private static java.util.Date parseDate(String s) {
        try {
            // The order matters. Timestamp.valueOf needs a time part, so a date-only string fails
            // it and goes on to java.sql.Date.
            return Timestamp.valueOf(s);
        } catch (IllegalArgumentException e) {
        }
        try {
            return java.sql.Date.valueOf(s);
        } catch (IllegalArgumentException e) {
        }
        try {
            // A bare time such as "10:15:30" gives a Time on the epoch day.
            return Time.valueOf(s);
        } catch (IllegalArgumentException e) {
        }
        return null;
    }

    private static Object byReflection(Class target, Object data) throws Exception {
        Constructor[] constrs = target.getConstructors();
        Constructor best = null;
        for (int i = 0; i < constrs.length; i++) {
            Class[] params = constrs[i].getParameterTypes();
            if (params.length == 1 && JBOClass.getObjectClass(params[0]).isInstance(data)) {
                // the constructor whose parameter type is nearest to the value's class wins
                if (best == null || best.getParameterTypes()[0].isAssignableFrom(params[0])) {
                    best = constrs[i];
                }
            }
        }
        if (best != null) {
            return best.newInstance(new Object[] { data });
        }
        if (data instanceof String) {
            try {
                Method valueOf = target.getMethod("valueOf", new Class[] { String.class });
                // getMethod also finds an inherited static valueOf. The return-type check rejects
                // one that returns a supertype.
                if (Modifier.isStatic(valueOf.getModifiers()) && target.isAssignableFrom(valueOf.getReturnType())) {
                    return valueOf.invoke(null, new Object[] { data });
                }
            } catch (NoSuchMethodException e) {
            }
        }
        // null here makes getInstance raise DataCreationException.
        return null;
    }

    private static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xF undoes sign extension, so byte -1 gives "FF". The digits are always
            // upper case.
            chars[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
            chars[2 * i + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(chars);
    }

    private static byte[] fromHex(String s) {
        if (s.length() % 2 != 0) {
            // Two digits make one byte. "A1B" is rejected. An empty string never gets here,
            // because it converts to null first.
            throw new NumberFormatException("Odd number of hex digits: " + s);
        }
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Both upper- and lower-case digits are read.
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new NumberFormatException("Not a hex digit in: " + s);
            }
            bytes[i] = (byte)((hi << 4) | lo);
        }
        return bytes;
    }
}
