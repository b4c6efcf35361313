package oracle.jbo.mom.xml;

import oracle.jbo.mom.DefinitionManager;

/**
 * Names the DTD of the definition files. The versions come from the
 * definition manager (getXMLVersionArray, oldest first); the DTD of a version
 * lies on the class path as <code>oracle/jbo/dtd/jbo_&lt;version&gt;.dtd</code>,
 * with the dots of the version turned into underscores (version "11.1.1" gives
 * <code>oracle/jbo/dtd/jbo_11_1_1.dtd</code>), or as
 * <code>oracle/jbo/dtd/jbo.dtd</code> when the manager names no version.
 */
public class DTDVersion
{
  private static final String DTD_FOLDER = "oracle/jbo/dtd/";
  private static final String DTD_PREFIX = "jbo";
  private static final String DTD_SUFFIX = ".dtd";

  /**
   * Returns the latest version of the manager's definition files (the last of
   * its version array), or null when it names none.
   */
  public static String getLatestXMLVersion(DefinitionManager defMgr)
  {
    String[] versions = defMgr.getXMLVersionArray();
    // An empty array counts as no version, the same as null, so getLatestDTDFullName falls back to
    // the unversioned jbo.dtd.
    if (versions == null || versions.length == 0)
      return null;
    // The versions run oldest first, so the last one is the latest.
    return versions[versions.length - 1];
  }

  /**
   * Returns the class path name of the DTD of the latest version.
   */
  public static String getLatestDTDFullName(DefinitionManager defMgr)
  {
    String version = getLatestXMLVersion(defMgr);
    if (version == null)
      return DTD_FOLDER + DTD_PREFIX + DTD_SUFFIX;
    return DTD_FOLDER + DTD_PREFIX + "_" + version.replace('.', '_') + DTD_SUFFIX;
  }
}
