/*
 * Checks XML definition files by parsing each one with a DefXMLParser built on the supplied
 * DefinitionManager and printing the outcome to standard output. runMain reads the arguments: "-r"
 * with an optional root directory walks the tree through parseDir, which recurses into
 * subdirectories and hands each XML file to parseXML, while any other non-option argument goes
 * straight to parseXML. parseXML first treats its argument as a file path, then as a dotted
 * resource name on the classpath. Lookup and parse failures are printed rather than propagated.
 */
package oracle.jbo.mom.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.InputStream;

import oracle.jbo.mom.DefinitionManager;

import org.xml.sax.SAXParseException;

/**
 * Utility that validates XML definition files by parsing them, either a
 * single file or all XML files found recursively under a directory.
 **/
public class VerifyXML
{
  private FilenameFilter mFilenameFilter;
  DefinitionManager mDefMgr;

  /**
   * Accepts names ending in ".xml" (case-sensitive) and also every directory, so that parseDir
   * sees subdirectories and can recurse into them.
   */
  class XMLFilenameFilter implements FilenameFilter 
  {
    public boolean accept(File dir, String name) 
    {
      return (name.endsWith(".xml") || new File(dir, name).isDirectory());
    }
  }

  public VerifyXML(DefinitionManager defMgr)
  {
    mDefMgr = defMgr;
  }

  public void parseXML(String XFileName)
  {
    InputStream is = null;

    try
    {
      is = new FileInputStream(XFileName);
    }
    catch(FileNotFoundException fe)
    {
      System.out.println("Could not locate file : " + XFileName); 
      System.out.println("Trying in the Class Path...");
      
      // Treats the argument as a dotted package name, so "package1.dept" becomes the absolute
      // classpath resource "/package1/dept.xml".
      String newFName = "/" + XFileName.replace('.','/')+".xml";  
      is    =  getClass().getResourceAsStream(newFName);
      
      if (is == null)
      {
        System.out.println("XML File Not found in the CLASSPATH.");
        return;
      }
      else
      {
        System.out.println("XML File found in the ClassPath");
      }
    }
    
    // Any exception from the parser, including SAX errors, is caught here and only printed, so one
    // invalid file does not stop a recursive walk.
    try
    {
      System.out.println("Validating: " + XFileName);
      DefXMLParser p = new DefXMLParser(mDefMgr);
      p.parse(is);
      System.out.println("     Valid: " + XFileName);
    }
    catch(Exception ex)
    {
      System.out.println("Error While Parsing XML File : " + XFileName);
      System.out.println(ex.toString());
    }
  }
  
  /**
   * Creates the filter lazily on first use and reuses the same instance for every directory listed
   * afterwards.
   */
  public FilenameFilter getFilenameFilter()
  {
    if (mFilenameFilter == null)
      mFilenameFilter = new XMLFilenameFilter();
    return mFilenameFilter;
  }

  private void parseDir(File currentDir, String packageName) throws Exception
  {
    String[] currentItems = currentDir.list(getFilenameFilter());

    // File.list returns null when the path is not a readable directory; that case and an empty
    // listing both end this level of recursion.
    if ((currentItems == null) || (currentItems.length <= 0))
    {
      return;
    }

    String currentItem = null;
    String currentPackage = null;

    for (int loop = 0 ; loop < currentItems.length ; loop++)
    {
      currentItem = currentDir.getAbsolutePath() + File.separator + currentItems[loop];
      File f = new File(currentItem);

      if (f.isDirectory())
      {
        parseDir(f, packageName);
      }
      else
      {
        parseXML(currentItem);
      }
    }
  }

  private void processRecursiveOption(String rootDirectory)
  {
    try
    {
      if (rootDirectory == null)
      {
        // With no directory after "-r", the walk starts at the current working directory.
        rootDirectory = ".";
      }

      parseDir(new File(rootDirectory), null);
    }
    catch (Exception ex)
    {
      System.out.println("Error While looking for XML Files ");
      System.out.println(ex.toString());
    }
  }
   
  private static void printUsage()
  {
    System.out.println("VerifyXML:Invalid Syntax");
    System.out.println("VerifyXML Usage: VerifyXML [options] XML-File-Name");
    System.out.println("options: "); 
    System.out.println("\t -r Recurse subdirectories for all XML Files");  
    System.out.println("\nExample: "); 
    System.out.println("VerifyXML -r j:\\myprojects"); 
    System.out.println("VerifyXML j:\\myprojects\\package1\\dept.xml"); 
    System.out.println("VerifyXML package1.dept"); 
  }

  public static void runMain(DefinitionManager defMgr, String args[])
  {
    if ((args == null) || (args.length == 0))
    {
      printUsage();
      return;
    }
    
    VerifyXML xv =new VerifyXML(defMgr);

    String rootDirectory = null;
    
    // Only "-r" is recognised as an option; any other argument starting with '-' prints the usage
    // text.
    if (args[0].charAt(0) == '-') //This is an option
    {
      if(args[0].equalsIgnoreCase("-r"))
      {
        if (args.length > 1)
        {
          rootDirectory = args[1];
        }
        xv.processRecursiveOption(rootDirectory);
      }
      else
      {
        printUsage();
        return;
      }
    }
    else
    {
      xv.parseXML(args[0]);
    }
 
  }

  /**
   * Builds a three-line message: the file name, then the line and column reported by the parser,
   * then the parser's own message.
   */
  private static String xmlError(SAXParseException spe, String filename)
  {
    int line = spe.getLineNumber();
    int column = spe.getColumnNumber();
    String msg = spe.getMessage();

    return "XML parse error in file " + filename + "\n" +
       "at line " + line + ", character " + column + "\n" + msg;
  }
}
