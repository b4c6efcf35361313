package oracle.jbo.common;

/**
 * The manager of the framework's metadata objects (definitions).
 */
public interface MetaObjectBase
{
}
