package oracle.jbo.domain;

import java.io.Serializable;
import java.sql.Types;
import java.util.Map;

import oracle.jbo.Transaction;

/**
 * A null that carries the SQL type to bind it with. Key values and bind values use it where a
 * plain null would lose the type; it is bound with <code>setNull</code> and its own type when the
 * attribute gives none. All null values are equal to each other.
 */
public class NullValue implements DomainInterface, Serializable {
    private static final long serialVersionUID = 1L;

    private final int mSQLTypeId;

    /**
     * A null of type VARCHAR.
     */
    public NullValue() {
        this(Types.VARCHAR);
    }

    /**
     * @param sqlTypeId the java.sql.Types code to bind this null with.
     */
    public NullValue(int sqlTypeId) {
        // No check is made; any int is kept as the type code.
        mSQLTypeId = sqlTypeId;
    }

    public int getSQLTypeId() {
        return mSQLTypeId;
    }

    public Object getData() {
        return null;
    }

    public void setContext(DomainOwnerInterface owner, Transaction trans, Map ctx) {
    }

    public boolean equals(Object other) {
        // Nulls of different SQL types are equal, so the type takes no part in equality or in the
        // hash.
        return other instanceof NullValue;
    }

    public int hashCode() {
        // A constant hash matches the rule that every NullValue is equal to every other.
        return 0;
    }

    public String toString() {
        return "null";
    }
}
