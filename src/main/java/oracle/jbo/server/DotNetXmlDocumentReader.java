package oracle.jbo.server;

import org.w3c.dom.Element;

/**
 * Reads rows from a diffgram document, which holds the current rows and, apart, the before
 * images of changed and deleted rows, tied by their diffgram ids.
 */
public interface DotNetXmlDocumentReader extends XmlDocumentReader
{
    /**
     * @return the element among the current rows with the tag and the diffgram id, or null when
     *         the row is not among them (it was deleted).
     */
    Element findCurrentNodeById(String tagName, String id);
}
