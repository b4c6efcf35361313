package oracle.jbo.common;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import oracle.jbo.JboException;

/**
 * An XML document that a client keeps on the server, such as its styles; it travels as its
 * text.
 */
public class ClientDocument implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String mXML;

    public ClientDocument()
    {
    }

    public ClientDocument(String xml)
    {
        mXML = xml;
    }

    public String getXML()
    {
        return mXML;
    }

    public void setXML(String xml)
    {
        mXML = xml;
    }

    /**
     * Writes the document's text (UTF-8) to the file; an empty document writes an empty file.
     */
    public void writeXML(File file) throws IOException
    {
        // A null text is written as zero bytes, so reading the file back gives an empty string,
        // not null.
        Files.write(file.toPath(), ((mXML == null) ? "" : mXML).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads the document's text (UTF-8) from the named file.
     *
     * @throws JboException when the file cannot be read
     */
    public void readXML(String fileName)
    {
        try
        {
            mXML = new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            // The checked IOException is wrapped so callers need not declare it. The text held
            // before the failed read stays unchanged.
            throw new JboException(e);
        }
    }
}
