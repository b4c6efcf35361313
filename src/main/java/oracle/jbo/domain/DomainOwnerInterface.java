package oracle.jbo.domain;

/**
 * The holder of domain values (an entity row). A value whose content changes in place tells its
 * owner first, so that the owner can lock and mark itself.
 */
public interface DomainOwnerInterface {
    /**
     * Called before the given value, held by this owner, is changed in place.
     */
    void domainToBeModified(DomainInterface d);
}
