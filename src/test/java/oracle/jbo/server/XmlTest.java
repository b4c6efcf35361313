/*
 * Exercises writing view objects and rows to XML and reading edited XML back, against an in-memory
 * database whose tables are built once for the class. Each test starts its own connected module,
 * gets XML from writeXML, changes it as a string or element, and applies it with readXML. It then
 * checks row attributes in the module and, through a separate JDBC connection, what is stored. All
 * tests share the database, so the commit in writeEditAndReadBack stays for any test that runs
 * after it, while formsRemovalAndErrors rolls its changes back.
 */
package oracle.jbo.server;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;

import javax.xml.transform.stream.StreamSource;

import example.Example;
import oracle.jbo.ReadXMLException;
import oracle.jbo.Row;
import oracle.jbo.RowReadXMLException;
import oracle.jbo.RowIterator;
import oracle.jbo.ViewObject;
import oracle.jbo.common.JboXMLUtil;
import oracle.jbo.common.XmlInterfaceCriteria;
import oracle.jbo.common.xml.Criteria;
import oracle.jbo.common.xml.XmlOutput;
import oracle.jbo.common.xml.XmlSerializable;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XSLStylesheet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import static org.junit.Assert.*;

public class XmlTest
{
    /**
     * DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive after its last connection closes, so
     * the tables made in tables() outlive every module connection and every JDBC check.
     */
    static final String URL = "jdbc:oracle:h2:mem:xmltest;DB_CLOSE_DELAY=-1";

    @BeforeClass
    public static void tables() throws Exception
    {
        Example.createTables(URL);
    }

    static ApplicationModuleImpl start()
    {
        return Example.startConnected(URL);
    }

