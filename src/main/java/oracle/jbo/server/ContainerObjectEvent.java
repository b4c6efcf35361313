package oracle.jbo.server;

import java.util.EventObject;

import oracle.jbo.ComponentObject;

/**
 * A component added to or removed from a container; the source is the container.
 */
public class ContainerObjectEvent extends EventObject
{
    private ComponentObject mComponent;

    public ContainerObjectEvent(ContainerObjectImpl container, ComponentObject component)
    {
        // EventObject refuses a null source, so a null container throws IllegalArgumentException.
        super(container);
        mComponent = component;
    }

    /**
     * The component added or removed.
     */
    public ComponentObject getComponentObject()
    {
        return mComponent;
    }
}
