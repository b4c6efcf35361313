/*
 * Converts values to and from Java-serialized byte arrays and carries serialized objects inside
 * ResponseValues messages. A null value is written as a serialized NullValue and read back as
 * null. The primitive overloads box their argument and call createStream(Class, Object); the typed
 * readers call readObject(Class, byte[]) and unbox the result. serializeObject puts the bytes into
 * a response with operation 4256. unMarshalUnserial decodes such a response, or builds a domain
 * object from a response with operation 4255 through a cached constructor. The Class objects for
 * the wrapper types are loaded on first use and kept in static fields that the writers and readers
 * share.
 */
package oracle.jbo.common;

import java.util.HashMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;

import oracle.jbo.JboException;
import oracle.jbo.domain.DataCreationException;
import oracle.jbo.domain.MarshalledDomain;
import oracle.jbo.domain.NullValue;
import oracle.svcmsg.ResponseValues;

/**
 * TypeMarshaller is a helper class that supports converting the values in the Business Object
 * into byte streams and vice versa using java object serialization.
 */
public class TypeMarshaller {

    /**
     * Maps a class name to that class's public constructor taking a ResponseValues. Each get and
     * each put locks on the map itself, so lookups from concurrent unMarshalUnserial calls never
     * see the map mid-update.
     */
    private static HashMap
                   mMarshalledDomainConstrs = new HashMap(2);

    /**
     * Serializes the object to be marshalled into a byte array.
     */
    static public final byte[] createStream(Class tclass,
                                            Object value) throws DataCreationException {

        // Holds any caught exception so it becomes the cause of the DataCreationException below;
        // it stays null when the only problem is that value is not an instance of the target
        // class.
        Exception tempExp = null;
        try {
            ByteArrayOutputStream mByteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream ps = new ObjectOutputStream(mByteArrayOutputStream);

            // The null branch returns before tclass is used, so a null class with a null value
            // still produces a valid stream.
            if (value == null) {
                ps.writeObject(new NullValue());
                ps.flush();
                return mByteArrayOutputStream.toByteArray();
            }
            // The instance check uses the class returned by JBOClass.getObjectClass, not the
            // caller's class as given.
            tclass = JBOClass.getObjectClass(tclass);
            if (tclass.isInstance(value)) {
                ps.writeObject(value);
                ps.flush();
                return mByteArrayOutputStream.toByteArray();
            }
        } catch (Exception ignored) {
            tempExp = ignored;
        }
        // Reached when the value fails the instance check, with no cause, or when writing threw,
        // with that exception as cause.
        throw new DataCreationException(tclass.getName(), value, tempExp);
    }

    /**
     * Serializes the object to be marshalled into a byte array.
     */
    static public final byte[] createStream(Object value) {
        // Passing the value's own runtime class makes the instance check in the two-argument form
        // pass for any non-null value.
        if (value != null) {
            return createStream(value.getClass(), value);
        }
        // With a null value, the two-argument form writes a NullValue before it looks at the
        // class, so passing a null class here is fine.
        return createStream(null, null);
    }


    static public final Object readObject(byte[] object)
    {
      // A null class turns off the type check, so any deserialized object is returned.
      return readObject(null, object);  
    }
    /**
     * Deserializes an object from the given bytes. A serialized NullValue is returned as null.
     * @param tclass expected class of the object, or null to accept any class.
     * @param object serialized bytes to be read.
     * @return the deserialized object.
     */
    static public final Object readObject(Class tclass,
                                          byte[] object) throws DataCreationException {
        // Declared outside the try so the catch can report whatever was read before the failure.
        Object value = null;
        try {
            ByteArrayInputStream mByteArrayInputStream = null;
            mByteArrayInputStream = new ByteArrayInputStream(object);
            ObjectInputStream ps = new ObjectInputStream(mByteArrayInputStream);
            value = ps.readObject();
            // NullValue is tested before the type check, so a stored null comes back as null even
            // when tclass is given.
            if ((value instanceof NullValue)) {
                value = null;
            } else if ((tclass != null) && !(tclass.isInstance(value))) {
                throw new DataCreationException(tclass.getName(), value, null);
            }
        } catch (Exception ex) {
            throw new DataCreationException((tclass != null) ? tclass.getName() : null, value, ex);
        }
        return (value);
    }


