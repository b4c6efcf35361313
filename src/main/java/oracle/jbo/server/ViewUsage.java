package oracle.jbo.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

class ViewUsage extends AMCompBase
{
    private String     mViewDefName;
    private ArrayList  mDetailViewLinks;
    private HashMap    mProxyClassNames = new HashMap(3);
    private HashMap    mRowProxyClassNames = new HashMap(3);

    /*
     * The view proxy class name can differ per platform/client,
     * so keep a mapping of platform_id : class-name
     */
void setProxyClassName(String platform, String name)
  {
    mProxyClassNames.put(platform, name);
  }

/**
 * Returns null for a platform never set; a later set for the same platform replaces the earlier
 * name.
 */
String getProxyClassName(String platform)
  {
    return (String)mProxyClassNames.get(platform);
  }

void setRowProxyClassName(String platform, String name)
  {
    mRowProxyClassNames.put(platform, name);
  }

String getRowProxyClassName(String platform)
  {
    return (String)mRowProxyClassNames.get(platform);
  }


/**
 * Lists only platforms given a view proxy class; platforms set solely through setRowProxyClassName
 * appear in getRowPlatforms instead.
 */
Iterator getPlatforms()
  {
    return mProxyClassNames.keySet().iterator();
  }

Iterator getRowPlatforms()
  {
    return mRowProxyClassNames.keySet().iterator();
  }

ViewUsage(String viewDefName)
  {
    mViewDefName = viewDefName;
  }

String getViewDefName()
  {
    return mViewDefName;
  }

/*
 * Add a detail view link for this view def; the list is created lazily.
 */
void addDetailViewLink(ViewLinkUsage vlu)
  {
    if (mDetailViewLinks == null)
     mDetailViewLinks = new ArrayList(4);
    mDetailViewLinks.add(vlu);
  }

/**
 * Returns null until the first addDetailViewLink call, so callers must check for null rather than
 * expect an empty list.
 */
ArrayList getDetailViewLinks()
  {
    return mDetailViewLinks;
  }

}
