// Stand-in for the XML parser's oracle.xml.parser.v2.DTD: the document type node of an XMLDocument (Xerces DOM).
package oracle.xml.parser.v2;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.DocumentTypeImpl;

/** A document type declaration; XMLDocument.createDocumentType makes one. */
public class DTD extends DocumentTypeImpl {

    public DTD(CoreDocumentImpl ownerDoc, String qualifiedName, String publicID,
               String systemID) {
        super(ownerDoc, qualifiedName, publicID, systemID);
    }
}
