package oracle.jbo.server.security.jazn;

import java.io.File;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.util.Hashtable;

import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.UserAznUtil;
import oracle.jbo.server.security.JboJAASContext;
import oracle.jbo.server.security.JboJAASPolicyManager;
import oracle.jbo.server.security.JboJAASUserManager;
import oracle.jbo.server.security.JboPolicyManager;
import oracle.security.jazn.JAZNConfig;
import oracle.security.jazn.action.SetSystemPropertyAction;
import oracle.security.jazn.policy.PermissionClassManager;
import oracle.security.jazn.realm.RealmManager;

/**
 * The JboJAZNContext class provides a JAZN-based JAAS context
 * with its policy and user managers.
 */
public class JboJAZNContext
  implements JboJAASContext {

  private static JboJAASContext mJAASInterface = null;

  private static JboJAZNContext _singleton;
  private static final Object __LOCK__ = new Object();

  private static JAZNConfig _config;
  private static RealmManager _realmMgr;
  private static PermissionClassManager _permClsMgr;

  private static JboJAZNPolicyManager _policyMgr = null;
  private static JboPolicyManager _jboPolicyMgr = null;
  private static JboJAZNUserManager _userMgr = null;

  private static String _configStr = null;

  private static JAZNConfig _embeddedConfig = null;
  private static String _embeddedConfigPath = null;
  static final String EMBEDDED_CONFIG_FILENAME = "/system-application.xml";

  static final String OC4JCONFIG_CLASS = "oracle.jdeveloper.xml.oc4j.Oc4jConfigAdmin";

  /**
   * Get the security manager interface.
   * @return security manager interface.
   */
  public static JboJAASContext getInterface() {
    // Lazily cached without synchronization; getInstance itself is guarded, so concurrent callers
    // still get the same singleton.
    if (mJAASInterface == null)
      mJAASInterface = (JboJAASContext)getInstance();
    return mJAASInterface;
  }


  public JboJAZNContext() {
  }

  /**
   * Static method to get the singleton instance of the JAZN context.
   */
  public static JboJAZNContext getInstance() {
    // Creation is guarded by __LOCK__, while the read after the block happens outside it.
    synchronized (__LOCK__) {
      if (_singleton == null) {
        JboJAZNContext cm = new JboJAZNContext();
        _singleton = cm;
        return cm;
      }
    }
    return _singleton;
  }

  /**
   * Initialize the security context
   * @param env Hashtable containing all the environments
   */
  public void initialize(Hashtable env) {
    refresh(env);
  }

  /**
   * Gets the policy manager for the security module.
   * @return The policy manager.
   */
  public JboPolicyManager getPolicyManager() {
    // The managers are static and created once, so every context instance shares them and refresh
    // does not rebuild them.
    if (_jboPolicyMgr == null)
      _jboPolicyMgr = new JboPolicyManager(getJAASPolicyManager());
    return _jboPolicyMgr;
  }

  /**
   * Gets the policy manager for the security module.
   * @return The policy manager.
   */
  public JboJAASPolicyManager getJAASPolicyManager() {
    if (_policyMgr == null)
      _policyMgr = new JboJAZNPolicyManager(this);
    return (JboJAASPolicyManager)_policyMgr;
  }

  /**
   * Gets the User manager for the security module.
   * @return The user manager.
   */
  public JboJAASUserManager getJAASUserManager() {
    if (_userMgr == null)
      _userMgr = new JboJAZNUserManager(this);
    return (JboJAASUserManager)_userMgr;
  }

  static void setLoginConfig(final String configStr) {
    _configStr = configStr;
  }

  /**
   * Refresh the JAZN configuration data and the two JAZN security managers.
   */
  public void refresh(Hashtable env) {
    // Persistence is enabled before any JAZNConfig is created below.
    JboJAZNContext.setJAZNPersistence();
    if (env != null) {
      String cfg = (String)env.get("jbo.security.config");

      // An explicit "jbo.security.config" wins; otherwise the config is looked up from the
      // environment. With a null env the previous _configStr is kept.
      if (cfg != null && cfg.length() > 0)
        _configStr = cfg;
      else
        _configStr = UserAznUtil.findApplicationConfig(env);
      if (Diagnostic.isOn()) {
        if (_configStr != null && _configStr.length() > 0)
          Diagnostic.println("JAZN Config property: " + _configStr);
        else
          Diagnostic.println("JAZN Config property not specified");
      }
    }

    // The login config property is set even when _configStr is null.
    UserAznUtil.setLoginConfigSystemProperty("oracle.security.jazn.realm.RealmLoginModule",
                                             _configStr);

    if (_configStr != null) {
      _config = new JAZNConfig(_configStr);
      // A config string whose location cannot be resolved is dropped, so the OC4J instance config
      // is used instead.
      if (_config.getLocationPath() == null)
        _configStr = null;
    }

    if (_configStr == null)
      _config = JAZNConfig.getOC4JInstanceConfig();

    try {
      _realmMgr = _config.getRealmManager();
      if (_realmMgr == null && Diagnostic.isOn())
        Diagnostic.println("RealmManager not found!");
    } catch (Exception exception) {
      // A realm manager failure is only printed; refresh continues and _realmMgr may stay null.
      exception.printStackTrace();
    }

    // Check for the embedded OC4J config dir.
    _embeddedConfigPath = getEmbeddedConfigPath();
    if (_embeddedConfigPath != null) {
      if (Diagnostic.isOn())
        Diagnostic.println("Embedded OC4J config dir: " + _embeddedConfigPath);
      getEmbeddedConfig();
    }
  }

  public JAZNConfig getJAZNConfig() {
    return _config;
  }

  public JAZNConfig getEmbeddedJAZNConfig() {
     return getEmbeddedConfig();
  }
  
  public String getDefaultRealm() {
    return _config.getDefaultRealm();
  }

  public static PermissionClassManager getPermissionClassManager() {
    // Cached after the first call, so a later refresh that replaces _config does not change the
    // returned manager.
    if (_permClsMgr == null)
      _permClsMgr = _config.getPermissionClassManager();
    return _permClsMgr;
  }

  public static RealmManager getRealmManager() {
    // Unlike the permission class manager, this is read from the current config on every call.
    return _config.getRealmManager();
  }

  /**
   * Find the embedded OC4J config directory through the OC4J config admin
   * class, if it is available.
   */
  private String getEmbeddedConfigPath() {
    try {
      // Looked up reflectively so the class is needed only when present; any failure leaves the
      // previous path unchanged.
      Class cls = Class.forName(OC4JCONFIG_CLASS);
      if (cls != null) {
        Method mth = cls.getMethod("getEmbeddedOc4jConfigDir");
        if (mth != null) {
          _embeddedConfigPath = ((File)mth.invoke(null)).getAbsolutePath();
        }
      }
    } catch (Exception e) {}

    return _embeddedConfigPath;
  }

  private JAZNConfig getEmbeddedConfig() {
    // find a JAZN config for the current OC4J being a embedded app.
    if (_embeddedConfig != null)
      return _embeddedConfig;

    if (_embeddedConfigPath != null) {
      StringBuffer sbuf = new StringBuffer(_embeddedConfigPath);
      sbuf.append(EMBEDDED_CONFIG_FILENAME);
      String embeddedConfigStr = sbuf.toString();
      if (Diagnostic.isOn())
        Diagnostic.println("Setting Embedded JAZN Config property ..." + embeddedConfigStr);
      try {
        _embeddedConfig = new JAZNConfig(embeddedConfigStr);
      } catch (Exception ex) {}
    }
    if (_embeddedConfig != null && Diagnostic.isOn())
      Diagnostic.println("Embedded JAZN Config property set.");

    return _embeddedConfig;
  }

  static void setJAZNPersistence() {
    // Set the JAZN system property "oracle.security.jazn.persistence.enable" to true.
    AccessController.doPrivileged(new SetSystemPropertyAction("oracle.security.jazn.persistence.enable", "true"));
  }

}
