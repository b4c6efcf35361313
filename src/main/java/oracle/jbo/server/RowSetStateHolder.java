package oracle.jbo.server;

import java.util.ArrayList;

/**
 * The saved state of a row set (passivation): its access and view link modes, the parameters it
 * was executed with and those set since, whether it was executed, and the state of its default
 * iterator. A holder read from saved state is applied to the row set with
 * {@link #activateRowSet(ViewRowSetImpl)}; the row set then executes and positions itself the
 * next time it is used.
 */
public class RowSetStateHolder extends IteratorStateHolder
{
    /** The row set the state belongs to, when it is known. */
    ViewRowSetImpl mRowSet;

    /** The name of the row set, when it is known. */
    String mRSName;

    /**
     * Whether the row set is forward only; false unless the saved state says otherwise.
     */
    boolean mForwardOnly = false;

    /** The view link mode; ViewRowSetImpl.VIEWLINK_MODE_DEFAULT unless the saved state says otherwise. */
    byte mViewLinkMode = ViewRowSetImpl.VIEWLINK_MODE_DEFAULT;

    /** Whether the row set was executed. */
    boolean mExecuted = false;

    /** The master (view link) parameter values the row set was executed with. */
    Object[] mExecuteKeyParams;

    /** The where-clause parameters the row set was executed with. */
    Object[] mExecuteWhereParams;

    /** The master parameter values set since the last execution. */
    Object[] mKeyParams;

    /** The where-clause parameters set since the last execution. */
    Object[] mWhereParams;

    /** Whether the current parameters differ from the executed ones. */
    boolean mDiffParams = false;

    /**
     * An empty holder, filled from saved state; activateRowSet takes the row set's name when none
     * was read.
     */
    public RowSetStateHolder()
    {
    }

    /**
     * A holder for the state of the given row set.
     */
    public RowSetStateHolder(ViewRowSetImpl rowSet)
    {
        mRowSet = rowSet;
        if (rowSet != null)
        {
            mRSName = rowSet.getName();
        }
    }

    /**
     * Applies the saved state to the row set: modes and parameters at once; the execution and the
     * iterator state when the row set or its default iterator is next used.
     */
    void activateRowSet(ViewRowSetImpl rs)
    {
        mRowSet = rs;
        if (mRSName == null)
        {
            mRSName = rs.getName();
        }
        // Each mode is set only when it differs, so a row set already in the saved mode is left
        // untouched.
        if (rs.isForwardOnly() != mForwardOnly)
        {
            rs.setForwardOnly(mForwardOnly);
        }
        if (rs.getViewLinkMode() != mViewLinkMode)
        {
            rs.setViewLinkMode(mViewLinkMode);
        }

        // The executed parameters are set first; when mDiffParams is set, the parameters set since
        // then are laid over them.
        rs.setExecuteParameters(mExecuteWhereParams, mExecuteKeyParams, mDiffParams);
        if (mDiffParams)
        {
            // the parameters set after the last execution
            rs.setParamValues(mKeyParams);
            rs.mWhereParams = toList(mWhereParams);
            // Each field gets its own list from toList, so a change to one list is not seen in the
            // other.
            rs.mUserParams = toList(mWhereParams);
            rs.mParamsChanged = true;
        }

        // Execution and positioning wait until the row set, or its default iterator when it has
        // one, is next used.
        rs.setRowSetActivationRequired(this);
        ViewRowSetIteratorImpl rsi = rs.getDefaultRowSetIteratorInternal();
        if (rsi != null)
        {
            rsi.setIteratorActivationRequired(this);
        }
    }

    private static ArrayList toList(Object[] values)
    {
        // The list is sized to the values, or to 2 for null or empty input; null gives an empty
        // list.
        ArrayList list = new ArrayList((values != null && values.length > 0) ? values.length : 2);
        if (values != null)
        {
            for (int i = 0; i < values.length; i++)
            {
                list.add(values[i]);
            }
        }
        return list;
    }
}
