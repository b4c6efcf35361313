/*
 * Names the groups of timed events: each constant is display text that callers pass to
 * InstrumentedEvent.startEvent, and endEvent prints it after the event id.
 */
package oracle.jbo.common;

/**
 * The groups of the timed events that {@link InstrumentedEvent} records.
 */
public interface EventGroup
{
    /**
     * The report uses each value as given, for example "[Event 3] Execute query took 120 us", so
     * changing a value changes the output.
     */
    String BC4J_CREATE_ROOTAM = "Create root application module";
    String BC4J_CREATE_AM = "Create application module";
    String BC4J_CREATE_VIEWOBJECT = "Create view object";
    String METAOBJECT_LOAD = "Meta-object load";
    String EXECUTE_QUERY = "Execute query";
    String VIEWOBJECT_GETSTATEMENT = "View object get statement";
    String JDBC_CONNECT = "JDBC connect";
    String JDBC_CREATE_STATEMENT = "JDBC create statement";
    String JDBC_EXECUTE = "JDBC execute";
    String JDBC_SELECT = "JDBC select";
    String SQLB_DOENTITYDML = "SQL builder entity DML";
    String SQLB_DOENTITYSELECT = "SQL builder entity select";
}
