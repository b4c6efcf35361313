package oracle.jbo;

import java.util.ArrayList;

/**
 * Raised when validation fails. The exceptions of the validations that failed are its details; when
 * they are peers (failures of the same level collected together, rather than the causes of this one),
 * more can be added to it.
 */
public class ValidationException extends JboException
{
    private static final long serialVersionUID = 1L;

    /**
     * Only the package-private constructor sets this; the public constructor leaves it false.
     */
    private boolean mPeerExceptions;

    public ValidationException(Class resourceClass, String errorCode, Object[] params)
    {
        super(resourceClass, errorCode, params);
    }

    /**
     * Package-private, so peer details can be marked only from within this package, raise among
     * those uses.
     */
    ValidationException(Class resourceClass, String errorCode, Object[] params, Object[] details,
                        boolean peerExceptions)
    {
        super(resourceClass, errorCode, params, details);
        mPeerExceptions = peerExceptions;
    }

    /** Whether the details are peer exceptions that more failures may join. */
    public boolean hasPeerExceptions()
    {
        return mPeerExceptions;
    }

    /**
     * Throws a ValidationException with the given code and parameters whose details are the given
     * exceptions (which may be none).
     */
    public static void raise(Class resourceClass, String errorCode, Object[] params, ArrayList exceptions)
    {
        // Defaults: the exceptions are not peers, and the entity-to-view-object translation is
        // still needed.
        raise(resourceClass, errorCode, params, exceptions, false, true);
    }

    /**
     * Throws a ValidationException with the given code and parameters whose details are the given
     * exceptions.
     * @param peerExceptions whether the exceptions are peers (collected in bundled-exception mode)
     * @param needsEntityToVOMapping whether the exception still names entity objects that a view object
     *        should translate (false when raised by view objects and view rows)
     */
    public static void raise(Class resourceClass, String errorCode, Object[] params, ArrayList exceptions,
                             boolean peerExceptions, boolean needsEntityToVOMapping)
    {
        // A null list gives no details. toArray copies the list, so later changes to it don't
        // reach the exception.
        ValidationException ve = new ValidationException(resourceClass, errorCode, params,
                                                         (exceptions == null) ? null : exceptions.toArray(),
                                                         peerExceptions);
        ve.setNeedsEntityToVOMapping(needsEntityToVOMapping);
        throw ve;
    }
}
