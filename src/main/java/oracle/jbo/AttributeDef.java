package oracle.jbo;

import java.util.Hashtable;

/**
 * Describes one attribute of a row.
 */
public interface AttributeDef
{
    String getName();

    int getIndex();

    /** The kind of the attribute: 0 for an attribute that is read from a column. */
    byte getAttributeKind();

    String getColumnName();

    /** The column expression as it is written in a query. */
    String getColumnNameForQuery();

    Class getJavaType();

    /** The class of the elements of an array or structure attribute, or null. */
    Class getElemType();

    int getSQLType();

    int getPrecision();

    int getScale();

    /** Whether and when the attribute can be changed. */
    byte getUpdateableFlag();

    boolean isPrimaryKey();

    boolean isMandatory();

    boolean isQueriable();

    boolean isSelected();

    boolean isDiscrColumn();

    String getLOVName();

    Object getProperty(String name);

    Hashtable getProperties();

    AttributeHints getUIHelper();
}
