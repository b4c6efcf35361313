package oracle.jbo.server.util;

import java.util.EventListener;

/**
 * Asked before an attribute value is set; it refuses the change by throwing a JboException.
 */
public interface VetoableChangeListener extends EventListener
{
    /**
     * Throw a JboException to refuse; returning normally lets the value be set.
     */
    void vetoableChange(PropertyChangeEvent ev);
}
