package oracle.jbo;

/**
 * A component that an application module holds.
 */
public interface ComponentObject
{
    void remove();
}
