package oracle.jbo;

import oracle.jbo.common.ResourceBundleDef;

/**
 * The owner that a variable manager reports (see {@link VariableManager#getVarMgrOwnerBase()}); it
 * names the resources of its variables' messages.
 */
public interface VariableManagerOwnerBase
{
    boolean hasVariables();

    /** The class of the message bundle of the owner's variables. */
    Class getMessageBundleClass();

    ResourceBundleDef getResourceBundleDef();
}
