package oracle.jbo.server;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Writes the rows of a query as text, for DBTransaction.dumpQueryResult, which names the class
 * that does it (oracle.jbo.server.QueryDumpTab by default).
 */
public interface QueryDump
{
  /**
   * Prepares the dump of a query.
   *
   * @param data the data given to dumpQueryResult
   * @return the text to return instead of running the query, or null to run it
   */
  String initialize(String query, String[] data);

  /** The rows of the result set as text. */
  String dumpQueryResult(ResultSet rs, String[] data) throws SQLException;
}
