package oracle.jbo.server;

import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefWriter;

/**
 * A nested application module usage of an application module definition:
 * &lt;AppModuleUsage Name="Nested" FullName="a.b.NestedModule" SharedScope="0"/&gt;, the name of
 * the nested instance, the full name of its definition and how it is shared.
 */
class AppModuleUsage extends AMCompBase
{
    private String mDefName;
    private int mSharedScope;

    AppModuleUsage(int defScope)
    {
        super(defScope);
    }

    AppModuleUsage(int defScope, String name, String defName, int sharedScope)
    {
        super(defScope);
        setName(name);
        mDefName = defName;
        mSharedScope = sharedScope;
    }

    /**
     * The full name of the nested module's definition.
     */
    String getDefName()
    {
        return mDefName;
    }

    int getSharedScope()
    {
        return mSharedScope;
    }

    public String getDefXMLElementTag()
    {
        return "AppModuleUsage";
    }

    public void loadXMLContents(DefElement xmlElement)
    {
        String strVal = xmlElement.readString("Name");
        if (strVal != null)
            setName(strVal);
        strVal = xmlElement.readString("FullName");
        // A missing FullName keeps the definition name given to the constructor.
        if (strVal != null)
            mDefName = strVal;
        // Unlike Name and FullName, this is read even when absent.
        mSharedScope = xmlElement.readInt("SharedScope");
    }

    public void writeContents(DefWriter writer)
    {
        writer.writeString("Name", getName());
        if (mDefName != null)
            writer.writeString("FullName", mDefName);
        // 0 is never written, so a reader must take a missing SharedScope as 0 for the value to
        // survive a write and read.
        if (mSharedScope != 0)
            writer.writeInt("SharedScope", mSharedScope);
    }
}
