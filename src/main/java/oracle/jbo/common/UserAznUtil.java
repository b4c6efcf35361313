package oracle.jbo.common;

import java.util.HashMap;
import java.util.Hashtable;

import javax.naming.Context;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import oracle.jbo.JboException;

/**
 * User authentication for sessions. The user name and password come from the session
 * environment (<code>java.naming.security.principal</code> and
 * <code>java.naming.security.credentials</code>) and are checked through JAAS with the login
 * module set by {@link #setLoginConfigSystemProperty}.
 */
public class UserAznUtil
{
    /** Property naming the security configuration (for example a jazn-data file). */
    private static final String CONFIG_PROPERTY = "oracle.security.jazn.config";

    /** The login module used when none was set. */
    private static final String DEFAULT_LOGIN_MODULE = "oracle.security.jazn.realm.RealmLoginModule";

    /**
     * Guarded by the class lock. The setter writes it while synchronized, and authenticateUser
     * reads it while synchronized.
     */
    private static String mLoginModule = DEFAULT_LOGIN_MODULE;

    private UserAznUtil()
    {
    }

    /**
     * @return the security configuration named by the environment, else by the system
     *         property <code>oracle.security.jazn.config</code>, else null
     */
    public static String findApplicationConfig(Hashtable env)
    {
        // A value in the environment wins over the system property. A non-String value is turned
        // into text with toString.
        Object cfg = (env != null) ? env.get(CONFIG_PROPERTY) : null;
        if (cfg == null)
        {
            cfg = System.getProperty(CONFIG_PROPERTY);
        }
        return (cfg == null) ? null : cfg.toString();
    }

    /**
     * Sets the login module that authenticates users and, when it is not null, the security
     * configuration as the system property <code>oracle.security.jazn.config</code>.
     */
    public static synchronized void setLoginConfigSystemProperty(String loginModuleClass, String config)
    {
        // A null argument leaves that setting unchanged, so a caller can change only the module or
        // only the configuration.
        if (loginModuleClass != null)
        {
            mLoginModule = loginModuleClass;
        }
        if (config != null)
        {
            // A system property is shared by the whole JVM, so this changes the configuration for
            // every later caller that reads it.
            System.setProperty(CONFIG_PROPERTY, config);
        }
    }

    /**
     * Checks the environment's user name and password through the login module.
     *
     * @throws JboException when there is no user name or the login fails
     */
    public static void authenticateUser(Hashtable env)
    {
        final Object user = (env != null) ? env.get(Context.SECURITY_PRINCIPAL) : null;
        final Object password = (env != null) ? env.get(Context.SECURITY_CREDENTIALS) : null;
        // Only the user name is required. A missing password reaches the login module as a null
        // password. A null environment has no user, so it fails here.
        if (user == null)
        {
            throw new JboException(new LoginException("No user name in the environment (" +
                                                      Context.SECURITY_PRINCIPAL + ")"));
        }
        final String module;
        // The module is read once, so the configuration below uses one module even if the setter
        // runs at the same time.
        synchronized (UserAznUtil.class)
        {
            module = mLoginModule;
        }
        // Returns the same single REQUIRED entry for any application name. The name "jbo" passed
        // below therefore needs no entry in a global JAAS configuration.
        Configuration config = new Configuration()
        {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name)
            {
                return new AppConfigurationEntry[]
                {
                    new AppConfigurationEntry(module, AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                                              new HashMap())
                };
            }
        };
        // Answers only name and password callbacks, from the environment. Any other kind of
        // callback makes handle throw.
        CallbackHandler handler = new CallbackHandler()
        {
            public void handle(Callback[] callbacks) throws UnsupportedCallbackException
            {
                for (int i = 0; i < callbacks.length; i++)
                {
                    if (callbacks[i] instanceof NameCallback)
                    {
                        ((NameCallback)callbacks[i]).setName(user.toString());
                    }
                    else if (callbacks[i] instanceof PasswordCallback)
                    {
                        ((PasswordCallback)callbacks[i]).setPassword((password == null) ? null :
                                                                     password.toString().toCharArray());
                    }
                    else
                    {
                        throw new UnsupportedCallbackException(callbacks[i]);
                    }
                }
            }
        };
        try
        {
            // With a null subject, LoginContext makes a new Subject for this login.
            LoginContext lc = new LoginContext("jbo", null, handler, config);
            lc.login();
            if (Diagnostic.isOn())
            {
                Diagnostic.println("UserAznUtil: authenticated " + user);
            }
        }
        catch (LoginException e)
        {
            // The checked LoginException is wrapped, so callers see only JboException.
            throw new JboException(e);
        }
    }
}
