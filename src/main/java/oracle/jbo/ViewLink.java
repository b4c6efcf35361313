package oracle.jbo;

/**
 * Ties a detail view object to a master view object.
 */
public interface ViewLink
{
    String getName();

    String getFullName();

    String getDefName();

    String getDefFullName();

    /** The master. */
    ViewObject getSource();

    /** The detail. */
    ViewObject getDestination();

    void remove();
}
