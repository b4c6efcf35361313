package oracle.jbo.server;

import oracle.jbo.common.JboNameUtil;

/**
 * The kept result of a view link accessor of a view row (when the view object retains accessor
 * results): the detail row set (accessor kind 6) or the detail row (kind 2). Saved with the row's
 * transient attributes as text; a row set comes back by name.
 */
public class RetainAccessorDomain
{
    /**
     * These values are written by toString and parsed back by the string constructor.
     */
    private static final int ROWSET = 6;
    private static final int ROW = 2;

    private int mAccessorType;
    private ViewRowSetImpl mRowSet;
    private ViewRowImpl mRow;

    /** The name under which the row set is kept for passivation: view object full name '.' row set name. */
    private String mRowSetName;

    public RetainAccessorDomain(ViewRowSetImpl rowSet)
    {
        mAccessorType = ROWSET;
        mRowSet = rowSet;
        if (rowSet != null && rowSet.getViewObject() != null)
        {
            // Example: row set RS1 of view object pkg.EmpView gives "pkg.EmpView.RS1". With no
            // view object the name stays null, and toString writes only the type.
            mRowSetName = rowSet.getViewObject().getFullName() + "." + rowSet.getName();
        }
    }

    public RetainAccessorDomain(ViewRowImpl row)
    {
        mAccessorType = ROW;
        mRow = row;
    }

    /**
     * Rebuilds the value from its saved text ({@link #toString()}). A row set is found again by
     * {@link #getRowSet(ViewObjectImpl)}; a row is not kept and is read again through the accessor.
     */
    public RetainAccessorDomain(String str)
    {
        int sep = str.indexOf(':');
        String type = (sep < 0) ? str : str.substring(0, sep);
        // Text without ':' is the type alone. A non-numeric type throws NumberFormatException.
        // Example: "6:pkg.EmpView.RS1" gives type 6 and that name.
        mAccessorType = Integer.parseInt(type.trim());
        // A trailing ':' leaves the name null.
        if (sep >= 0 && sep + 1 < str.length())
        {
            mRowSetName = str.substring(sep + 1);
        }
    }

    /**
     * @return 6 for a row set, 2 for a row.
     */
    public int getAccessorType()
    {
        return mAccessorType;
    }

    /**
     * @return the kept row set, or null when it has to be found again after activation.
     */
    public ViewRowSetImpl getRowSet()
    {
        return mRowSet;
    }

    /**
     * Finds the kept row set again among the passivated row sets of the transaction's application
     * module, or among the row sets of the view object.
     */
    public ViewRowSetImpl getRowSet(ViewObjectImpl vo)
    {
        // Once found, the row set is kept and returned by later calls. When nothing is found it
        // stays null, and the next call looks again.
        if (mRowSet == null && mRowSetName != null && vo != null)
        {
            ApplicationModuleImpl am = vo.getDBTransactionImpl().getTxnApplicationModuleImpl();
            ViewRowSetImpl rs = (am != null) ? am.getPassivatableRowSet(vo, mRowSetName) : null;
            if (rs == null)
            {
                // Falls back to the last part of the name, RS1 in pkg.EmpView.RS1.
                rs = vo.getRowSetImpl(JboNameUtil.getLastPartOfName(mRowSetName));
            }
            mRowSet = rs;
        }
        return mRowSet;
    }

    /**
     * @return the kept row, or null.
     */
    public ViewRowImpl getRow()
    {
        return mRow;
    }

    /**
     * @return the saved text: the accessor type, and for a row set ':' and its name.
     */
    public String toString()
    {
        // A row is saved as its type only, so a row value rebuilt from text has no row.
        if (mAccessorType == ROWSET && mRowSetName != null)
        {
            return mAccessorType + ":" + mRowSetName;
        }
        return Integer.toString(mAccessorType);
    }
}
