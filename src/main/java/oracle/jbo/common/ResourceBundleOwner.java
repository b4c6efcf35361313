package oracle.jbo.common;

/**
 * An object whose texts come from a definition's resource bundle.
 */
public interface ResourceBundleOwner
{
    /**
     * The definition whose bundle supplies this object's texts.
     */
    ResourceBundleDef getResourceBundleDef();
}
