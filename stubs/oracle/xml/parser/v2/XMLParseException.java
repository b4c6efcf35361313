// Stand-in for the XML parser's oracle.xml.parser.v2.XMLParseException: a parse error with its place in the file.
package oracle.xml.parser.v2;

import org.xml.sax.SAXParseException;

/** Thrown when an XML file cannot be parsed; toString gives the file, line and column. */
public class XMLParseException extends SAXParseException {

    public XMLParseException(String message, String publicId, String systemId,
                             int lineNumber, int columnNumber) {
        super(message, publicId, systemId, lineNumber, columnNumber);
    }

    /** Wraps the error that the underlying parser reported. */
    public XMLParseException(SAXParseException e) {
        super(e.getMessage(), e.getPublicId(), e.getSystemId(), e.getLineNumber(),
              e.getColumnNumber(), e);
    }
}
