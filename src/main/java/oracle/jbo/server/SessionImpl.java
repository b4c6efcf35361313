package oracle.jbo.server;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.naming.Context;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import oracle.adf.share.ADFContext;
import oracle.jbo.JboException;
import oracle.jbo.LocaleContext;
import oracle.jbo.Session;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JboNameUtil;
import oracle.jbo.common.MOMProperties;
import oracle.jbo.server.security.JboPolicyManager;
import oracle.jbo.server.security.jazn.JboJAZNContext;
import oracle.security.jazn.realm.RealmRole;

/**
 * The session of a client: its environment (the Hashtable given to init), its locale, the user
 * (java.naming.security.principal in the environment) with the user's roles and permissions, the
 * user data, the definitions of the root application modules made in it and the packages loaded
 * for it, and the factory of its transaction handlers.
 * <p>
 * The session of the calling thread (SessionImpl.getId, getCurrentSessionContext) is that of the
 * ADF session scope.
 */
public class SessionImpl implements Session
{
    /** The version of the framework the session reports. */
    static final String VERSION = "1.0";

    /**
     * The key under which the ADF session scope keeps the session id.
     */
    private static final String SESSION_ID_KEY = "oracle.jbo.server.SessionImpl.id";
    private static final String SECURITY_ENFORCE = "jbo.security.enforce";
    /**
     * Shared by all sessions; incremented only under the class lock.
     */
    private static int mIdCounter = 0;

    private Hashtable mEnvironment;
    private Locale mLocale;
    private LocaleContext mLocaleContext;
    private Hashtable mUserData;
    private ArrayList mRootAMDefs;
    private ArrayList mPackageNames;
    private String[] mUserRoles;
    private JboPolicyManager mPolicyManager;
    private TransactionHandlerFactory mTxnHandlerFactory;

    private SessionImpl(Hashtable env)
    {
        // A null environment becomes an empty one, so mEnvironment is never null.
        mEnvironment = (env != null) ? env : new Hashtable();
        Object loc = mEnvironment.get("jbo.sessionlocale");
        // jbo.sessionlocale is used only when it holds a Locale object; anything else, a string
        // included, gives the JVM default.
        mLocale = (loc instanceof Locale) ? (Locale) loc : Locale.getDefault();
        // Reads the locale on each call, so holders of this context see a later setLocale.
        mLocaleContext = new LocaleContext()
        {
            public Locale getLocale()
            {
                return SessionImpl.this.getLocale();
            }
        };
        mUserData = new Hashtable();
        mRootAMDefs = new ArrayList(2);
        mPackageNames = new ArrayList(4);
    }

    /**
     * Makes a session over the environment.
     */
    public static SessionImpl init(Hashtable env)
    {
        SessionImpl sess = new SessionImpl(env);
        if (Diagnostic.isOn())
            Diagnostic.println("SessionImpl: new session, locale " + sess.getLocale());
        return sess;
    }

    //
    // The session of the calling thread
    //

    /**
     * The id of the session of the calling thread (of its ADF session scope), made on first use.
     */
    public static String getId()
    {
        Map scope = ADFContext.getCurrent().getScope(ADFContext.SESSION_SCOPE);
        // Locking the scope keeps two threads of one session from making two ids.
        synchronized (scope)
        {
            String id = (String) scope.get(SESSION_ID_KEY);
            if (id == null)
            {
                // The counter is shared by all sessions, which the scope lock does not cover.
                // Example: the third id made is "S3-" followed by the current time in
                // milliseconds.
                synchronized (SessionImpl.class)
                {
                    id = "S" + (++mIdCounter) + "-" + System.currentTimeMillis();
                }
                scope.put(SESSION_ID_KEY, id);
            }
            return id;
        }
    }

    /**
     * An object standing for the session of the calling thread (equal for the same session).
     */
    public static Object getCurrentSessionContext()
    {
        return getId();
    }

    //
    // Session
    //

    public Hashtable getEnvironment()
    {
        return mEnvironment;
    }

    public Locale getLocale()
    {
        return mLocale;
    }

    public void setLocale(Locale locale)
    {
        // Null gives the JVM default, so getLocale never returns null.
        mLocale = (locale != null) ? locale : Locale.getDefault();
    }

    public LocaleContext getLocaleContext()
    {
        return mLocaleContext;
    }

    public String getVersion()
    {
        return VERSION;
    }

    /**
     * Ends the session: its user data, root definitions and packages are forgotten.
     */
    public void invalidateSession()
    {
        // The environment, locale, policy manager and handler factory are kept.
        mUserData.clear();
        mRootAMDefs.clear();
        mPackageNames.clear();
        // The next getUserRoles logs in again.
        mUserRoles = null;
    }

