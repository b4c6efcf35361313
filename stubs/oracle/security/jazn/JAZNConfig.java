// Stand-in for the security provider's oracle.security.jazn.JAZNConfig: one in-memory store of realms and grants for the process, filled by calls and from the configuration files that callers name.
package oracle.security.jazn;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.security.Permission;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import oracle.security.jazn.policy.Grantee;
import oracle.security.jazn.policy.PermissionClassManager;
import oracle.security.jazn.policy.PolicyManager;
import oracle.security.jazn.realm.MemoryRealm;
import oracle.security.jazn.realm.MemoryRealmManager;
import oracle.security.jazn.realm.RealmManager;

/**
 * A configuration file looks like
 * <pre>
 *   &lt;jazn-data default-realm="myrealm"&gt;
 *     &lt;realm name="myrealm"&gt;
 *       &lt;role name="clerk"/&gt;
 *       &lt;user name="scott" password="tiger" roles="clerk,manager"/&gt;
 *     &lt;/realm&gt;
 *     &lt;grant realm="myrealm" role="clerk" class="a.b.SomePermission" name="Dept/read" actions="..."/&gt;
 *   &lt;/jazn-data&gt;
 * </pre>
 * A grant inside a realm element, or without a realm attribute, goes to that realm's (or the
 * default realm's) role. Its realms, users, roles and grants are added to the process-wide store; a grant's permission
 * is built through the class's (String) or, with actions, (String, String) constructor.
 */
public class JAZNConfig
{
  private static final MemoryRealmManager sRealmManager = new MemoryRealmManager();
  private static final PolicyManager sPolicyManager = new PolicyManager();
  private static final PermissionClassManager sPermissionClassManager = new PermissionClassManager() {};
  private static final JAZNConfig sInstanceConfig = new JAZNConfig();

  private String mLocationPath;
  private String mDefaultRealm;

  private JAZNConfig()
  {
  }

  /**
   * Reads the named file (a file path, else a class-path resource). When neither is found the
   * location path stays null and nothing is read. A file that cannot be read or parsed raises
   * IllegalStateException.
   */
  public JAZNConfig(String location)
  {
    if (location == null || location.length() == 0)
      return;
    InputStream in = null;
    try
    {
      File file = new File(location);
      if (file.isFile())
      {
        mLocationPath = file.getAbsolutePath();
        in = new FileInputStream(file);
      }
      else
      {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null)
          loader = JAZNConfig.class.getClassLoader();
        String res = location.startsWith("/") ? location.substring(1) : location;
        URL url = loader == null ? ClassLoader.getSystemResource(res) : loader.getResource(res);
        if (url == null)
          return;
        mLocationPath = url.toString();
        in = url.openStream();
      }
      load(in);
    }
    catch (IllegalStateException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new IllegalStateException("Cannot read security configuration " + location + ": " + e, e);
    }
    finally
    {
      if (in != null)
      {
        try
        {
          in.close();
        }
        catch (IOException e)
        {
        }
      }
    }
  }

  /**
   * The configuration of the running process, holding whatever was added by calls and files.
   */
  public static JAZNConfig getOC4JInstanceConfig()
  {
    return sInstanceConfig;
  }

  /**
   * Where the configuration was read from, or null when it was not read from anywhere.
   */
  public Object getLocationPath()
  {
    return mLocationPath;
  }

  /**
   * The file's default-realm, else the first realm made in the process (null when none).
   */
  public String getDefaultRealm()
  {
    return mDefaultRealm != null ? mDefaultRealm : sRealmManager.getFirstRealmName();
  }

  public RealmManager getRealmManager()
  {
    return sRealmManager;
  }

  public PolicyManager getPolicyManager()
  {
    return sPolicyManager;
  }

  public PermissionClassManager getPermissionClassManager()
  {
    return sPermissionClassManager;
  }

  private void load(InputStream in) throws Exception
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    Document doc = factory.newDocumentBuilder().parse(in);
    Element root = doc.getDocumentElement();
    String defaultRealm = root.getAttribute("default-realm");
    if (defaultRealm.length() > 0)
      mDefaultRealm = defaultRealm;

    NodeList realms = root.getElementsByTagName("realm");
    for (int i = 0; i < realms.getLength(); i++)
    {
      Element realmElem = (Element) realms.item(i);
      MemoryRealm realm = sRealmManager.createRealm(required(realmElem, "name"));
      NodeList children = realmElem.getChildNodes();
      for (int j = 0; j < children.getLength(); j++)
      {
        Node node = children.item(j);
        if (node.getNodeType() != Node.ELEMENT_NODE)
          continue;
        Element child = (Element) node;
        if (child.getTagName().equals("role"))
        {
          realm.createRole(required(child, "name"));
        }
        else if (child.getTagName().equals("user"))
        {
          String user = required(child, "name");
          realm.createUser(user, child.getAttribute("password"));
          String[] roles = child.getAttribute("roles").split(",");
          for (int k = 0; k < roles.length; k++)
          {
            if (roles[k].trim().length() > 0)
              realm.grantRole(user, roles[k].trim());
          }
        }
      }
    }

    NodeList grants = root.getElementsByTagName("grant");
    for (int i = 0; i < grants.getLength(); i++)
    {
      Element grant = (Element) grants.item(i);
      String realmName = grant.getAttribute("realm");
      if (realmName.length() == 0 && grant.getParentNode() instanceof Element
          && ((Element) grant.getParentNode()).getTagName().equals("realm"))
        realmName = ((Element) grant.getParentNode()).getAttribute("name");
      if (realmName.length() == 0)
        realmName = getDefaultRealm();
      if (realmName == null)
        throw new IllegalStateException("grant without a realm and no default realm");
      MemoryRealm realm = sRealmManager.createRealm(realmName);
      Grantee grantee = new Grantee(realm.createRole(required(grant, "role")));
      sPolicyManager.getGlobalPolicy().grant(grantee,
        newPermission(required(grant, "class"), required(grant, "name"), grant.getAttribute("actions")));
    }
  }

  private static String required(Element elem, String attr)
  {
    String value = elem.getAttribute(attr);
    if (value.length() == 0)
      throw new IllegalStateException("<" + elem.getTagName() + "> needs the attribute " + attr);
    return value;
  }

  private static Permission newPermission(String className, String name, String actions) throws Exception
  {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    Class cls = Class.forName(className, true, loader != null ? loader : JAZNConfig.class.getClassLoader());
    if (actions.length() > 0)
    {
      Constructor ctr = cls.getConstructor(new Class[] { String.class, String.class });
      return (Permission) ctr.newInstance(new Object[] { name, actions });
    }
    Constructor ctr = cls.getConstructor(new Class[] { String.class });
    return (Permission) ctr.newInstance(new Object[] { name });
  }
}
