// Stand-in for the XML parser's oracle.xml.parser.v2.XSLStylesheet: a compiled XSLT stylesheet (JDK javax.xml.transform).
package oracle.xml.parser.v2;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

/** A stylesheet compiled once; each transform takes a new Transformer from it. */
public class XSLStylesheet {

    private final Templates mTemplates;

    public XSLStylesheet(Source xsl) throws TransformerConfigurationException {
        mTemplates = TransformerFactory.newInstance().newTemplates(xsl);
    }

    public Transformer newTransformer() throws TransformerConfigurationException {
        return mTemplates.newTransformer();
    }
}
