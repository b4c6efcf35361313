/*
 * Carries the values of one attribute definition that a client needs, set once in the constructor
 * and read back through plain getters. Being Serializable, an instance travels whole; every field
 * is final, so no value changes after construction except the contents of the comparison-operator
 * list, which is held by reference.
 */
package oracle.jbo.common;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The description of an attribute as it is sent to a client: the values of its definition
 * that a client needs.
 */
public class AttributeDefValue implements Serializable
{
    /**
     * Fixed version id of the serialized form; changing it makes instances written under the old
     * id fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private final String mName;
    private final String mColumnName;
    private final String mColumnNameForQuery;
    private final int mIndex;
    private final String mJavaTypeName;
    private final int mSQLType;
    /**
     * Expected to match the SQL type's group from JboTypeMap, but the two are passed separately
     * and never compared here.
     */
    private final int mTypeGroup;
    private final byte mAttributeKind;
    private final boolean mSelected;
    private final boolean mQueriable;
    private final boolean mFromReference;
    /**
     * Holds one of the flags of AttributeDefHelper: 0 read only, 1 updateable while the row is
     * new, 2 always updateable; the constructor does not check the range.
     */
    private final byte mUpdateableFlag;
    private final boolean mPrimaryKey;
    private final boolean mMandatory;
    private final int mPrecision;
    private final int mScale;
    private final String mElemTypeName;
    /**
     * Null when the attribute has no comparison operators of its own.
     */
    private final ArrayList mCompOpers;
    private final String mLOVName;
    private final boolean mDiscrColumn;

    /**
     * @param typeGroup the type group of the SQL type (see {@link JboTypeMap#getTypeGroup(int)})
     * @param compOpers the attribute's own comparison operators ({@link JboCompOper}), or null
     */
    public AttributeDefValue(String name,
                             String columnName,
                             String columnNameForQuery,
                             int index,
                             String javaTypeName,
                             int sqlType,
                             int typeGroup,
                             byte attributeKind,
                             boolean selected,
                             boolean queriable,
                             boolean fromReference,
                             byte updateableFlag,
                             boolean primaryKey,
                             boolean mandatory,
                             int precision,
                             int scale,
                             String elemTypeName,
                             ArrayList compOpers,
                             String lovName,
                             boolean discrColumn)
    {
        // Arguments are stored as given, with no null or range checks, so a caller must pass
        // consistent values.
        mName = name;
        mColumnName = columnName;
        mColumnNameForQuery = columnNameForQuery;
        mIndex = index;
        mJavaTypeName = javaTypeName;
        mSQLType = sqlType;
        mTypeGroup = typeGroup;
        mAttributeKind = attributeKind;
        mSelected = selected;
        mQueriable = queriable;
        mFromReference = fromReference;
        mUpdateableFlag = updateableFlag;
        mPrimaryKey = primaryKey;
        mMandatory = mandatory;
        mPrecision = precision;
        mScale = scale;
        mElemTypeName = elemTypeName;
        // The caller's list itself is kept, not a copy, so later changes to it show through this
        // object.
        mCompOpers = compOpers;
        mLOVName = lovName;
        mDiscrColumn = discrColumn;
    }

    public String getName()
    {
        return mName;
    }

    public String getColumnName()
    {
        return mColumnName;
    }

    public String getColumnNameForQuery()
    {
        return mColumnNameForQuery;
    }

    public int getIndex()
    {
        return mIndex;
    }

    public String getJavaTypeName()
    {
        return mJavaTypeName;
    }

    public int getSQLType()
    {
        return mSQLType;
    }

    public int getTypeGroup()
    {
        return mTypeGroup;
    }

    public byte getAttributeKind()
    {
        return mAttributeKind;
    }

    public boolean isSelected()
    {
        return mSelected;
    }

    public boolean isQueriable()
    {
        return mQueriable;
    }

    public boolean isFromReference()
    {
        return mFromReference;
    }

    /**
     * AttributeDefHelper.convertUpdateableFlagToString gives the flag's text; any value other than
     * 0 or 1 reads as "true".
     */
    public byte getUpdateableFlag()
    {
        return mUpdateableFlag;
    }

    public boolean isPrimaryKey()
    {
        return mPrimaryKey;
    }

    public boolean isMandatory()
    {
        return mMandatory;
    }

    public int getPrecision()
    {
        return mPrecision;
    }

    public int getScale()
    {
        return mScale;
    }

    public String getElemTypeName()
    {
        return mElemTypeName;
    }

    /**
     * Returns the stored list itself; adding to or removing from it changes this object and what
     * it serializes.
     */
    public ArrayList getCompOpers()
    {
        return mCompOpers;
    }

    public String getLOVName()
    {
        return mLOVName;
    }

    public boolean isDiscrColumn()
    {
        return mDiscrColumn;
    }
}
