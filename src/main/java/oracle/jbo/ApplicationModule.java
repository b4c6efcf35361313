package oracle.jbo;

/**
 * A container of view objects, view links and nested application modules that share a
 * transaction.
 */
public interface ApplicationModule
{
    String getName();

    boolean isRoot();

    Session getSession();

    Transaction getTransaction();

    /** The object that callers synchronize on. */
    Object getSyncLock();

    Object getProperty(String name);

    ViewObject findViewObject(String name);

    ViewObject createViewObject(String name, String viewDefName);

    ViewLink findViewLink(String name);

    ApplicationModule findApplicationModule(String name);

    ComponentObject createComponentObject(String name, String componentDefName);

    /**
     * Turns the parameters of an exception about an entity into the terms of the given view
     * objects: the view object, attribute and row key that show the entity's attribute.
     * @param entityDefName the entity definition that the exception names.
     * @param className the class of the exception.
     */
    Object[] transformExceptionParams(ViewObject[] vos, String entityDefName, String className,
                                      Object[] params);

    void remove();
}
