package oracle.jbo.server;

import oracle.jbo.common.JBOClass;
import oracle.jbo.datasource.EntityDataSource;

/**
 * An entity row whose definition reads its rows from a data source other than the database
 * (the definition's &lt;DataSource ClassName=".."/&gt;).
 */
public class DSEntityImpl extends EntityImpl
{
  public DSEntityImpl()
  {
  }

  /**
   * A new instance of the data source class that the definition names.
   */
  public static EntityDataSource getDataSourceInstance(EntityDefImpl.DataSourceDef dsDef)
  {
    // Returns null when the definition names no class. Otherwise each call makes a new instance.
    if (dsDef == null || dsDef.getFullClassName() == null)
    {
      return null;
    }
    return (EntityDataSource)JBOClass.newInstance(dsDef.getFullClassName());
  }
}
