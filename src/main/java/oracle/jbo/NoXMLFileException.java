package oracle.jbo;

/**
 * Raised when no XML file is found for a definition (or the file holds another definition).
 * Its parameter is the name.
 */
public class NoXMLFileException extends JboException
{
    private static final long serialVersionUID = 1L;

    public NoXMLFileException(String name)
    {
        // The name is the only message parameter.
        super(CSMessageBundle.class, CSMessageBundle.EXC_NO_XML_FILE, new Object[] { name });
    }
}