    /**
     * Loads the package a.b (its file a/b/b.xml) for this session.
     */
    public void loadPackage(String packageName)
    {
        // Example: "a.b" loads the package "a.b.b". Loaded before recording, so a package whose
        // lookup throws is not recorded.
        MetaObjectManager.findPackage(packageName + "." + JboNameUtil.getLastPartOfName(packageName));
        synchronized (mPackageNames)
        {
            // Each name once, in the order first loaded.
            if (!mPackageNames.contains(packageName))
                mPackageNames.add(packageName);
        }
    }

    /**
     * The packages loaded for this session and those of its root application modules.
     */
    public String[] getPackageNames()
    {
        synchronized (mPackageNames)
        {
            // A copy taken under the lock, so callers may go through it while packages are added.
            return (String[]) mPackageNames.toArray(new String[mPackageNames.size()]);
        }
    }

    public String[] getApplicationModuleDefNames(String packageName)
    {
        return getDefNames(packageName, "AppModule", ApplicationModuleDefImpl.class);
    }

    public String[] getAllApplicationModuleDefNames()
    {
        return getAllDefNames("AppModule", ApplicationModuleDefImpl.class);
    }

    public String[] getEntityDefNames(String packageName)
    {
        return getDefNames(packageName, "Entity", MetaObjectManager.getDefClassForTag("Entity"));
    }

    public String[] getAllEntityDefNames()
    {
        return getAllDefNames("Entity", MetaObjectManager.getDefClassForTag("Entity"));
    }

    public String[] getViewDefNames(String packageName)
    {
        return getDefNames(packageName, "ViewObject", MetaObjectManager.getDefClassForTag("ViewObject"));
    }

    public String[] getAllViewDefNames()
    {
        return getAllDefNames("ViewObject", MetaObjectManager.getDefClassForTag("ViewObject"));
    }

    public String[] getEntityAssociationDefNames(String packageName)
    {
        return getDefNames(packageName, "Association", MetaObjectManager.getDefClassForTag("Association"));
    }

    public String[] getAllEntityAssociationDefNames()
    {
        return getAllDefNames("Association", MetaObjectManager.getDefClassForTag("Association"));
    }

    public String[] getViewLinkDefNames(String packageName)
    {
        return getDefNames(packageName, "ViewLink", ViewLinkDefImpl.class);
    }

    public String[] getAllViewLinkDefNames()
    {
        return getAllDefNames("ViewLink", ViewLinkDefImpl.class);
    }

    /**
     * The full names of the definitions of that kind in the package: those its file lists and
     * those of the package that are loaded.
     */
    private String[] getDefNames(String packageName, String objType, Class defClass)
    {
        ArrayList names = new ArrayList();
        addPackageDefNames(packageName, objType, names);
        String[] loaded = MetaObjectManager.getAllMetaNames(defClass);
        for (int j = 0; j < loaded.length; j++)
        {
            // Only loaded definitions whose container part equals the package; names already
            // listed are not added twice.
            if (packageName.equals(JboNameUtil.getContainerPartOfName(loaded[j])) && !names.contains(loaded[j]))
                names.add(loaded[j]);
        }
        return (String[]) names.toArray(new String[names.size()]);
    }

    /**
     * The full names of the definitions of that kind loaded, and of those listed by the packages
     * of this session.
     */
    private String[] getAllDefNames(String objType, Class defClass)
    {
        ArrayList names = new ArrayList();
        // A copy, so packages added meanwhile do not disturb the loop.
        String[] pkgs = getPackageNames();
        for (int j = 0; j < pkgs.length; j++)
            addPackageDefNames(pkgs[j], objType, names);
        String[] loaded = MetaObjectManager.getAllMetaNames(defClass);
        for (int j = 0; j < loaded.length; j++)
        {
            if (!names.contains(loaded[j]))
                names.add(loaded[j]);
        }
        return (String[]) names.toArray(new String[names.size()]);
    }

    private static void addPackageDefNames(String packageName, String objType, ArrayList names)
    {
        PackageDefImpl pkg;
        try
        {
            pkg = MetaObjectManager.findPackage(packageName + "." + JboNameUtil.getLastPartOfName(packageName));
        }
        catch (JboException e)
        {
            return; // no package file
        }
        String[] defNames = pkg.getContaineeNames(objType);
        for (int j = 0; j < defNames.length; j++)
        {
            if (!names.contains(defNames[j]))
                names.add(defNames[j]);
        }
    }

    //
    // Root application modules, user data
    //

