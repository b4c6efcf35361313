package oracle.jbo.domain;

/**
 * A large-object value. A value made on a client is joined to the large object that the server
 * holds for the same attribute before it replaces it.
 */
public interface LobInterface {
    /**
     * Joins this value to the server's large object of the same attribute.
     */
    void syncServerLob(LobInterface serverLob);
}
