package oracle.jbo.common;

/**
 * Describes which accessors of the rows are followed when rows are collected for sending.
 */
public interface AccTravDef
{
}
