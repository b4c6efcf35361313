package oracle.jbo.common;

/**
 * An object with a name that definitions and components may hang below: the type of their
 * parent.
 */
public interface NamedObjectImpl
{
    String getName();

    String getFullName();
}
