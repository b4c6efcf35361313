package oracle.jbo.server;

/**
 * The payload of a message delivered to a row through its OnMessage hook.
 */
public interface JboMessageObject
{
}
