// Stand-in for the metadata service's metadata object implementation: an XML definition file parsed with the JDK's DOM parser.
package oracle.mds.core;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import oracle.mds.melement.DOMMElement;
import oracle.mds.melement.MElement;

public class DocumentMetadataObject implements MetadataObject
{
  private final Document mDocument;

  public DocumentMetadataObject(Document document)
  {
    mDocument = document;
  }

  /**
   * Parses the XML document read from the stream (namespace aware). The stream is not closed.
   * Parse failures are reported as IOException with the parser's exception as cause.
   */
  public DocumentMetadataObject(InputStream in) throws IOException
  {
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      DocumentBuilder builder = factory.newDocumentBuilder();
      mDocument = builder.parse(in);
    }
    catch (ParserConfigurationException e)
    {
      throw new IOException(e.getMessage(), e);
    }
    catch (SAXException e)
    {
      throw new IOException(e.getMessage(), e);
    }
  }

  public MElement getMElement()
  {
    return new DOMMElement(mDocument.getDocumentElement());
  }
}