    /**
     * Opens a connection of its own, outside the module's transaction, so it sees only committed
     * data; it returns the first column of the first row, or null when the query finds no row.
     */
    static Object column(String sql) throws Exception
    {
        try (Connection c = DriverManager.getConnection(URL, "scott", "tiger");
             ResultSet rs = c.createStatement().executeQuery(sql))
        {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    /** Writes the departments with their employees, edits the element and reads it back. */
    @Test
    public void writeEditAndReadBack() throws Exception
    {
        ApplicationModuleImpl am = start();
        ViewObject depts = am.createViewObject("Depts", "model.DeptNamesView");
        depts.executeQuery();
        // Passing 1 as the first argument makes the output hold the nested EmpNamesView rows under
        // each department, which the checks just below depend on.
        String xml = JboXMLUtil.streamXMLNodeToString(depts.writeXML(1, 0));
        assertTrue(xml, xml.startsWith("<DeptNamesView>"));
        assertTrue(xml, xml.contains("<Dname>ACCOUNTING</Dname>"));
        assertTrue(xml, xml.contains("<EmpNamesView>"));
        assertTrue(xml, xml.contains("<Ename>SMITH</Ename>"));

        // Rename SMITH and ACCOUNTING and hire WARD into RESEARCH (dept 20).
        xml = xml.replace("<Ename>SMITH</Ename>", "<Ename>SMYTHE</Ename>")
                 .replace("ACCOUNTING", "FINANCE")
                 .replace("<Empno>7369</Empno>",
                          "<Empno>7369</Empno></EmpNamesViewRow><EmpNamesViewRow>"
                          + "<Empno>7521</Empno><Ename>WARD</Ename><Deptno>20</Deptno>");
        Element elem = JboXMLUtil.convertStringToElement(xml);
        // The 1 again lets nested employee rows be read; the changes land in the module's cached
        // rows only, and nothing reaches the table until the commit further down.
        depts.readXML(elem, 1);

        Row accounting = depts.first();
        assertEquals("FINANCE", accounting.getAttribute("Dname"));
        // Rows come back in department order, so ACCOUNTING (10) is first and RESEARCH (20) is
        // second.
        Row research = depts.next();
        RowIterator staff = (RowIterator)research.getAttribute("EmpNamesView");
        int count = 0;
        boolean ward = false;
        // Reset places the accessor's iterator before its first row, so the loop visits every
        // employee exactly once.
        staff.reset();
        while (staff.hasNext())
        {
            Row r = staff.next();
            count++;
            ward |= "WARD".equals(r.getAttribute("Ename"));
            if (((Number)r.getAttribute("Empno")).intValue() == 7369)
                assertEquals("SMYTHE", r.getAttribute("Ename"));
        }
        // Three rows means the dept-20 employees already stored plus the WARD row that the edited
        // XML added.
        assertEquals(3, count);
        assertTrue(ward);
        // The transaction is dirty, yet the JDBC query still sees SMITH, because readXML changed
        // only the cache.
        assertTrue(am.getTransaction().isDirty());
        assertEquals("SMITH", column("SELECT ENAME FROM EMP WHERE EMPNO = 7369"));

        am.getTransaction().commit();
        assertEquals("FINANCE", column("SELECT DNAME FROM DEPT WHERE DEPTNO = 10"));
        assertEquals("SMYTHE", column("SELECT ENAME FROM EMP WHERE EMPNO = 7369"));
        assertEquals("WARD", column("SELECT ENAME FROM EMP WHERE EMPNO = 7521"));
    }

    /**
     * The attribute-map and stylesheet forms; one row written and read back alone (a tag naming
     * no attribute is passed over); a row marked for removal goes; a bad value is reported.
     */
    @Test
    public void formsRemovalAndErrors() throws Exception
    {
        ApplicationModuleImpl am = start();
        ViewObjectImpl emps = (ViewObjectImpl)am.createViewObject("Emps", "model.EmpView");
        // The map is keyed by view definition name; Empno is not listed, so it is left out, and
        // the listed Bonus does not show up in the output either.
        HashMap map = new HashMap();
        map.put("model.EmpView", new String[] { "Ename", "Bonus" });
        String names = JboXMLUtil.streamXMLNodeToString(emps.writeXML(0, map));
        assertTrue(names, names.contains("<Ename>KING</Ename>"));
        assertFalse(names, names.contains("Empno") || names.contains("Bonus"));
        // The stylesheet writes every Ename in document order, each followed by a comma, inside a
        // single Names element.
        XSLStylesheet xsl = new XSLStylesheet(new StreamSource(new StringReader(
            "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
            + "<xsl:template match=\"/\"><Names><xsl:for-each select=\"//Ename\">"
            + "<xsl:value-of select=\".\"/>,</xsl:for-each></Names></xsl:template></xsl:stylesheet>")));
        // The three-argument writeXML returns the transformed result, so its text content is the
        // comma list, ending with the last three names in row order.
        String text = emps.writeXML(0, 0, xsl).getTextContent();
        assertTrue(text, text.endsWith("JONES,CLARK,KING,"));

        Row clark = emps.getRow(new oracle.jbo.Key(new Object[] { Integer.valueOf(7782) }));
        String xml = JboXMLUtil.streamXMLNodeToString(clark.writeXML(0, 0));
        assertTrue(xml, xml.startsWith("<EmpViewRow>"));
        // Job changes from MANAGER to ANALYST; the added Bonus tag names no attribute of the row
        // and has no effect.
        clark.readXML(JboXMLUtil.convertStringToElement(
            xml.replace("MANAGER", "ANALYST").replace("</EmpViewRow>", "<Bonus>9</Bonus></EmpViewRow>")), 0);
        assertEquals("ANALYST", clark.getAttribute("Job"));

        // The bc4j-action="remove" marker removes the row with key 7839 instead of updating it, so
        // a later key lookup returns null.
        emps.readXML(JboXMLUtil.convertStringToElement(
            "<EmpView><EmpViewRow bc4j-action=\"remove\"><Empno>7839</Empno></EmpViewRow></EmpView>"), 0);
        assertNull(emps.getRow(new oracle.jbo.Key(new Object[] { Integer.valueOf(7839) })));

        try
        {
            // The first row carries a non-numeric Sal. The failure is collected into a
            // ReadXMLException whose first entry is a RowReadXMLException for that row.
            emps.readXML(JboXMLUtil.convertStringToElement(
                "<EmpView><EmpViewRow><Empno>7499</Empno><Sal>lots</Sal></EmpViewRow>"
                + "<EmpViewRow><Empno>7566</Empno><Sal>1</Sal></EmpViewRow></EmpView>"), 0);
            fail();
        }
        catch (ReadXMLException e)
        {
            assertTrue(e.getExceptions()[0] instanceof RowReadXMLException);
            assertTrue(e.getMessage(), e.getExceptions()[0].getMessage().contains("[7499]"));   // the bad row's own key
        }
        // Rolling back undoes the Job change and the removal, so the database keeps its original
        // employees.
        am.getTransaction().rollback();
    }

    /** A row whose view-link accessor gives one row, written through an XML output writer. */
    @Test
    public void nestedRowThroughOutputWriter()
    {
        ApplicationModuleImpl am = start();
        ViewObject emps = am.createViewObject("EmpNames", "model.EmpNamesView");
        ViewRowImpl clark = (ViewRowImpl)emps.getRow(new oracle.jbo.Key(new Object[] { Integer.valueOf(7782) }));
        final XMLDocument doc = new XMLDocument();
        // The writer builds each nested object's element from the same document and lets the
        // object fill it by calling writeAsXml with this writer again, so nesting recurses to any
        // depth.
        XmlOutput output = new XmlOutput()
        {
            public Node writeObject(XmlSerializable obj, Criteria criteria)
            {
                Element elem = doc.createElement(obj.getElementTagName());
                obj.writeAsXml(this, elem, criteria);
                return elem;
            }
        };
        // The root is attached to the document before the row writes into it.
        Element root = doc.createElement(clark.getElementTagName());
        doc.appendChild(root);
        // Depth 1 in the criteria brings in the row's DeptNamesView accessor row; with 0 the
        // nested department would be absent.
        clark.writeAsXml(output, root, new XmlInterfaceCriteria(1, 0, null));
        // All whitespace is stripped so the nested tag sequence can be matched whatever the
        // indentation.
        String xml = JboXMLUtil.streamXMLNodeToString(root).replaceAll("\\s", "");
        assertTrue(xml, xml.contains("<Ename>CLARK</Ename>"));
        assertTrue(xml, xml.contains("<DeptNamesView><DeptNamesViewRow><Dname>"));
    }

    /** A row's XML definition leaves out a hidden first attribute without a stray comma. */
    @Test
    public void definitionLeavesOutAHiddenFirstAttribute() throws Exception
    {
        // Marking Deptno's XML_ELEMENT as "#hide" drops it from the definition, so the content
        // model lists only Dname, with no leading comma.
        ViewObject vo = start().createViewObjectFromQueryStmt("Hidden", "SELECT DEPTNO, DNAME FROM DEPT ORDER BY DEPTNO");
        ((AttributeDefImpl)vo.findAttributeDef("Deptno")).setProperty("XML_ELEMENT", "#hide");
        String dtd = ((RowImpl)vo.first()).createXMLDefinition(0);
        assertTrue(dtd, dtd.contains(" (Dname?)>"));
    }
}
