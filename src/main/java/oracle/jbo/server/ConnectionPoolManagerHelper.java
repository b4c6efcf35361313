package oracle.jbo.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Makes the keys under which connection pools are kept: connections of one key are
 * interchangeable (same URL and same credentials or properties).
 */
public class ConnectionPoolManagerHelper
{
  private ConnectionPoolManagerHelper()
  {
  }

  /**
   * The key of a URL with connection properties: the URL, then the properties as name=value
   * sorted by name.
   */
  public static String generatePoolKey(String jdbcURL, Properties info)
  {
    // String.valueOf turns a null URL into "null" rather than failing.
    StringBuffer key = new StringBuffer(String.valueOf(jdbcURL));
    if (info != null)
    {
      // propertyNames includes the defaults of the Properties. The names are sorted, so the same
      // set in any order gives the same key. For example, "jdbc:x" with {user=u, b=1} gives
      // "jdbc:x|b=1|user=u".
      ArrayList names = new ArrayList();
      for (Enumeration e = info.propertyNames(); e.hasMoreElements();)
      {
        names.add(e.nextElement());
      }
      Collections.sort(names);
      for (int i = 0; i < names.size(); i++)
      {
        String name = (String)names.get(i);
        key.append('|').append(name).append('=').append(info.getProperty(name));
      }
    }
    return key.toString();
  }

  /**
   * The key of a URL with a user and password.
   */
  public static String generatePoolKey(String jdbcURL, String user, String passwd)
  {
    // A null user or password appears as "null". For example, ("jdbc:x", "u", "p") gives
    // "jdbc:x|u|p".
    return String.valueOf(jdbcURL) + '|' + user + '|' + passwd;
  }
}
