/*
 * Reads definition documents through the manager's naming context and a single DefXMLParser, and
 * wraps each parsed document as an MDS metadata object for the loaders. readAndParse looks up a
 * stream by full name and feeds it into the same private parse that both overloads use. That
 * method is synchronized because the one DefXMLParser holds the last document between parse,
 * getDocument and reset. Failures surface as PersistenceException with a message code, or as
 * NoXMLFileException when the lookup yields nothing.
 */
package oracle.jbo.mom;

import java.io.InputStream;
import java.io.Reader;

import javax.naming.NamingException;

import oracle.jbo.JboException;
import oracle.jbo.NoXMLFileException;
import oracle.jbo.PersistenceException;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JboNameUtil;
import oracle.jbo.mom.xml.DefDocument;
import oracle.jbo.mom.xml.DefDocumentImplMDS;
import oracle.jbo.mom.xml.DefXMLParser;
import oracle.mds.core.DocumentMetadataObject;
import oracle.xml.parser.v2.XMLParseException;

/**
 * Reads definitions through MDS: the file (found as for MOMParserNonMDS) is
 * parsed with the manager's DTD defaults, and the document is handed to the
 * loaders as an MDS metadata object (DefDocumentImplMDS over its MElements).
 */
public class MOMParserMDS extends MOMParser
{
  private DefXMLParser mParser;

  MOMParserMDS(DefinitionManager pDefManager)
  {
    super(pDefManager);
    try
    {
      // Any failure creating the parser becomes PersistenceException 26000, with the cause kept in
      // its details.
      mParser = new DefXMLParser(pDefManager);
    }
    catch (Exception ae)
    {
      if (Diagnostic.isOn())
      {
        Diagnostic.println("Generic exception trying to create DefXMLParser");
        Diagnostic.printStackTrace(ae);
      }
      PersistenceException aPE = new PersistenceException("26000", null);
      aPE.addToDetails(ae);
      throw aPE;
    }
  }

  DefDocument readAndParse(String pObjectName)
  {
    InputStream aStream;
    try
    {
      // A NamingException becomes PersistenceException 26013 naming the document file derived from
      // the full name; a null result is reported separately as NoXMLFileException.
      aStream = (InputStream) getManager().getContext().lookup(pObjectName);
    }
    catch (NamingException ne)
    {
      String aDocFileName = JboNameUtil.getDocumentName(pObjectName);
      if (Diagnostic.isOn())
      {
        Diagnostic.println("Error trying to lookup XML file " + aDocFileName);
        Diagnostic.printStackTrace(ne);
      }
      PersistenceException aPE = new PersistenceException("26013", new String[]{aDocFileName});
      aPE.addToDetails(ne);
      throw aPE;
    }

    if (aStream == null)
    {
      String aDocFileName = JboNameUtil.getDocumentName(pObjectName);
      if (Diagnostic.isOn())
        Diagnostic.println("No XML file " + aDocFileName + " for metaobject " + pObjectName);
      throw new NoXMLFileException(aDocFileName);
    }

    // The stream is closed whether parsing succeeds or throws; a failure while closing is
    // swallowed, so it cannot hide the parse result or error.
    try
    {
      return parse(aStream, pObjectName);
    }
    finally
    {
      try
      {
        aStream.close();
      }
      catch (Exception ignored)
      {
      }
    }
  }

  DefDocument parse(InputStream pInputStream, String pObjectName)
  {
    return parse(null, pInputStream, pObjectName);
  }

  DefDocument parse(Reader pReader, String pObjectName)
  {
    return parse(pReader, null, pObjectName);
  }

  private synchronized DefDocument parse(Reader pReader, InputStream pInputStream,
                                         String pObjectName)
  {
    try
    {
      // A non-null reader takes precedence; the two overloads pass null for whichever source they
      // do not supply.
      if (pReader != null)
        mParser.parse(pReader);
      else
        mParser.parse(pInputStream);

      // The document must be captured before reset, which drops the parser's reference to it.
      DocumentMetadataObject aMetadataObject = new DocumentMetadataObject(mParser.getDocument());
      mParser.reset();

      if (Diagnostic.isOn())
        Diagnostic.println("Loading from XML file " + JboNameUtil.getDocumentName(pObjectName)
                           + " through MDS");
      return new DefDocumentImplMDS(aMetadataObject);
    }
    catch (XMLParseException ae)
    {
      String aDocFileName = JboNameUtil.getDocumentName(pObjectName);
      if (Diagnostic.isOn())
      {
        Diagnostic.println("Error parsing XML file " + aDocFileName);
        Diagnostic.println(ae.toString());
      }
      // XML syntax errors map to code 26002 with the file name, and the parse exception travels in
      // the details.
      PersistenceException aPE = new PersistenceException("26002", new String[]{aDocFileName});
      aPE.addToDetails(ae);
      throw aPE;
    }
    catch (JboException jbo)
    {
      // JboExceptions pass through unchanged rather than being rewrapped as 26000 by the handler
      // below.
      throw jbo;
    }
    catch (Exception ae)
    {
      if (Diagnostic.isOn())
      {
        Diagnostic.println("Generic exception trying to parse XML file "
                           + JboNameUtil.getDocumentName(pObjectName));
        Diagnostic.printStackTrace(ae);
      }
      PersistenceException aPE = new PersistenceException("26000", null);
      aPE.addToDetails(ae);
      throw aPE;
    }
  }
}
