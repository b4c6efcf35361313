package oracle.jbo.common;

/**
 * Row filter values given as the handles of master rows.
 */
public interface MasterRowHandles
{
    int[] getMasterRowHandleValues();
}
