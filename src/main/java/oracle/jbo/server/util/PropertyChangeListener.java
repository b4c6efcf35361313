package oracle.jbo.server.util;

import java.util.EventListener;

/**
 * Told after an attribute value has been set.
 */
public interface PropertyChangeListener extends EventListener
{
    /**
     * getNewValue is the value now held; getOldValue is the one it replaced.
     */
    void propertyChange(PropertyChangeEvent ev);
}
