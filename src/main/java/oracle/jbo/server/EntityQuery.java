package oracle.jbo.server;

/**
 * The query of an entity definition that reads its rows from a non-SQL data source.
 */
public interface EntityQuery
{
}
