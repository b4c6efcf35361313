// Stand-in for the JDBC driver's oracle.sql.ORADataFactory: the type of the factories that value classes hand out.
package oracle.sql;

public interface ORADataFactory {
}
