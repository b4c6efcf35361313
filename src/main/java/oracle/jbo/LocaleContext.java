package oracle.jbo;

import java.util.Locale;

/**
 * The locale settings under which attribute values are formatted and parsed.
 */
public interface LocaleContext
{
    /**
     * The one locale that this context formats and parses values under.
     */
    Locale getLocale();
}
