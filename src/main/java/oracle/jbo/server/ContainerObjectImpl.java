package oracle.jbo.server;

import java.util.ArrayList;
import java.util.HashMap;

import oracle.jbo.common.NamedObjectImpl;

/**
 * A component that holds other components (an application module). It is their parent; the
 * components of the application's own classes that it holds are kept by name in mComponents
 * (in the order added in mComponentList). Listeners hear of each component added or removed here
 * or in a container held by this one.
 */
public class ContainerObjectImpl extends ComponentObjectImpl
{
    /** Components of the application's own classes, by name. */
    HashMap mComponents;
    /** The same components, in the order added. */
    ArrayList mComponentList;

    private ArrayList mListeners;

    public ContainerObjectImpl()
    {
        mComponents = new HashMap(4);
        mComponentList = new ArrayList(4);
        mListeners = null;
    }

    /**
     * Makes this container the parent of the component.
     */
    protected void addChild(ComponentObjectImpl object)
    {
        // Only the parent is set here; mComponents and mComponentList are not touched. Listeners
        // are told after the parent is set.
        object.setParent(this);
        fireContainerEvent(new ContainerObjectEvent(this, object), true);
    }

    /**
     * Releases the component, if this container is its parent.
     */
    protected void removeChild(ComponentObjectImpl object)
    {
        // A component held by another container is left alone, and no event is fired.
        if (object.getParent() != this)
            return;
        object.setParent(null);
        fireContainerEvent(new ContainerObjectEvent(this, object), false);
    }

    /**
     * Removes the components still held here, then this container.
     */
    public void remove()
    {
        // The list is copied first since a child's remove may change it. Children are removed in
        // the reverse order of adding.
        Object[] comps = mComponentList.toArray();
        for (int j = comps.length - 1; j >= 0; j--)
        {
            ((ComponentObjectImpl) comps[j]).remove();
        }
        mComponents.clear();
        mComponentList.clear();
        super.remove();
    }

    public void addContainerListener(ContainerObjectListener listener)
    {
        if (listener == null)
            return;
        // Each listener is added once, judged by equals.
        synchronized (this)
        {
            if (mListeners == null)
                mListeners = new ArrayList(2);
            if (!mListeners.contains(listener))
                mListeners.add(listener);
        }
    }

    public void removeContainerListener(ContainerObjectListener listener)
    {
        synchronized (this)
        {
            if (mListeners != null)
                mListeners.remove(listener);
        }
    }

    /**
     * Tells the listeners of this container and of the containers above it.
     */
    private void fireContainerEvent(ContainerObjectEvent evt, boolean added)
    {
        NamedObjectImpl cont = this;
        while (cont instanceof ContainerObjectImpl)
        {
            Object[] listeners;
            // The list is copied under the container's lock and called outside it. A listener can
            // then add or remove listeners without a ConcurrentModificationException and without
            // holding the lock.
            synchronized (cont)
            {
                ArrayList list = ((ContainerObjectImpl) cont).mListeners;
                listeners = (list != null) ? list.toArray() : null;
            }
            for (int j = 0; listeners != null && j < listeners.length; j++)
            {
                if (added)
                    ((ContainerObjectListener) listeners[j]).componentAdded(evt);
                else
                    ((ContainerObjectListener) listeners[j]).componentRemoved(evt);
            }
            // The walk climbs while parents are containers; every listener gets the same event,
            // whose source is the container that changed.
            cont = ((ContainerObjectImpl) cont).getParent();
        }
    }
}
