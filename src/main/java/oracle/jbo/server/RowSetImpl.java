package oracle.jbo.server;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Hashtable;

import oracle.jbo.AttributeDef;
import oracle.jbo.Row;
import oracle.jbo.RowSet;
import oracle.jbo.RowSetIterator;
import oracle.jbo.common.RowSetIteratorHelper;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The base of the row sets of view objects: the row set's name, its listeners (those of the row
 * set itself, apart from those of its iterators), its own properties, and the XML export and
 * import of its rows.
 */
public abstract class RowSetImpl extends RowSetIteratorHelper implements RowSet
{
    /** Properties set on this row set; read before those of the view object. */
    protected Hashtable mProperties;

    public abstract void insertRow(Row row);

    public abstract boolean isExecuted();

    /**
     * @return 0 for a scrollable row set; forward-only and range-paging row sets allow only one
     *         iterator.
     */
    public abstract byte getAccessMode();

    /**
     * @return the value of the property set on this row set, or null.
     */
    public Object getProperty(String name)
    {
        Hashtable props = mProperties;
        // A null name gives null without touching the table, since a Hashtable rejects null keys.
        return (props == null || name == null) ? null : props.get(name);
    }

    /**
     * @return the properties set on this row set (a table that may be empty).
     */
    public Hashtable getProperties()
    {
        if (mProperties == null)
        {
            // Created on first request, so callers can add properties to the returned table.
            mProperties = new Hashtable();
        }
        return mProperties;
    }

    // ---------------------------------------------------------------------------------------
    // XML
    // ---------------------------------------------------------------------------------------

    /**
     * Writes the rows of this row set under an element named after the view object.
     * @param depth how many levels of view link accessors are followed.
     * @param options the XML options handed to the rows.
     */
    public Node writeXML(int depth, long options)
    {
        ViewObjectImpl vo = (ViewObjectImpl)getViewObject();
        XMLDocument xmlDoc = new XMLDocument();
        Node rsNode = xmlDoc.createElement(vo.getXMLElementTag());
        // Made the document's root first, so the view object appends the rows within this
        // document.
        xmlDoc.appendChild(rsNode);
        vo.appendXMLElementNodes(this, xmlDoc, rsNode, depth, options);
        Node retNode = xmlDoc.getDocumentElement();
        // Detached so the caller gets a node with no parent. Its owner document is still xmlDoc,
        // so another document must import it before appending it.
        retNode.getParentNode().removeChild(retNode);
        return retNode;
    }

    /**
     * Writes the rows of this row set with the attributes that the map names per view definition
     * (full name -> String[] of attribute names; a missing entry means all attributes).
     */
    public Node writeXML(long options, HashMap voAttrMap)
    {
        ViewObjectImpl vo = (ViewObjectImpl)getViewObject();
        // The map is checked against this definition and may be replaced before it is used.
        voAttrMap = ViewRowImpl.validateVOAttrXMLRules(vo.getViewDef().getFullName(), voAttrMap);
        XMLDocument xmlDoc = new XMLDocument();
        Node rsNode = xmlDoc.createElement(vo.getXMLElementTag());
        xmlDoc.appendChild(rsNode);
        vo.appendXMLElementNodes(this, xmlDoc, rsNode, -2, options, voAttrMap);
        Node retNode = xmlDoc.getDocumentElement();
        retNode.getParentNode().removeChild(retNode);
        return retNode;
    }

    /**
     * Updates, inserts or removes rows of this row set from the row elements under elem.
     */
    public void readXML(Element elem, int depth)
    {
        // A row set whose query has not run is executed first, so there are rows to match the
        // elements against.
        if (!isExecuted())
        {
            executeQuery();
        }
        ((ViewObjectImpl)getViewObject()).updateRowSetFromXML(elem, depth, this);
    }

    /**
     * Appends one element per row of this row set to the parent node. A scrollable row set is
     * read through a separate iterator, so that its current row stays where it is; any other
     * row set is read forward through itself.
     */
    void getXMLElementNode(Document doc, Node parent, int depth, long options, HashMap voAttrMap)
    {
        ViewObjectImpl vo = (ViewObjectImpl)getViewObject();
        // With no map, or no entry for this definition, names stays null, which means all
        // attributes.
        String[] names = (voAttrMap == null) ? null :
                         (String[])voAttrMap.get(vo.getViewDef().getFullName());
        AttributeDef[] attrs = vo.getViewAttrDefsFromNames(names);

        if (getAccessMode() == 0)
        {
            // A separate iterator leaves this row set's current row and range where they are.
            RowSetIterator rsi = createRowSetIterator(null);
            try
            {
                // Range size -1 puts every row in the range, so getAllRowsInRange returns them
                // all.
                rsi.setRangeSize(-1);
                Row[] rows = rsi.getAllRowsInRange();
                for (int i = 0; i < rows.length; i++)
                {
                    appendRowNode((ViewRowImpl)rows[i], doc, parent, depth, options, voAttrMap, attrs);
                }
            }
            finally
            {
                // Closed in finally, so the extra iterator is closed even when writing a row
                // throws.
                rsi.closeRowSetIterator();
            }
        }
        else
        {
            // These row sets allow only one iterator, so they are read through themselves, which
            // leaves their current row at the end.
            while (hasNext())
            {
                appendRowNode((ViewRowImpl)next(), doc, parent, depth, options, voAttrMap, attrs);
            }
        }
    }

    private static void appendRowNode(ViewRowImpl row, Document doc, Node parent, int depth,
                                      long options, HashMap voAttrMap, AttributeDef[] attrs)
    {
        // A null row is skipped.
        if (row == null)
        {
            return;
        }
        Element rowNode = doc.createElement(row.getXMLElementTag());
        row.appendXMLElementNodes(doc, rowNode, depth, options, voAttrMap, attrs);
        parent.appendChild(rowNode);
    }

    /**
     * Prints the DTD of the rows of this row set (and of the rows that their accessors reach, down
     * to the depth), and returns the row element tag. The first row is used; when the row set has
     * none, a row is created for it and removed again.
     */
    String printXMLDefinition(Hashtable allDefs, PrintWriter pw, int depth)
    {
        Row row = null;
        // Only a scrollable row set is checked for a first row; any other kind always goes on to a
        // created row.
        if (getAccessMode() == 0)
        {
            RowSetIterator rsi = createRowSetIterator(null);
            try
            {
                row = rsi.first();
            }
            finally
            {
                rsi.closeRowSetIterator();
            }
        }
        if (row != null)
        {
            return ((RowImpl)row).printXMLDefinition(allDefs, pw, depth);
        }
        // With no row to use, a new one supplies the structure. It is removed in finally, whether
        // printing succeeds or not.
        row = createRow();
        try
        {
            return ((RowImpl)row).printXMLDefinition(allDefs, pw, depth);
        }
        finally
        {
            row.remove();
        }
    }
}
