/*
 * Answers authorization questions for bindings and data rows through the current ADF security
 * context. Whether authorization is on is read once, when the class loads, and every check then
 * uses that cached flag and grants everything while it is off. Data checks cast the row object to
 * JboXSDomain and take its ACL ids. For each privilege they build a DataPermission from a copy of
 * the definition's permission properties and ask the security context whether it is held.
 */
package oracle.jbo.server.security;

import java.security.Permission;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import oracle.adf.share.ADFContext;
import oracle.adf.share.security.SecurityContext;
import oracle.adf.share.security.binding.BindingPermissionDef;

/**
 * The XSPermissionHelper class provide helper methods for
 * BindingPermission and DataPermission.
 *
 */
public class XSPermissionHelper {

  public static final String UPDATE_ACTION = "Update";
  public static final String READ_ACTION = "Read";

  private static boolean _test = false;
  private static boolean mXSMode = false;
  /**
   * Set by calling getAuthorizationFlag, which also assigns _test and mXSMode; those two are
   * declared above, so their false initialisers run first and cannot overwrite what the call sets.
   */
  private static boolean mAuthorizationFlag=getAuthorizationFlag();

  private static final String SYS_GET_ACLIDS_FUNC="SYS_GET_ACLIDS".intern();

  /**
   * Returns the flag cached at class load, so later changes to the security context are not seen
   * here.
   */
  public static final boolean isAuthorizationEnabled(){
    return mAuthorizationFlag;
  }

  /**
   * Indicate if isAuthorizationEnabled
   */
  public static final boolean getAuthorizationFlag() {
    initTestFlag();
    SecurityContext secCtx = ADFContext.getCurrent().getSecurityContext();
    if (secCtx != null) {
      // mXSMode is set only here, so it stays false when there is no security context.
      mXSMode = secCtx.isXSMode();
      return secCtx.isAuthorizationEnabled();
    } else {
      return false;
    }
  }

  public static boolean hasPermission(Permission permission) {
    if (!isAuthorizationEnabled()) {
      return true;
    }
    return ADFContext.getCurrent().getSecurityContext().
            hasPermission(permission);
  }

  public static HashMap getDataSecurity(Object instance,
                                        BindingPermissionDef def) {
    // Returns null, not an empty map, when authorization is off or the row has no ACL ids.
    if (!isAuthorizationEnabled() )  return null;
     Collection aclids = ((JboXSDomain)instance).getACLIds();
     if (aclids == null)  return null;

     HashMap map = new HashMap();
     HashMap privileges = def.getPrivileges(); //name/privileges
     for (Iterator iter=privileges.keySet().iterator();iter.hasNext();) {

        // Each privilege works on its own copy, so the puts below leave the definition's shared
        // properties unchanged.
        Hashtable values = (Hashtable)def.getPermissionProperties().clone();

        String key = (String)iter.next();
        String privilege = (String)privileges.get(key);
        // A name with no mapped privilege uses the name itself as the privilege.
        if (privilege == null) privilege=key;

        values.put("privilege", privilege);
        values.put("oracle.adf.security.permission.type", "DataPermission");
        values.put("aclids", aclids);

        SecurityContext ctx = ADFContext.getCurrent().getSecurityContext();
        Permission p = ctx.createPermissionInstance(values);
        // When no permission can be built, the name is left out of the result.
        if (p != null) {    
          boolean result = ctx.hasPermission(p);

          Boolean bResult = result;
          // Each result goes under two keys: the name (or the target, for "invoke") and the
          // privilege. For name "update" mapped to "write" and a grant, the map holds update=true
          // and write=true.
          if (key.equals("invoke")) 
            map.put(def.getTarget(), bResult);  //method name is the target
          else
            map.put(key, bResult);    
          map.put(privilege,bResult);
        }
     }
     return map;
  }
  
  /**
   * Denies only when a DataPermission for the privilege mapped to "update" is built and the
   * context refuses it; every other path, including an unmapped name or a null permission, answers
   * true.
   */
  public static boolean hasUpdatePrivilege(Object instance,
                                           BindingPermissionDef def) {
    if (!isAuthorizationEnabled()) {
      return true;
    }
    Collection aclids = ((JboXSDomain) instance).getACLIds();
    if (aclids == null) {
      return true;
    }
    HashMap privileges = def.getPrivileges(); //name/privileges
    String privilege = (String)privileges.get("update");

    if (privilege != null) {

      Hashtable values = (Hashtable)def.getPermissionProperties().clone();
      values.put("privilege", privilege);
      values.put("oracle.adf.security.permission.type", "DataPermission");
      values.put("aclids", aclids);
      
      SecurityContext ctx = ADFContext.getCurrent().getSecurityContext();
      Permission p = ctx.createPermissionInstance(values);
      if (p != null) {
        boolean result = ctx.hasPermission(p);
        return result;
      }
    }
    return true;
  }
  
  /**
   * Makes the same decision as hasUpdatePrivilege, keyed on the "removeCurrentRow" name.
   */
  public static boolean hasRemoveRowPrivilege(Object instance,
                                           BindingPermissionDef def) {
    if (!isAuthorizationEnabled()) {
      return true;
    }
    Collection aclids = ((JboXSDomain) instance).getACLIds();
    if (aclids == null) {
      return true;
    }
    HashMap privileges = def.getPrivileges(); //name/privileges
    String privilege = (String)privileges.get("removeCurrentRow");

    if (privilege != null) {

      Hashtable values = (Hashtable)def.getPermissionProperties().clone();
      values.put("privilege", privilege);
      values.put("oracle.adf.security.permission.type", "DataPermission");
      values.put("aclids", aclids);
      
      SecurityContext ctx = ADFContext.getCurrent().getSecurityContext();
      Permission p = ctx.createPermissionInstance(values);
      if (p != null) {
        boolean result = ctx.hasPermission(p);
        return result;
      }
    }
    return true;
  }  
  /**
   * Wraps the source name unchanged in the function call, so "EMP" gives SYS_GET_ACLIDS(EMP).
   */
  public static String generateACLIdExpression(String sourceName) {
    return new StringBuffer().
            append(SYS_GET_ACLIDS_FUNC).
            append("(").
            append(sourceName).
            append(")").toString();
  }
  
  public static boolean isXDBSecurity() {
    return mXSMode;
  }
   
  public static boolean isTest() { return _test;}
  static void initTestFlag() {
    try {
      String value = System.getProperty("adf.security.xspermission.test");
      // Only the exact value "true" turns the flag on, and nothing turns it off; a failure reading
      // the property leaves the flag unchanged.
      if (value != null && value.equals("true")) _test=true;
    } catch (Exception ex) {}    
  }

}
