package oracle.jbo.server;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.transform.TransformerException;

import oracle.jbo.JboException;
import oracle.jbo.common.JboXMLUtil;
import oracle.xml.parser.v2.XMLDocument;

/**
 * Writes the state of a root application module as bytes (the XML text of the document that
 * DOMSerializer makes, in UTF-8) and restores the module from them.
 */
public class ByteSerializer extends DOMSerializer
{
  public ByteSerializer(ApplicationModuleImpl am)
  {
    super(am);
  }

  public byte[] passivateRootAMToBytes(byte[] clientData, int flags)
  {
    return toBytes(passivateRootAMToDOM(clientData, flags));
  }

  /**
   * @return the client's data kept with the state, or null
   */
  public byte[] activateRootAMFromBytes(byte[] data, int flags)
  {
    return activateRootAMFromDOM(toDocument(data), flags);
  }

  static byte[] toBytes(XMLDocument doc)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try
    {
      // The checked TransformerException from print is rethrown wrapped in JboException.
      doc.print(out);
    }
    catch (TransformerException e)
    {
      throw new JboException(e);
    }
    return out.toByteArray();
  }

  static XMLDocument toDocument(byte[] data)
  {
    try
    {
      // The bytes are decoded as UTF-8, and the document returned is the owner of the root element
      // parsed from that text.
      return (XMLDocument)JboXMLUtil.convertStringToElement(new String(data, "UTF-8")).getOwnerDocument();
    }
    catch (UnsupportedEncodingException e)
    {
      // Every Java platform supports UTF-8, so this is not expected to be reached.
      throw new JboException(e);
    }
  }
}
