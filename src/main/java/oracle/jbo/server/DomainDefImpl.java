package oracle.jbo.server;

/**
 * The definition of a domain (&lt;Domain Name=".."&gt; with its &lt;Properties&gt;): the attributes
 * of that domain (Domain="a.b.Name") take the domain's properties where they set none.
 */
public class DomainDefImpl extends DefObject
{
    public DomainDefImpl()
    {
        // Scope 0: domains are read from XML.
        super(0);
    }

    /**
     * Finds (loading it when needed) the domain definition of that full name.
     */
    public static DomainDefImpl findDefObject(String name)
    {
        return (DomainDefImpl) MetaObjectManager.findMetaObject(name, 141, DomainDefImpl.class, true);
    }

    public String getDefXMLElementTag()
    {
        return "Domain";
    }
}