    /**
     * Records the definition of a root application module made in this session (and its package).
     */
    void addRootAMDef(ApplicationModuleDefImpl amDef)
    {
        // A null definition records nothing.
        if (amDef == null)
            return;
        synchronized (mRootAMDefs)
        {
            if (!mRootAMDefs.contains(amDef))
                mRootAMDefs.add(amDef);
        }
        // Its package is recorded too, so getAllDefNames also lists the definitions of that
        // package's file.
        String pkgName = (amDef.getFullName() != null) ? JboNameUtil.getContainerPartOfName(amDef.getFullName()) : null;
        if (pkgName != null)
        {
            synchronized (mPackageNames)
            {
                if (!mPackageNames.contains(pkgName))
                    mPackageNames.add(pkgName);
            }
        }
    }

    public Hashtable getUserData()
    {
        return mUserData;
    }

    public void setUserData(Hashtable userData)
    {
        // Null gives an empty table, so getUserData never returns null.
        mUserData = (userData != null) ? userData : new Hashtable();
    }

    //
    // User and security
    //

    /**
     * The user of the session (java.naming.security.principal), null when none is given.
     */
    public String getUserPrincipalName()
    {
        Object user = mEnvironment.get(Context.SECURITY_PRINCIPAL);
        return (user != null) ? user.toString() : null;
    }

    /**
     * True when jbo.security.enforce (environment, else system property) is "Must": the entity and
     * attribute permissions of the user are then checked.
     */
    public boolean isCheckPermission()
    {
        Object val = mEnvironment.get(SECURITY_ENFORCE);
        if (val == null)
            val = MOMProperties.getProperty(SECURITY_ENFORCE);
        // Case and surrounding spaces are ignored, e.g. " must " counts; a value in the
        // environment wins over the system property, whatever it says.
        return val != null && "Must".equalsIgnoreCase(val.toString().trim());
    }

    /**
     * The policy of permissions (from the security configuration of the environment), when
     * permissions are checked; null otherwise.
     */
    public JboPolicyManager getPolicyManager()
    {
        // Made once and kept; while permissions are not checked each call returns null and looks
        // again next time.
        if (mPolicyManager == null && isCheckPermission())
        {
            JboJAZNContext ctx = JboJAZNContext.getInstance();
            ctx.initialize(mEnvironment);
            mPolicyManager = ctx.getPolicyManager();
        }
        return mPolicyManager;
    }

    /**
     * The roles of the user, as the login of the user with the password of the environment
     * (java.naming.security.credentials) gives them; none without a user.
     */
    public String[] getUserRoles()
    {
        // Cached after the first successful login; invalidateSession clears it.
        if (mUserRoles != null)
            return mUserRoles;
        final String user = getUserPrincipalName();
        // Not cached, so a user put into the environment later is seen.
        if (user == null)
            return new String[0];
        final Object password = mEnvironment.get(Context.SECURITY_CREDENTIALS);
        getPolicyManager();   // loads the security configuration (the realm) before the login
        // The login configuration is given here, so the name "jbo" needs no entry in the JVM's
        // login configuration.
        Configuration config = new Configuration()
        {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name)
            {
                return new AppConfigurationEntry[]
                {
                    new AppConfigurationEntry("oracle.security.jazn.realm.RealmLoginModule",
                                              AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                                              new HashMap())
                };
            }
        };
        CallbackHandler handler = new CallbackHandler()
        {
            public void handle(Callback[] callbacks) throws UnsupportedCallbackException
            {
                for (int i = 0; i < callbacks.length; i++)
                {
                    if (callbacks[i] instanceof NameCallback)
                        ((NameCallback) callbacks[i]).setName(user);
                    else if (callbacks[i] instanceof PasswordCallback)
                        ((PasswordCallback) callbacks[i]).setPassword((password != null) ? password.toString().toCharArray() : null);
                    else
                        throw new UnsupportedCallbackException(callbacks[i]);
                }
            }
        };
        Subject subject = new Subject();
        try
        {
            new LoginContext("jbo", subject, handler, config).login();
        }
        catch (LoginException e)
        {
            // mUserRoles stays null, so the next call tries the login again.
            throw new JboException(e);
        }
        ArrayList roles = new ArrayList();
        Iterator iter = subject.getPrincipals().iterator();
        while (iter.hasNext())
        {
            Principal p = (Principal) iter.next();
            // Only realm roles count, each name once; other principals, such as the user's own,
            // are skipped.
            if (p instanceof RealmRole && !roles.contains(p.getName()))
                roles.add(p.getName());
        }
        mUserRoles = (String[]) roles.toArray(new String[roles.size()]);
        return mUserRoles;
    }

    //
    // Transactions
    //

    /**
     * The factory of the transaction handlers of this session's transactions.
     */
    public TransactionHandlerFactory getTransactionHandlerFactory()
    {
        // Made on first use and kept for the session.
        if (mTxnHandlerFactory == null)
            mTxnHandlerFactory = new DefaultTxnHandlerFactory();
        return mTxnHandlerFactory;
    }
}
