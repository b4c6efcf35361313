package oracle.jbo.common;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up translatable texts in resource bundles.
 */
public class StringManager
{
    private StringManager()
    {
    }

    /**
     * @param bundleName   class name of the resource bundle
     * @param key          key of the text
     * @param defaultValue text used when the bundle or the key is missing; when it is null
     *                     the key itself is used
     * @param params       values for the {0}, {1}, ... of the text, or null
     * @return the text for the default locale
     */
    public static String getString(String bundleName, String key, String defaultValue, Object[] params)
    {
        String text = null;
        try
        {
            // The bundle is looked up through this class's loader, so it must be visible to that
            // loader.
            text = ResourceBundle.getBundle(bundleName, Locale.getDefault(), StringManager.class.getClassLoader())
                                 .getString(key);
        }
        catch (MissingResourceException e)
        {
            // fall back below
        }
        // A missing bundle and a missing key both throw MissingResourceException, so both end up
        // here.
        if (text == null)
        {
            text = (defaultValue != null) ? defaultValue : key;
        }
        return format(text, params);
    }

    /**
     * @param def          the definition whose bundle holds the text, or null
     * @param key          key of the text
     * @param defaultValue text used when the bundle or the key is missing
     * @param locale       locale of the text, or null for the default one
     * @param params       values for the {0}, {1}, ... of the text, or null
     * @param useKeyIfMissing return the key when neither the text nor a default is found
     * @return the text, or null when it is found nowhere and useKeyIfMissing is false
     */
    public static String getLocalizedStringFromResourceDef(ResourceBundleDef def, String key, String defaultValue,
                                                           Locale locale, Object[] params, boolean useKeyIfMissing)
    {
        String text = null;
        if (def != null)
        {
            try
            {
                // A null locale means the default one.
                ResourceBundle bundle = def.getResourceBundle((locale != null) ? locale : Locale.getDefault());
                if (bundle != null)
                {
                    text = bundle.getString(key);
                }
            }
            catch (MissingResourceException e)
            {
                // fall back below
            }
        }
        if (text == null)
        {
            // Unlike getString, the key is used only when useKeyIfMissing is set.
            text = defaultValue;
        }
        if (text == null)
        {
            // The key comes back unformatted, even when params are given.
            return useKeyIfMissing ? key : null;
        }
        return format(text, params);
    }

    private static String format(String text, Object[] params)
    {
        // Without params the text is returned as it is. With params, MessageFormat treats a single
        // quote as an escape: "can't {0}" becomes "cant {0}", with the quote dropped and nothing
        // put in.
        if (params == null || params.length == 0)
        {
            return text;
        }
        return MessageFormat.format(text, params);
    }
}
