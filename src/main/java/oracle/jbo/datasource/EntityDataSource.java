package oracle.jbo.datasource;

import oracle.jbo.AttributeList;
import oracle.jbo.Key;

/**
 * A source of entity rows other than the database, named by an entity definition's
 * &lt;DataSource ClassName=".."/&gt;. A view object that joins such an entity with database
 * entities reads the referenced rows through it.
 */
public interface EntityDataSource {

  /**
   * @param keys the primary keys of the rows wanted.
   * @return the attribute values of the rows found, each by attribute name; rows that are not
   *         found are left out.
   */
  AttributeList[] findByPrimaryKeys(Key[] keys);

}
