package oracle.jbo.common;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The resource bundle of a definition, which holds its translatable texts.
 */
public interface ResourceBundleDef
{
    /**
     * @return the bundle for the locale, or null when the definition has none
     */
    ResourceBundle getResourceBundle(Locale locale);
}
