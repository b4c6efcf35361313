package oracle.jbo.server;

import oracle.jbo.AttributeDef;
import oracle.jbo.RowSet;

/**
 * An entity definition made at run time over a row set: its rows are those of the row set's
 * query (used as an inline view, the entity's source), its attributes the queried attributes of
 * the row set, read only. It is registered with the definitions made at run time under its
 * name, so that view objects can be created on it by name.
 */
public class EntityDefOverRowSet extends EntityDefImpl
{
  /**
   * @param name the name (and full name) of the new definition.
   * @param rs the row set whose rows the entity shows.
   * @param keyAttrNames the names of the attributes of the row set that make the key of the
   *        rows; null for the key attributes of the row set's view object.
   */
  public EntityDefOverRowSet(String name, RowSet rs, String[] keyAttrNames)
  {
    super(1, name);
    ViewObjectImpl vo = (ViewObjectImpl)rs.getViewObject();
    // The view's whole query becomes the entity's source as an inline view, so the entity's
    // columns are the select list of that query.
    mSource = "(" + vo.getQuery() + ")";

    AttributeDef[] keys = vo.getKeyAttributeDefs();
    AttributeDef[] attrs = vo.getAttributeDefs();
    int index = 0;
    for (int i = 0; i < attrs.length; i++)
    {
      AttributeDef attr = attrs[i];
      byte kind = attr.getAttributeKind();
      // Only attributes of kind 0 or 1 that the query selects and that have a column can be read
      // from the inline view; all others get no entity attribute.
      if ((kind != 0 && kind != 1) || !attr.isSelected() || attr.getColumnName() == null)
      {
        continue;
      }
      boolean isKey = false;
      if (keyAttrNames != null)
      {
        // Given names replace the view object's key. Names must match exactly, and a name that
        // matches no attribute is ignored.
        for (int k = 0; k < keyAttrNames.length && !isKey; k++)
          isKey = attr.getName().equals(keyAttrNames[k]);
      }
      else
      {
        // Without names, key attributes are matched by identity against the view object's key
        // definitions.
        for (int k = 0; keys != null && k < keys.length && !isKey; k++)
          isKey = (keys[k] == attr);
      }
      String column = attr.getColumnName();
      // A column of the inner query is known outside it by its last part (without the alias).
      int dot = column.lastIndexOf('.');
      if (dot >= 0)
      {
        column = column.substring(dot + 1);
      }
      // index counts only the attributes kept, so entity indices have no gaps: with A kept, B
      // skipped and C kept, A gets 0 and C gets 1.
      AttributeDefImpl entityAttr = new AttributeDefImpl(attr.getName(), column, this, null, (byte)0,
                                                         isKey, false, false, false, false, (byte)0,
                                                         index++, attr.getSQLType(), (byte)0,
                                                         attr.getJavaType(), attr.getElemType());
      entityAttr.setSelected(true);
      addAttribute(entityAttr);
    }
    setFullName(name);
    // Registered last, after the name and all attributes are set, so a lookup by name finds a
    // complete definition.
    MetaObjectManager.getDynamicObjectsPackage().addChild(this, "Entity");
  }
}
