package oracle.jbo.server.util;

import java.util.EventObject;

/**
 * The change of an attribute value of a row: the row (the source), the attribute name, the value
 * before and the value being set. Given to the listeners an attribute definition calls before
 * (VetoableChangeListener) and after (PropertyChangeListener) the value is set.
 */
public class PropertyChangeEvent extends EventObject
{
    /**
     * EventObject is serializable; changing this value stops earlier serialized events from being
     * read.
     */
    private static final long serialVersionUID = 1L;

    private final String mPropertyName;
    private final Object mOldValue;
    private final Object mNewValue;

    public PropertyChangeEvent(Object source, String propertyName, Object oldValue, Object newValue)
    {
        // The source is the row. EventObject throws IllegalArgumentException for a null source.
        super(source);
        mPropertyName = propertyName;
        mOldValue = oldValue;
        mNewValue = newValue;
    }

    public String getPropertyName()
    {
        return mPropertyName;
    }

    public Object getOldValue()
    {
        return mOldValue;
    }

    public Object getNewValue()
    {
        return mNewValue;
    }
}
