package oracle.jbo;

/**
 * A handle to data shared between the sessions of a server.
 */
public interface SharedHandle
{
    /** Makes the shared handle of the given name and returns its name, or null when it fails. */
    String create(String handleName);
}
