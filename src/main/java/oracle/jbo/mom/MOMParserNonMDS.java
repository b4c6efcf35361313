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
import oracle.jbo.mom.xml.DefXMLParser;
import oracle.xml.parser.v2.XMLParseException;

/** This class is used to create a DOM document from a given XML file.
  */

public class MOMParserNonMDS extends MOMParser
{
  private DefXMLParser mParser;

  /**
   * mParser stays null if the constructor's parser creation throws, and the constructor then fails
   * with a PersistenceException.
   */
  private void initFields ()
  {
    mParser = null;
  }

  /** Creates the parser.
    */
  MOMParserNonMDS (DefinitionManager pDefManager)
  {
    super(pDefManager);
    initFields();

    // Create the parser:
    try
    {
      mParser = new DefXMLParser (pDefManager);
    }
    catch (Exception ae)
    {
      if (Diagnostic.isOn())
      {
        Diagnostic.println ("Generic exception trying to create DefXMLParser");
        if (ae instanceof XMLParseException)
          Diagnostic.println(ae.toString());
        Diagnostic.printStackTrace(ae);
      }
      // The original exception is kept in the details of the 26000 error.
      PersistenceException aPE = new PersistenceException ("26000",null);
      aPE.addToDetails(ae);
      throw aPE;
    }
  }

  DefDocument readAndParse (String pObjectName)
  {
    // Full name i.e. with package name, pObjectName,
    return parse (null, null, pObjectName);
  }

  DefDocument parse (InputStream pInputStream,
                     String      pObjectName)
  {
    // Full name i.e. with package name, pObjectName,
    return parse (null, pInputStream, pObjectName);
  }

  DefDocument parse (Reader pReader, String pObjectName)
  {
    // Full name i.e. with package name, pObjectName,
    return parse (pReader, null, pObjectName);
  }

  /**
   * The source is taken in this order: the reader, then the given stream, then a stream looked up
   * by object name. Only the looked-up stream is closed here. The caller's reader or stream is
   * left open.
   */
  private DefDocument parse (Reader      pReader,
                             InputStream pInputStream,
                             String      pObjectName)
  {
    // Declares.
    // ---------
    DefDocument aDoc         = null;
    boolean     bCloseStream = false;

    // 1. Parse the document and create a DOM document
    // ---------------------------------------
    try
    {
      if (pReader != null)
        mParser.parse (pReader);
      else
      {
        if (pInputStream == null) // need to get it
        {
          // Look up an input stream for the object's XML file.
          // --------------------------------------------------
          pInputStream = (InputStream)getManager().getContext().lookup(pObjectName);

          if (pInputStream == null)
          {
            String aDocFileName = JboNameUtil.getDocumentName(pObjectName);

            if (Diagnostic.isOn())
              Diagnostic.println("No XML file " + aDocFileName + " for metaobject " + pObjectName);

            throw new NoXMLFileException(aDocFileName);
          }

          // Set only after a non-null lookup, so the finally block never closes null or a caller's
          // stream.
          bCloseStream = true;
        }

        mParser.parse (pInputStream);
      }

     // Get a Document from the parser:
     aDoc = (DefDocument) mParser.getDocument();
     // Reset runs only after a successful parse, which readies the shared parser for the next
     // call. On any exception it is skipped.
     mParser.reset();
    }
    catch (XMLParseException ae)
    {
      String aDocFileName = JboNameUtil.getDocumentName(pObjectName);
      if (Diagnostic.isOn())
      {
        Diagnostic.println("Error parsing XML file " + aDocFileName);
        Diagnostic.println(ae.toString());
        Diagnostic.printStackTrace(ae);
      }

      PersistenceException aPE = new PersistenceException ("26002",new String[]{aDocFileName});

      // Save any saved nontrivial exceptions that might get lost.
      aPE.addToDetails(ae);
      throw aPE;
    }
    catch (NamingException ne)
    {
      String aDocFileName = JboNameUtil.getDocumentName(pObjectName);
      if (Diagnostic.isOn())
      {
        Diagnostic.println("Error trying to lookup XML file " + aDocFileName);
        Diagnostic.printStackTrace(ne);
      }

      PersistenceException aPE = new PersistenceException("26013",new String[]{aDocFileName});

      // Save any saved nontrivial exceptions that might get lost.
      aPE.addToDetails(ne);
      throw aPE;
    }
    catch (JboException jbo)
    {
      throw jbo;
    }
    catch (Exception ae)
    {
      if (Diagnostic.isOn())
      {
        String aDocFileName = JboNameUtil.getDocumentName(pObjectName);
        // The stream is reassigned after a successful lookup, so "lookup" is reported only when
        // the lookup itself threw, and later failures report "parse".
        String    lAction      = (pReader == null && pInputStream == null) ? "lookup" : "parse";
        Diagnostic.println("Generic exception trying to "+lAction+ " XML file " + aDocFileName);
        Diagnostic.printStackTrace(ae);
      }

      PersistenceException aPE = new PersistenceException ("26000",null);
      // Save any saved nontrivial exceptions that might get lost.
      aPE.addToDetails(ae);
      throw aPE;
    }
    finally
    {
      // close the stream if it was obtained by lookup
      if (bCloseStream)
      {
        try
        {
          pInputStream.close();
        }
        catch (Exception ignored)
        {
          if (Diagnostic.isOn())
          {
            String aDocFileName = JboNameUtil.getDocumentName(pObjectName);
            Diagnostic.println("Warning: Ignoring exception in closing metadata InputStream for XML file " + aDocFileName);
          }
        }
      }
    }

    // Printed only after the document was parsed and the parser reset.
    if (Diagnostic.isOn())
    {
      String aDocFileName = JboNameUtil.getDocumentName(pObjectName);
      Diagnostic.println("Loading from XML file " + aDocFileName);
    }

    return aDoc;
  }
}
