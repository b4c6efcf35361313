package oracle.jbo;

import java.util.Hashtable;
import java.util.Locale;

/**
 * The session of a root application module: its environment, its locale and the definitions that
 * it can reach.
 */
public interface Session
{
    /** The settings that the session was made with. */
    Hashtable getEnvironment();

    Locale getLocale();

    void setLocale(Locale locale);

    LocaleContext getLocaleContext();

    String getVersion();

    String[] getUserRoles();

    /** Ends the session's use of the application module. */
    void invalidateSession();

    /** Loads the definitions of the named package. */
    void loadPackage(String packageName);

    String[] getPackageNames();

    /**
     * The per-package lookups list one package's definitions; the getAll forms cover every
     * package.
     */
    String[] getApplicationModuleDefNames(String packageName);

    String[] getAllApplicationModuleDefNames();

    String[] getEntityDefNames(String packageName);

    String[] getAllEntityDefNames();

    String[] getViewDefNames(String packageName);

    String[] getAllViewDefNames();

    String[] getEntityAssociationDefNames(String packageName);

    String[] getAllEntityAssociationDefNames();

    String[] getViewLinkDefNames(String packageName);

    String[] getAllViewLinkDefNames();
}
