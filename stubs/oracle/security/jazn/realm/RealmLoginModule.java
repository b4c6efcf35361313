// Stand-in for the security provider's oracle.security.jazn.realm.RealmLoginModule (named in the login configuration): a JAAS login module that checks "realm/user" or "user" and password against the in-memory realms.
package oracle.security.jazn.realm;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import oracle.security.jazn.JAZNConfig;

public class RealmLoginModule implements LoginModule
{
  private Subject mSubject;
  private CallbackHandler mHandler;
  private MemoryRealm mRealm;
  private String mUser;
  private final List mPrincipals = new ArrayList();
  private boolean mCommitted;

  public void initialize(Subject subject, CallbackHandler handler, Map sharedState, Map options)
  {
    mSubject = subject;
    mHandler = handler;
  }

  public boolean login() throws LoginException
  {
    if (mHandler == null)
      throw new LoginException("No callback handler");
    NameCallback nameCb = new NameCallback("user: ");
    PasswordCallback passCb = new PasswordCallback("password: ", false);
    try
    {
      mHandler.handle(new Callback[] { nameCb, passCb });
    }
    catch (Exception e)
    {
      LoginException le = new LoginException(e.toString());
      le.initCause(e);
      throw le;
    }
    String name = nameCb.getName();
    char[] pw = passCb.getPassword();
    passCb.clearPassword();
    if (name == null)
      throw new FailedLoginException("No user name");

    String realmName;
    int ix = name.indexOf('/');
    if (ix > 0)
    {
      realmName = name.substring(0, ix);
      name = name.substring(ix + 1);
    }
    else
    {
      realmName = JAZNConfig.getOC4JInstanceConfig().getDefaultRealm();
    }
    Realm realm = realmName == null ? null : JAZNConfig.getOC4JInstanceConfig().getRealmManager().getRealm(realmName);
    if (!(realm instanceof MemoryRealm)
        || !((MemoryRealm) realm).authenticate(name, pw == null ? null : new String(pw)))
      throw new FailedLoginException("Invalid user name or password");
    mRealm = (MemoryRealm) realm;
    mUser = name;
    return true;
  }

  /**
   * Adds the user's principal and its roles to the subject.
   */
  public boolean commit() throws LoginException
  {
    if (mUser == null)
      return false;
    mPrincipals.clear();
    mPrincipals.add(mRealm.getUser(mUser));
    mPrincipals.addAll(mRealm.getUserRoles(mUser));
    mSubject.getPrincipals().addAll(mPrincipals);
    mCommitted = true;
    return true;
  }

  public boolean abort() throws LoginException
  {
    if (mUser == null)
      return false;
    if (mCommitted)
      logout();
    mUser = null;
    mRealm = null;
    return true;
  }

  public boolean logout() throws LoginException
  {
    for (int i = 0; i < mPrincipals.size(); i++)
      mSubject.getPrincipals().remove((Principal) mPrincipals.get(i));
    mPrincipals.clear();
    mCommitted = false;
    mUser = null;
    mRealm = null;
    return true;
  }
}
