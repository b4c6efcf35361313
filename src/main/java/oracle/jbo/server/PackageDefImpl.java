package oracle.jbo.server;

import java.util.ArrayList;
import java.util.HashMap;

import oracle.jbo.mom.ContainerDefImpl;
import oracle.jbo.mom.DefinitionObject;
import oracle.jbo.mom.xml.DefElement;

/**
 * A package of definitions: the package a.b is described by the file a/b/b.xml, whose root
 * &lt;JboPackage Name="b"&gt; lists its definitions as
 * &lt;Containee Name="DeptView" FullName="a.b.DeptView" ObjectType="ViewObject"/&gt; (ObjectType is
 * the root tag of the definition: AppModule, ViewObject, Entity, Association, ViewLink, Domain).
 * The definitions loaded from the package are added to it, and so are those made at run time
 * (to the package of the dynamic objects).
 */
public class PackageDefImpl extends ContainerDefImpl
{
    /**
     * Each list holds a full name at most once, in the order first added. Reads and writes lock on
     * the map itself.
     */
    private HashMap mContainees;   // object type -> ArrayList of full names

    public PackageDefImpl()
    {
        mContainees = new HashMap(6);
    }

    /**
     * Reads the package's name and settings and the definitions it lists.
     */
    public void loadFromXMLFile(DefElement xmlElement)
    {
        super.loadFromXMLFile(xmlElement);
        ArrayList containees = xmlElement.getChildrenList("Containee");
        // A package element with no Containee children leaves every list empty.
        for (int j = 0; containees != null && j < containees.size(); j++)
        {
            DefElement elem = (DefElement) containees.get(j);
            String fullName = elem.readString("FullName");
            // A containee without FullName is listed under its Name. One with neither, or with no
            // ObjectType, is skipped.
            if (fullName == null)
                fullName = elem.readString("Name");
            String objType = elem.readString("ObjectType");
            if (fullName != null && objType != null)
                addContainee(objType, fullName);
        }
    }

    /**
     * Adds a definition loaded for this package; it belongs to the package from then on.
     */
    public void addChild(DefinitionObject child)
    {
        super.addChild(child);
        if (child instanceof DefObject)
        {
            DefObject def = (DefObject) child;
            // The definition's parent is set to this package.
            def.setParent(this);
            String objType = def.getDefXMLElementTag();
            // The definition's root tag is used as its object type. A definition without one, or
            // without a full name, is added but not listed.
            if (objType != null && def.getFullName() != null)
                addContainee(objType, def.getFullName());
        }
    }

    /**
     * Adds a definition (made at run time) of that object type to this package, and so to the
     * definitions found by name.
     */
    public void addChild(DefObject def, String objType)
    {
        super.addChild(def);
        def.setParent(this);
        if (def.getFullName() != null)
            addContainee(objType, def.getFullName());
        // Definitions are found by their full name.
        if (def.getFullName() != null && MetaObjectManager.getSingleton().findLoadedObject(def.getFullName()) != def)
            MetaObjectManager.insertMetaObject(def.getFullName(), def);
    }

    /**
     * Takes a definition of that object type out of this package and out of the definitions
     * found by name.
     */
    public void removeChild(DefObject def, String objType)
    {
        String fullName = def.getFullName();
        if (fullName == null)
            return;
        synchronized (mContainees)
        {
            ArrayList names = (ArrayList) mContainees.get(objType);
            if (names != null)
                names.remove(fullName);
        }
        // Taken out of the manager only while the name still maps to this definition, so another
        // definition of the same name stays findable.
        if (MetaObjectManager.getSingleton().findLoadedObject(fullName) == def)
            MetaObjectManager.removeMetaObject(fullName);
    }

    /**
     * The full names of the definitions of that object type in this package.
     */
    public String[] getContaineeNames(String objType)
    {
        synchronized (mContainees)
        {
            ArrayList names = (ArrayList) mContainees.get(objType);
            // An unknown object type gives an empty array, never null.
            if (names == null)
                return new String[0];
            // A copy, so callers can keep it while containees are added.
            return (String[]) names.toArray(new String[names.size()]);
        }
    }

    private void addContainee(String objType, String fullName)
    {
        synchronized (mContainees)
        {
            ArrayList names = (ArrayList) mContainees.get(objType);
            if (names == null)
            {
                names = new ArrayList(10);
                mContainees.put(objType, names);
            }
            if (!names.contains(fullName))
                names.add(fullName);
        }
    }
}
