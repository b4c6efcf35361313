package oracle.jbo;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The rows of a query of a view object, read through its iterators. A row set is also an iterator
 * (its default iterator).
 */
public interface RowSet extends RowSetIterator
{
    ViewObject getViewObject();

    void executeQuery();

    /** An estimate of the number of rows of the query. */
    long getEstimatedRowCount();

    boolean isMaxFetchSizeExceeded();

    Object[] getWhereClauseParams();

    RowSetIterator createRowSetIterator(String name);

    RowSetIterator findRowSetIterator(String name);

    RowSetIterator[] getRowSetIterators();

    void closeRowSet();

    /** Makes the row set a detail of the given master iterator; false when it already was one. */
    boolean setMasterRowSetIterator(RowSetIterator masterRSI);

    /**
     * Undoes setMasterRowSetIterator for one master only; getMasterRowSetIterators returns an
     * array, so a row set can have several masters.
     */
    boolean removeMasterRowSetIterator(RowSetIterator masterRSI);

    RowSetIterator[] getMasterRowSetIterators();

    Node writeXML(int depth, long options);

    Node writeXML(long options, HashMap voAttrMap);

    void readXML(Element elem, int depth);
}
