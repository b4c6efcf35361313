package oracle.jbo.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import oracle.jbo.CSMessageBundle;
import oracle.jbo.SQLStmtException;
import oracle.jbo.common.Diagnostic;
import oracle.jbo.common.JBOClass;
import oracle.jbo.common.JboNameUtil;

/**
 * Builds the view definitions made at run time for view objects made from query clauses, and
 * their attributes from the columns of their query.
 */
class ViewUsageHelper
{
    /**
     * Only static methods; no instances.
     */
    private ViewUsageHelper()
    {
    }

    /**
     * A view definition named <code>voName</code> (the entity's name when there is none) over the
     * entity <code>eoDef</code>, used under the name <code>entUsageName</code> (the entity's name
     * when null), with all the entity's attributes; without an entity, the attributes come from
     * the columns of the query when the view object first needs them.
     */
    static ViewDefImpl createViewObject(String voName, EntityDefImpl eoDef, String entUsageName)
    {
        String defName = voName;
        if (defName == null || defName.length() == 0)
            defName = (eoDef != null) ? eoDef.getName() : "QueryView";
        ViewDefImpl viewDef = new ViewDefImpl(1, defName);
        viewDef.setFullName(defName);
        if (eoDef != null)
        {
            String usageName = (entUsageName != null && entUsageName.length() > 0) ? entUsageName : eoDef.getName();
            viewDef.addEntityUsage(usageName, eoDef.getFullName(), false);
            viewDef.addAllEntityAttributes(usageName);
        }
        return viewDef;
    }

    /**
     * Gives the view definition of the row set's view object an attribute for each column of the
     * view object's query (read from the statement's metadata, not run), then marks the definition
     * resolved.
     */
    static void createViewAttributeDefImpls(ViewRowSetImpl rs)
    {
        ViewObjectImpl vo = rs.getViewObjectImpl();
        ViewDefImpl viewDef = vo.getViewDef();
        // Locks the shared definition so its attributes are built only once; a later caller finds
        // it resolved and returns.
        synchronized (viewDef)
        {
            if (viewDef.isDefResolved())
                return;
            String query = vo.getQuery();
            Connection conn = vo.getDBTransactionImpl().getJdbcConnection();
            PreparedStatement stmt = null;
            try
            {
                // Only prepared: the column metadata is read without running the query.
                stmt = conn.prepareStatement(query);
                ResultSetMetaData md = stmt.getMetaData();
                int count = md.getColumnCount();
                // JDBC column numbers start at 1.
                for (int i = 1; i <= count; i++)
                {
                    // The label comes first, so a column alias names the attribute; the column
                    // name is used when there is no label.
                    String colName = md.getColumnLabel(i);
                    if (colName == null || colName.length() == 0)
                        colName = md.getColumnName(i);
                    viewDef.addSQLDerivedAttrDef(attrNameForColumn(colName, i), colName,
                                                 javaTypeOf(md.getColumnClassName(i)), md.getColumnType(i));
                }
                // Set only after every column is added. On failure the definition stays
                // unresolved, and the next call tries again.
                viewDef.setDefResolved(true);
            }
            catch (SQLException e)
            {
                if (Diagnostic.isOn())
                {
                    Diagnostic.println("ViewUsageHelper.createViewAttributeDefImpls failed...");
                    Diagnostic.printStackTrace(e);
                }
                // The failure is passed on with the query text.
                throw new SQLStmtException(CSMessageBundle.class, "27122", query, e);
            }
            finally
            {
                if (stmt != null)
                {
                    try
                    {
                        // A failed close is ignored so that it does not hide the result or the
                        // exception already thrown.
                        stmt.close();
                    }
                    catch (SQLException e)
                    {
                        // nothing more to do with it
                    }
                }
            }
        }
    }

    /**
     * The attribute name of a column: DEPT_NO gives DeptNo; a label that makes no name gives
     * Attr&lt;column number&gt;.
     */
    private static String attrNameForColumn(String colName, int colNo)
    {
        StringBuffer name = new StringBuffer(colName.length());
        boolean upper = true;
        for (int i = 0; i < colName.length(); i++)
        {
            char c = colName.charAt(i);
            // Separators are dropped and start a new word. The first letter of a word is made
            // upper case and the rest lower case: "emp name" gives EmpName.
            if (c == '_' || c == ' ' || c == '$' || c == '#')
            {
                upper = true;
                continue;
            }
            name.append(upper ? Character.toUpperCase(c) : Character.toLowerCase(c));
            upper = false;
        }
        String attrName = name.toString();
        // A result JboNameUtil does not accept is replaced by the column number: column 3 gives
        // Attr3.
        if (!JboNameUtil.isNameValid(attrName))
            attrName = "Attr" + colNo;
        return attrName;
    }

    /**
     * The class the driver gives a column's values, Object when it names none that loads.
     */
    private static Class javaTypeOf(String className)
    {
        if (className == null)
            return Object.class;
        try
        {
            // A class name that does not load gives Object instead of failing.
            return JBOClass.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            return Object.class;
        }
    }
}
