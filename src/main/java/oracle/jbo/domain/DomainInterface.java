package oracle.jbo.domain;

import java.util.Map;

import oracle.jbo.Transaction;

/**
 * A value type of an attribute that wraps a plain Java value. The SQL builder binds and compares
 * the wrapped value ({@link #getData()}); the attribute definition hands every loaded or set value
 * its context before the value is stored.
 */
public interface DomainInterface {
    /**
     * @return the wrapped Java value, as it is bound to SQL statements.
     */
    Object getData();

    /**
     * Gives the value its context.
     * @param owner the entity that holds the value, or null when no entity holds it.
     * @param trans the transaction the value was loaded in or is set in.
     * @param ctx the attribute's context map: "0" the attribute index and, with an element type,
     *            "1" the element factory, "4" the column type and "5" the element class.
     */
    void setContext(DomainOwnerInterface owner, Transaction trans, Map ctx);
}
