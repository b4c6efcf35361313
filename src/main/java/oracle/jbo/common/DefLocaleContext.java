package oracle.jbo.common;

import java.io.Serializable;
import java.util.Locale;

import oracle.jbo.LocaleContext;

/**
 * A locale context holding one locale.
 */
public class DefLocaleContext implements LocaleContext, Serializable
{
    private static final long serialVersionUID = 1L;

    private final Locale mLocale;

    /**
     * @param locale the locale, or null for the default locale of the JVM
     */
    public DefLocaleContext(Locale locale)
    {
        // The default is taken once, here, so a later change of the JVM default does not affect
        // this context.
        mLocale = (locale != null) ? locale : Locale.getDefault();
    }

    public Locale getLocale()
    {
        return mLocale;
    }
}
