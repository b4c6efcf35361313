package oracle.jbo.server;

/**
 * The base of the usages an application module definition holds (view usages, view link usages,
 * nested module usages): a named part of the definition, read from and written to its element.
 */
abstract class AMCompBase extends DefObject
{
    AMCompBase()
    {
    }

    /**
     * Passes defScope on to DefObject unchanged.
     */
    AMCompBase(int defScope)
    {
        super(defScope);
    }
}
