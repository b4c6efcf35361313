package oracle.jbo.server.security;

import java.util.Collection;

/**
 * A value that carries the access control list ids of a row under data security.
 */
public interface JboXSDomain {

  /**
   * @return the access control list ids, or null when the value carries none.
   */
  Collection getACLIds();

}
