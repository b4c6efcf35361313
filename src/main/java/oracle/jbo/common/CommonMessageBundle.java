package oracle.jbo.common;

import java.util.ListResourceBundle;

/**
 * Message bundle of the error codes raised by the shared classes (for example "33020", a SQL
 * statement that failed). Like the framework's main bundle it holds no message texts, so an
 * exception's message shows its product code, error code and parameters.
 */
public class CommonMessageBundle extends ListResourceBundle
{
    /** Product code of the messages of this bundle. */
    public static final String PRODUCT_CODE = "JBO";

    /**
     * An empty table: no key has a text in this bundle, so every lookup of it finds nothing.
     */
    private static final Object[][] sMessages = new Object[0][];

    protected Object[][] getContents()
    {
        return sMessages;
    }
}