    /**
     * Serializes a java 'Integer' object from given 'int'.
     */
    static public final byte[] createStream(int number) throws DataCreationException
    {
        // The first call loads the class and later calls reuse it. Concurrent first calls may each
        // load it, but they store the same Class object.
        Class tclazz = cachedIntegerClass;
        if (tclazz == null) {
          tclazz = loadClass("java.lang.Integer");
          cachedIntegerClass = tclazz;
        }
        // For example, createStream(5) boxes to Integer 5, which passes the Integer instance check
        // and is written as-is.
        return createStream(tclazz, new Integer(number));
    }

    /**
     * Serializes a java 'Short' object from given 'short'.
     */
    static public final byte[] createStream(short number) throws DataCreationException
    {
        Class tclazz = cachedShortClass;
        if (tclazz == null) {
           tclazz = loadClass("java.lang.Short");
           cachedShortClass = tclazz;
        }
        // Follows the same lazy load and delegation as the int overload, for the Short wrapper.
        return createStream(tclazz, new Short(number));
    }

    /**
     * Serializes a java 'Long' object from 'long'.
     */
    static public final byte[] createStream(long number) throws DataCreationException
    {
        Class tclazz = cachedLongClass;
        if (tclazz == null) {
          tclazz = loadClass("java.lang.Long");
          cachedLongClass = tclazz;
        }
        return createStream(tclazz, new Long(number));
    }

    /**
     * Serializes a java 'Float' object from given 'float'.
     */
    static public final byte[] createStream(float number) throws DataCreationException
    {
        Class tclazz = cachedFloatClass;
        if (tclazz == null) {
          tclazz = loadClass("java.lang.Float");
          cachedFloatClass = tclazz;
        }
        return createStream(tclazz, new Float(number));
    }

    /**
     * Serializes a java 'Double' object from given 'double'.
     */
    static public final byte[] createStream(double number) throws DataCreationException
    {
        Class tclazz = cachedDoubleClass;
        if (tclazz == null) {
          tclazz = loadClass("java.lang.Double");
          cachedDoubleClass = tclazz;
        }
        return createStream(tclazz, new Double(number));
    }

    /**
     * Serializes a java 'Byte' object from given 'byte'.
     */
    static public final byte[] createStream(byte number) throws DataCreationException
    {
        Class tclazz = cachedByteClass;
        if (tclazz == null) {
          tclazz = loadClass("java.lang.Byte");
          cachedByteClass = tclazz;
        }
        return createStream(tclazz, new Byte(number));
    }

    /**
     * Serializes a java 'Boolean' object from given 'boolean'.
     */
    static public final byte[] createStream(boolean number) throws DataCreationException
    {
        Class tclazz = cachedBooleanClass;
        if (tclazz == null) {
          tclazz = loadClass("java.lang.Boolean");
          cachedBooleanClass = tclazz;
        }
        return createStream(tclazz, new Boolean(number));
    }

    /**
     * Serializes a java 'Character' object from given 'char'.
     */
    static public final byte[] createStream(char number) throws DataCreationException
    {
        Class tclazz = cachedCharacterClass;
        if (tclazz == null) {
          tclazz = loadClass("java.lang.Character");
          cachedCharacterClass = tclazz;
        }
        return createStream(tclazz, new Character(number));
    }

    /**
     * Reads the string from the buffer.
     */
    static public final String readString(byte[] buffer) throws DataCreationException {
        Class tclass = cachedStringClass;
        if (tclass == null) {
          tclass = loadClass("java.lang.String");
          cachedStringClass = tclass;
        }
        // A buffer holding a serialized NullValue returns null here rather than failing.
        return (String)readObject(tclass, buffer);
    }

