/*
 * Lets tests round-trip definitions: as a DefWriter it appends each attribute and nested element
 * to a StringBuilder as XML, then hands the text to DefXMLParser and returns the root element read
 * back. writeObject and element() recurse, because element() opens the tag, lets the contents
 * write attributes, closes the start tag, and lets the children call writeObject for each nested
 * part. The two written() methods cover a bare set of attributes or a whole definition. Writes of
 * user objects or string arrays throw, so only definitions that never write these can be
 * round-tripped here.
 */
package oracle.jbo.server;

import java.io.StringReader;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.function.Consumer;

import oracle.jbo.common.ViewCriteriaImpl;
import oracle.jbo.mom.xml.DefDocument;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefWriter;
import oracle.jbo.mom.xml.DefXMLParser;

/** Writes what a definition writes through a DefWriter as XML, and reads it back as a definition file. */
public class DefXml implements DefWriter
{
    private final StringBuilder mXml = new StringBuilder();

    public void writeString(String name, String value)
    {
        // A null value writes no attribute, so an unset property is absent from the XML and reads
        // back as unset.
        if (value != null)
            mXml.append(' ').append(name).append("=\"").append(value).append('"');
    }
    public void writeBoolean(String name, boolean value) { writeString(name, String.valueOf(value)); }
    public void writeInt(String name, int value) { writeString(name, String.valueOf(value)); }
    public void writeUserObject(String name, String value) { throw new UnsupportedOperationException(name); }
    public void writeStringArray(String name, Iterator values) { throw new UnsupportedOperationException(name); }
    public void writeStringArray(String name, Enumeration values) { throw new UnsupportedOperationException(name); }

    public void writeObject(Object obj)
    {
        // View criteria parts and definition objects have different tag and write methods. Any
        // other object fails the DefObject cast.
        if (obj instanceof ViewCriteriaImpl.DefPart)
        {
            ViewCriteriaImpl.DefPart part = (ViewCriteriaImpl.DefPart)obj;
            element(part.getXMLElementTag(), part::writeContents, part::writeChildren);
        }
        else
        {
            DefObject def = (DefObject)obj;
            element(def.getDefXMLElementTag(), def::writeContents, def::writeChildren);
        }
    }

    private void element(String tag, Consumer<DefWriter> contents, Consumer<DefWriter> children)
    {
        mXml.append('<').append(tag);
        // Attributes must be written before the start tag is closed, and nested elements only
        // after it, which is why contents and children are separate callbacks.
        contents.accept(this);
        mXml.append('>');
        children.accept(this);
        mXml.append("</").append(tag).append('>');
    }

    /** The element of the attributes that <code>contents</code> writes, read back. */
    public static DefElement written(Consumer<DefWriter> contents) throws Exception
    {
        DefXml xml = new DefXml();
        // Wraps the attributes in an element named Def with no children, so only what contents
        // writes is read back.
        xml.element("Def", contents, writer -> { });
        return parse(xml.mXml.toString());
    }

    /** The definition's element as its writeObject puts it out, read back. */
    public static DefElement written(Object def) throws Exception
    {
        DefXml xml = new DefXml();
        xml.writeObject(def);
        return parse(xml.mXml.toString());
    }

    public static DefElement parse(String xml) throws Exception
    {
        DefXMLParser parser = new DefXMLParser(null);
        parser.parse(new StringReader(xml));
        // The whole string is one document, so its root is the single element that written()
        // produced.
        return ((DefDocument)parser.getDocument()).getRootDefElement();
    }
}
