/*
 * Exercises the diagnostic entry points: VerifyXML's check of definition files, and the dump
 * methods of the transaction and the metadata manager. runVerify captures what VerifyXML prints by
 * swapping System.out for a byte buffer, so assertions can search the text. The first test builds
 * a folder tree with one well-formed definition, one broken one and a non-XML file. The second
 * test queries departments and checks what the entity cache, cursor usage and metadata dumps
 * report.
 */
package oracle.jbo.mom.xml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.StringWriter;
import java.util.Hashtable;

import example.Example;
import oracle.jbo.ViewObject;
import oracle.jbo.server.ApplicationModuleImpl;
import oracle.jbo.server.DBTransactionImpl;
import oracle.jbo.server.MetaObjectManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class DiagnosticsTest
{
    static final String URL = "jdbc:oracle:h2:mem:diagnosticstest;DB_CLOSE_DELAY=-1";

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    static void write(File f, String text) throws Exception
    {
        // try-with-resources closes the writer, so the text is flushed to disk before VerifyXML
        // reads the file.
        try (FileWriter w = new FileWriter(f))
        {
            w.write(text);
        }
    }

    static String runVerify(String... args)
    {
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The PrintStream is created with autoflush on, so each println reaches the buffer at
        // once.
        System.setOut(new PrintStream(bytes, true));
        try
        {
            VerifyXML.runMain(MetaObjectManager.getSingleton(), args);
        }
        finally
        {
            // Restored in finally, so System.out comes back even when runMain throws.
            System.setOut(old);
        }
        return bytes.toString();
    }

    @Test
    public void verifyXMLNamesGoodAndBrokenFilesUnderAFolder() throws Exception
    {
        File dir = mTmp.newFolder("defs");
        File sub = new File(dir, "pkg");
        sub.mkdir();
        File good = new File(dir, "Good.xml");
        File bad = new File(sub, "Bad.xml");
        write(good, "<?xml version=\"1.0\"?>\n<Entity Name=\"Good\" DBObjectName=\"GOOD\"/>\n");
        // The Attribute element is never closed, which makes the file malformed XML and its parse
        // fails.
        write(bad, "<?xml version=\"1.0\"?>\n<Entity Name=\"Bad\">\n  <Attribute Name=\"X\">\n</Entity>\n");
        write(new File(dir, "notes.txt"), "not a definition");

        // -r walks the folder tree, so Bad.xml in the pkg subfolder is checked too; notes.txt must
        // not appear in the output at all.
        String out = runVerify("-r", dir.getPath());
        assertTrue(out, out.contains("Valid: " + good.getAbsolutePath()));
        assertFalse(out, out.contains("Valid: " + bad.getAbsolutePath()));
        assertTrue(out, out.contains("Error While Parsing XML File : " + bad.getAbsolutePath()));
        assertFalse(out, out.contains("notes.txt"));

        // A dotted name is looked up on the class path; one that is not there is said so.
        out = runVerify("model.Dept");
        assertTrue(out, out.contains("XML File found in the ClassPath"));
        assertTrue(out, out.contains("Valid: model.Dept"));
        out = runVerify("model.NoSuchDef");
        assertTrue(out, out.contains("XML File Not found in the CLASSPATH."));
    }

    @Test
    public void entityCacheDumpListsFetchedRowsKeys() throws Exception
    {
        Example.createTables(URL);
        ApplicationModuleImpl am = Example.start(new Hashtable());
        am.getTransaction().connect(URL, "scott", "tiger");
        ViewObject vo = am.findViewObject("DeptView1");
        vo.executeQuery();
        // Three departments exist, so the cache dump below should hold three Dept entities.
        assertEquals(3, vo.getRowCount());

        DBTransactionImpl txn = (DBTransactionImpl) am.getDBTransaction();
        StringWriter caches = new StringWriter();
        txn.dumpEntityCaches(caches);
        String text = caches.toString();
        // The count in the dump matches the three fetched rows, and each key appears as element 0
        // followed by a comma, as in {0=10,.
        assertTrue(text, text.contains("(3) entries"));
        for (String key : new String[] { "10", "20", "30" })
            assertTrue(text, text.contains("{0=" + key + ","));

        StringWriter cursors = new StringWriter();
        txn.showCursorUsage(cursors);
        // Cursor usage is listed under a header that carries the entity definition's name.
        assertTrue(cursors.toString(), cursors.toString().contains("+++++ model.Dept +++++"));

        StringWriter mom = new StringWriter();
        MetaObjectManager.getSingleton().dumpMOM(mom, false);
        assertTrue(mom.toString(), mom.toString().contains("model.Dept"));

        // The module holds two view objects, DeptView1 and EmpView1.
        assertEquals(2, am.getAMStatistics().mNumOfVOs);
    }
}