    /**
     * Reads the integer from the buffer.
     */
    static public final int readInt(byte[] buffer) throws DataCreationException {
        Class tclass = cachedIntegerClass;
        if (tclass == null) {
          tclass = loadClass("java.lang.Integer");
          cachedIntegerClass = tclass;
        }
        // If the buffer holds a serialized NullValue, readObject returns null and unboxing it
        // throws NullPointerException, not DataCreationException. The other primitive readers
        // below behave the same way.
        return ((Integer)readObject(tclass, buffer)).intValue();
    }

    /**
     * Reads the short from the buffer.
     */
    static public final short readShort(byte[] buffer) throws DataCreationException {
        Class tclass = cachedShortClass;
        if (tclass == null) {
          tclass = loadClass("java.lang.Short");
          cachedShortClass = tclass;
        }
        return ((Short)readObject(tclass, buffer)).shortValue();

    }

    /**
     * Reads the long from the buffer.
     */
    static public final long readLong(byte[] buffer) throws DataCreationException {
        Class tclass = cachedLongClass;
        if (tclass == null) {
          tclass = loadClass("java.lang.Long");
          cachedLongClass = tclass;
        }
        return ((Long)readObject(tclass, buffer)).longValue();
    }

    /**
     * Reads the float from the buffer.
     */
    static public final float readFloat(byte[] buffer) throws DataCreationException {
        Class tclass = cachedFloatClass;
        if (tclass == null) {
           tclass = loadClass("java.lang.Float");
           cachedFloatClass = tclass;
        }
        return ((Float)readObject(tclass, buffer)).floatValue();
    }

    /**
     * Reads the double from the buffer.
     */
    static public final double readDouble(byte[] buffer) throws DataCreationException {
        Class tclass = cachedDoubleClass;
        if (tclass == null) {
           tclass = loadClass("java.lang.Double");
           cachedDoubleClass = tclass;
        }
        return ((Double)readObject(tclass, buffer)).doubleValue();
    }

    /**
     * Reads the byte from the buffer.
     */
    static public final byte readByte(byte[] buffer) throws DataCreationException {
        Class tclass = cachedByteClass;
        if (tclass == null) {
           tclass = loadClass("java.lang.Byte");
           cachedByteClass = tclass;
        }
        return ((Byte)readObject(tclass, buffer)).byteValue();
    }

    /**
     * Reads the boolean from the buffer.
     */
    static public final boolean readBoolean(byte[] buffer) throws DataCreationException {
        Class tclass = cachedBooleanClass;
        if (tclass == null) {
           tclass = loadClass("java.lang.Boolean");
           cachedBooleanClass = tclass;
        }
        return ((Boolean)readObject(tclass, buffer)).booleanValue();
    }

    /**
     * Reads the char from the buffer.
     */
    static public final char readChar(byte[] buffer) throws DataCreationException {
        Class tclass = cachedCharacterClass;
        if (tclass == null) {
           tclass = loadClass("java.lang.Character");
           cachedCharacterClass = tclass;
        }
        return ((Character)readObject(tclass, buffer)).charValue();
    }

    /**
     * Produces the operation 4256 response that unMarshalUnserial turns back into an object. The
     * serialized bytes are the single element of the response's object values.
     */
    public static ResponseValues serializeObject(Serializable data) {
        // 4256: operation code for a serialized object
        SvcMsgResponseValues response = new SvcMsgResponseValues(4256, null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(baos);
            oos.writeObject(data);
            // The flush pushes buffered serialization data into the byte array before toByteArray
            // is called.
            oos.flush();
            byte[] marshalledData = baos.toByteArray();
            response.setObjectValues(new Object[]{marshalledData});
        } catch (JboException rethrowme) {
            throw rethrowme;
        } catch (Exception ex) {
            throw new JboException(ex);
        } finally {
            // The stream is closed in finally so it is released on every path; a failure to close
            // is ignored because the bytes were already captured.
            if (oos != null) {
                try {
                    oos.close();
                } catch (Exception ignored) {}
            }
        }
        return response;
    }

