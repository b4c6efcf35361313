package oracle.jbo.server;

/**
 * Hands out the SQL builder that transactions and attribute definitions generate and run their
 * SQL with: the Oracle SQL builder.
 */
public class SQLBuilderFactory
{
  /**
   * No instances; use create.
   */
  private SQLBuilderFactory()
  {
  }

  public static SQLBuilder create()
  {
    // Always the Oracle builder: no database kind is consulted.
    return OracleSQLBuilderImpl.getInterface();
  }
}
