package oracle.jbo.pcoll;

import java.sql.Connection;

/**
 * The owner of a PCollManager (the transaction): gives it the database connection of its store.
 */
public interface PCollManagerHelper
{
    /**
     * @return a connection of its own for the store, or null when there is none.
     */
    Connection getPersistManagerConnection();
}
