package oracle.jbo.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.jbo.LocaleContext;
import oracle.jbo.mom.xml.DefElement;

/**
 * A comparison operator that view criteria can use on attributes of a type group: the
 * operator text (for example "=" or "STARTSWITH"), the message code and bundle of its
 * description, and how many operands it takes.
 * <p>
 * The operators of each type group are registered by the SQL builder
 * ({@link #addCompOper}); an attribute may add its own or remove registered ones through
 * <code>CompOper</code> elements of its definition, with the XML attributes
 * <code>Name</code> (the operator), <code>OperDescStrCode</code>,
 * <code>MessageBundleClass</code>, <code>MinCardinality</code>, <code>MaxCardinality</code>
 * and <code>Remove</code> (true to take the operator away).
 */
public class JboCompOper implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Registered operators (ArrayList of JboCompOper) by type group (Integer). */
    private static final HashMap mOpersByGroup = new HashMap();

    private String mOper;
    private String mOperDescStrCode;
    private Class mMessageBundleClass;
    /**
     * An operator takes exactly one operand unless the XML gives MinCardinality or MaxCardinality.
     */
    private int mMinCardinality = 1;
    private int mMaxCardinality = 1;
    private boolean mRemove;

    public JboCompOper()
    {
    }

    private JboCompOper(Class bundle, String descCode, String oper, int minCard, int maxCard)
    {
        mMessageBundleClass = bundle;
        mOperDescStrCode = descCode;
        mOper = oper;
        mMinCardinality = minCard;
        mMaxCardinality = maxCard;
    }

    /**
     * Registers an operator for a type group; an operator registered again replaces the
     * earlier one.
     *
     * @param typeGroup a type group of {@link JboTypeMap}
     * @param bundle    message bundle of the description
     * @param descCode  message code of the description
     * @param oper      the operator
     * @param minCard   the fewest operands it takes
     * @param maxCard   the most operands it takes
     */
    public static void addCompOper(int typeGroup, Class bundle, String descCode, String oper,
                                   int minCard, int maxCard)
    {
        JboCompOper op = new JboCompOper(bundle, descCode, oper, minCard, maxCard);
        // Every reader and writer of the registry holds its lock, so operators can be registered
        // and listed from different threads.
        synchronized (mOpersByGroup)
        {
            Integer key = Integer.valueOf(typeGroup);
            ArrayList list = (ArrayList)mOpersByGroup.get(key);
            if (list == null)
            {
                list = new ArrayList();
                mOpersByGroup.put(key, list);
            }
            // Operators are matched by exact text. Replacing in place keeps the position of the
            // first registration, so list order stays the order of first registration.
            int at = indexOf(list, oper);
            if (at >= 0)
            {
                list.set(at, op);
            }
            else
            {
                list.add(op);
            }
        }
    }

    /**
     * Adds the operators registered for the type group to the list.
     */
    public static void getCompOperList(int typeGroup, ArrayList list)
    {
        synchronized (mOpersByGroup)
        {
            ArrayList registered = (ArrayList)mOpersByGroup.get(Integer.valueOf(typeGroup));
            if (registered != null)
            {
                // Only references are added, so the caller's list holds the registry's own
                // JboCompOper objects. mergeEntries later changes that list, never the registry.
                list.addAll(registered);
            }
        }
    }

    /**
     * Applies an attribute's own operators to a list: each one replaces the operator of the
     * same text, or is added, or, when it is marked to be removed, takes that operator away.
     */
    public static void mergeEntries(ArrayList ownOpers, ArrayList list)
    {
        // Own operators apply in order. A later one with the same text overrides an earlier one,
        // and a Remove after an add takes the operator away again.
        for (int i = 0; i < ownOpers.size(); i++)
        {
            JboCompOper op = (JboCompOper)ownOpers.get(i);
            int at = indexOf(list, op.mOper);
            if (op.mRemove)
            {
                // Removing an operator that the list does not hold is ignored.
                if (at >= 0)
                {
                    list.remove(at);
                }
            }
            else if (at >= 0)
            {
                list.set(at, op);
            }
            else
            {
                list.add(op);
            }
        }
    }

    /**
     * @return for each operator of the list, its text and its description in the locale:
     *         {operator, description}
     */
    public static String[][] processCompOpers(LocaleContext locale, ArrayList list)
    {
        // Falls back to the JVM's default locale when no locale, or no Locale inside it, is given.
        Locale loc = (locale != null && locale.getLocale() != null) ? locale.getLocale() : Locale.getDefault();
        String[][] result = new String[list.size()][];
        for (int i = 0; i < list.size(); i++)
        {
            JboCompOper op = (JboCompOper)list.get(i);
            result[i] = new String[] { op.mOper, op.getDescription(loc) };
        }
        return result;
    }

    private static int indexOf(ArrayList list, String oper)
    {
        for (int i = 0; i < list.size(); i++)
        {
            String o = ((JboCompOper)list.get(i)).mOper;
            // An operator with no text never matches, not even a null search, so such operators
            // are always added, never replaced.
            if (o != null && o.equals(oper))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the description from the message bundle, or the operator itself when the
     *         bundle has no text for the code
     */
    private String getDescription(Locale locale)
    {
        if (mMessageBundleClass != null && mOperDescStrCode != null)
        {
            try
            {
                // Loading through the bundle class's own loader lets bundles be found that the
                // caller's loader cannot see.
                ResourceBundle bundle = ResourceBundle.getBundle(mMessageBundleClass.getName(), locale,
                                                                 mMessageBundleClass.getClassLoader());
                return bundle.getString(mOperDescStrCode);
            }
            catch (MissingResourceException e)
            {
                // no text: the operator stands for itself
            }
        }
        return mOper;
    }

    /**
     * Reads the operator from a <code>CompOper</code> element.
     */
    public void loadXMLContent(DefElement elem)
    {
        mOper = elem.readString("Name");
        mOperDescStrCode = elem.readString("OperDescStrCode");
        String bundleName = elem.readString("MessageBundleClass");
        if (bundleName != null)
        {
            mMessageBundleClass = JBOClass.findCustomClass(bundleName, null);
        }
        String s = elem.readString("MinCardinality");
        if (s != null)
        {
            // Surrounding white space is allowed. Any other text that is not a whole number throws
            // NumberFormatException and stops the load.
            mMinCardinality = Integer.parseInt(s.trim());
        }
        s = elem.readString("MaxCardinality");
        if (s != null)
        {
            mMaxCardinality = Integer.parseInt(s.trim());
        }
        mRemove = elem.readBoolean("Remove");
    }

    public String getOper()
    {
        return mOper;
    }

    public String getOperDescStrCode()
    {
        return mOperDescStrCode;
    }

    public Class getMessageBundleClass()
    {
        return mMessageBundleClass;
    }

    public void setMessageBundleClass(Class bundle)
    {
        mMessageBundleClass = bundle;
    }

    public int getMinCardinality()
    {
        return mMinCardinality;
    }

    public int getMaxCardinality()
    {
        return mMaxCardinality;
    }
}
