package oracle.jbo.server;

import oracle.jbo.mom.xml.DefElement;

/**
 * The definition of a component that clients may use from another tier (an application module):
 * its client interface and proxy classes, read with the other component settings.
 */
public class RemotableCompDef extends ComponentDefImpl
{
    public RemotableCompDef()
    {
        // Scope 1 is used when none is given.
        this(1);
    }

    public RemotableCompDef(int defScope)
    {
        super(defScope);
    }

    /**
     * Reads the component settings of the definition element into <code>def</code>: the component
     * class, client interface, client proxy class and message bundle. Properties and variables
     * are read by the caller.
     */
    protected static void loadFromXML(DefElement xmlElement, RemotableCompDef def)
    {
        // Adds nothing of its own; all the settings are read by ComponentDefImpl.loadFromXML.
        ComponentDefImpl.loadFromXML(xmlElement, def);
    }
}
