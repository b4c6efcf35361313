package oracle.jbo.common;

/**
 * The object that handles the requests of a client to an application module.
 */
public interface AppModuleRequestHandler
{
}
