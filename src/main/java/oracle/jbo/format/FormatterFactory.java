package oracle.jbo.format;

import java.lang.reflect.Constructor;

import oracle.jbo.JboException;
import oracle.jbo.LocaleContext;
import oracle.jbo.common.JBOClass;

/**
 * Makes the formatter an attribute names, for a locale.
 */
public class FormatterFactory {
    /**
     * Holds static methods only; the private constructor keeps the class from being instantiated
     * elsewhere.
     */
    private FormatterFactory() {
    }

    /**
     * Makes an instance of the named formatter class: through its public constructor that takes a
     * LocaleContext when it has one, else through its no-argument constructor.
     * @throws JboException when the class cannot be loaded, is no Formatter or cannot be made.
     */
    public static Formatter getFormatter(String className, LocaleContext locale) {
        Class cls = JBOClass.findCustomClass(className, Formatter.class);
        try {
            Constructor constr;
            try {
                constr = cls.getConstructor(new Class[] { LocaleContext.class });
            } catch (NoSuchMethodException e) {
                // With no LocaleContext constructor, the locale is not used.
                return (Formatter)JBOClass.newInstance(cls);
            }
            return (Formatter)constr.newInstance(new Object[] { locale });
        } catch (JboException e) {
            throw e;
        } catch (Exception e) {
            throw new JboException(e);
        }
    }
}
