package oracle.jbo;

/**
 * Marks the objects whose expressions know the framework's reserved variable names.
 */
public interface JboReservedVarNames
{
}
