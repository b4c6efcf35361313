package oracle.jbo.server;

/**
 * Put in an application module's map of children in place of a child removed from a module whose
 * components are loaded lazily, so that the child named by the definition is not loaded again.
 */
class ChildRemovedMarker
{
}
