package oracle.jbo;

import java.util.ArrayList;

/**
 * Raised when a row (entity row or view row) fails validation; the failed validations are its
 * details. Its parameters are the name of the entity or view object and the row's key.
 */
public class RowValException extends ValidationException
{
    private static final long serialVersionUID = 1L;

    private String mObjName;
    private Key mKey;

    /**
     * @param details the exceptions of the failed validations, or null
     * @param peerExceptions whether they are peers that more failures may join
     */
    public RowValException(Class resourceClass, String errorCode, String objName, Key key,
                           ArrayList details, boolean peerExceptions)
    {
        super(resourceClass, errorCode, new Object[] { objName, key },
              (details == null) ? null : details.toArray(), peerExceptions);
        mObjName = objName;
        mKey = key;
    }

    /**
     * An exception about an entity row takes the name of the view object and the view row key that the
     * application module finds for it among the view objects.
     */
    void mapEntityToVO(ApplicationModule am, ViewObject[] vos)
    {
        // Without a key there is nothing to map, so the name and parameters stay as they were.
        if (mKey == null)
        {
            return;
        }
        Object[] params = new Object[] { mObjName, mKey };
        Object[] mapped = am.transformExceptionParams(vos, mObjName, RowValException.class.getName(), params);
        // A null result, the same array back, or fewer than two values is taken as no mapping; the
        // parameters stay on the entity.
        if (mapped == null || mapped == params || mapped.length < 2)
        {
            return;
        }
        mObjName = (String) mapped[0];
        mKey = (Key) mapped[1];
        // Rebuilt so that the message names the mapped view object and key.
        setErrorParameters(new Object[] { mObjName, mKey });
    }
}
