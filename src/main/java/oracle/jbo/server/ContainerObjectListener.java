package oracle.jbo.server;

import java.util.EventListener;

/**
 * Hears of the components added to and removed from a container (and the containers it holds).
 */
public interface ContainerObjectListener extends EventListener
{
    /**
     * It is called after the component's parent has been set to the container.
     */
    void componentAdded(ContainerObjectEvent evt);

    /**
     * It is called after the component's parent has been cleared.
     */
    void componentRemoved(ContainerObjectEvent evt);
}
