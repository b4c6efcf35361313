package oracle.jbo.domain;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.jbo.Transaction;

/**
 * A large-object value that an entity writes in two steps: before the row's DML the value gets
 * ready on the connection, and after the row is fetched back it writes its content into the
 * database's own large object.
 */
public interface BlobDomainInterface extends DomainInterface {
    /**
     * Prepares the value for the insert or update of its row on the given connection.
     */
    void prepareForDML(Connection conn);

    /**
     * Writes the content of this value into the large object that the database holds for the row.
     * @param trans the transaction of the row.
     * @param dbLob the large object as fetched from the database after the DML.
     */
    void saveToDatabase(Transaction trans, Object dbLob) throws SQLException, IOException;
}