    /**
     * A MarshalledDomain is replaced by the result of its marshal method; every other value, null
     * included, is returned unchanged.
     */
    public static final Object marshalUnserial(Object data) {
        if ((data != null) && (data instanceof MarshalledDomain))
            return ((MarshalledDomain)data).marshal();
        return data;
    }

    public static final Object unMarshalUnserial(Object data) {
      // Only a ResponseValues whose operation is 4255 or 4256 is converted; any other input is
      // returned as received.
      if ((data != null) && (data instanceof ResponseValues)) {
          ResponseValues response = (ResponseValues)data;

          // Check if we're receiving a marshalled DomainClass instance (operation 4255):
          if (response.getOperation() == 4255) {
              // For operation 4255, the first object value must be the fully qualified name of the
              // domain class to build.
              String moClassName = (String)response.getObjectValues()[0];
              try {
                  Constructor constr;
                  // The get and the later put are separate locked steps, so two threads missing at
                  // once both look up the constructor reflectively. The later put stores an
                  // equivalent constructor.
                  synchronized (mMarshalledDomainConstrs) {
                      constr = (Constructor)mMarshalledDomainConstrs.get(moClassName);
                  }
                  if (constr == null) {
                      Class moClass = JBOClass.forName(moClassName);
                      if (cachedResponseValuesClass == null)
                        cachedResponseValuesClass = loadClass("oracle.svcmsg.ResponseValues");
                      // The domain class must declare a public constructor whose single parameter
                      // is ResponseValues; otherwise getConstructor throws and the error is
                      // wrapped in JboException.
                      constr = moClass.getConstructor(new Class[] { cachedResponseValuesClass });
                      synchronized (mMarshalledDomainConstrs) {
                          mMarshalledDomainConstrs.put(moClassName, constr);
                      }
                  }
                  Object[] initargs = new Object[] { data };
                  // The whole response, not just its values, is passed to the constructor. For
                  // example, a 4255 response naming class X yields new X(response).
                  return constr.newInstance(initargs);
              } catch (JboException rethrowme) { throw rethrowme; }
              catch (Exception e) { throw new JboException(e); }
          }
          // Check if we're receiving a serialized object (operation 4256):
          if (response.getOperation() == 4256) {
              // For operation 4256, the first object value must be the byte array written by
              // serializeObject.
              byte[] marshalledData = (byte[])response.getObjectValues()[0];
              ByteArrayInputStream bais = new ByteArrayInputStream(marshalledData);
              ObjectInputStream ois = null;
              try {
                  ois = new JboObjectInputStream(bais, null);
                  // The deserialized object is returned as-is, with no type check and no NullValue
                  // mapping, unlike readObject.
                  Object unmarshalledDataObject = ois.readObject();
                  return unmarshalledDataObject;
              } catch (JboException rethrowme) { throw rethrowme; }
              catch (Exception e) { throw new JboException(e); }
              finally {
                  // Closing is attempted on every path, and close errors are ignored since the
                  // result is already read or an exception is already pending.
                  if (ois != null) {
                      try {
                          ois.close();
                      } catch (Exception ignored) {}
                  }
              }
          }
      }
      return data;
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError so the cache-filling
     * callers need not declare it; only the message is carried over, not the original exception.
     */
    static Class loadClass(String className)
    {
      try {
        return Class.forName(className);
      } catch (ClassNotFoundException cnfe) {
        throw new java.lang.NoClassDefFoundError(cnfe.getMessage());
      }
    }
    /**
     * These caches are filled on first use and read without locking; a second load stores the same
     * Class again.
     */
    private static Class cachedResponseValuesClass;
    private static Class cachedCharacterClass;
    private static Class cachedBooleanClass;
    private static Class cachedByteClass;
    private static Class cachedDoubleClass;
    private static Class cachedFloatClass;
    private static Class cachedLongClass;
    private static Class cachedShortClass;
    private static Class cachedIntegerClass;
    private static Class cachedStringClass;
}
