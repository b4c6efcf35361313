package oracle.jbo.mom;

import java.io.InputStream;
import java.io.Reader;

import oracle.jbo.mom.xml.DefDocument;

/**
 * Reads definition documents for a definition manager: by name (the file is
 * found through the manager's JNDI context), from a stream, or from a reader.
 * MOMParserNonMDS parses the XML itself; MOMParserMDS reads through MDS.
 */
public abstract class MOMParser
{
  /**
   * The constructor and the abstract methods are package-private, so only this package can add
   * parsers or call them.
   */
  private DefinitionManager mDefManager;

  MOMParser(DefinitionManager pDefManager)
  {
    mDefManager = pDefManager;
  }

  /**
   * Returns the definition manager this parser reads for.
   */
  public DefinitionManager getManager()
  {
    return mDefManager;
  }

  /**
   * Finds and parses the document of the full name <code>pObjectName</code>.
   */
  abstract DefDocument readAndParse(String pObjectName);

  /**
   * Parses the document of <code>pObjectName</code> read from the stream.
   */
  abstract DefDocument parse(InputStream pInputStream, String pObjectName);

  /**
   * Parses the document of <code>pObjectName</code> read from the reader.
   */
  abstract DefDocument parse(Reader pReader, String pObjectName);
}
