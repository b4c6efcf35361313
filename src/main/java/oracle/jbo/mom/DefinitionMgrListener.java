package oracle.jbo.mom;

/**
 * A listener of a definition manager, named by the environment property
 * that PropertyMetadata.ENV_DEF_MGR_LISTENER describes; the manager hands it
 * to the definition contexts that it keeps for the application.
 */
public interface DefinitionMgrListener
{
}
