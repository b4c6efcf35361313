package oracle.jbo.server;

import oracle.jbo.rules.JboValidatorContext;

/**
 * What a validator of an entity is given: the entity row validated and, for an attribute level
 * validation, the attribute with its old value and the new value being set.
 */
public class EntityValidatorContext implements JboValidatorContext
{
  private final EntityImpl mEntity;
  private final AttributeDefImpl mAttrDef;
  private final Object mOldValue;
  private final Object mNewValue;

  /**
   * @param attrDef the attribute validated, or null for a row level validation.
   */
  public EntityValidatorContext(EntityImpl entity, AttributeDefImpl attrDef, Object oldValue, Object newValue)
  {
    mEntity = entity;
    mAttrDef = attrDef;
    mOldValue = oldValue;
    mNewValue = newValue;
  }

  /**
   * The entity row validated.
   */
  public Object getSource()
  {
    return mEntity;
  }

  public String getAttributeName()
  {
    // Null marks a row level validation.
    return mAttrDef != null ? mAttrDef.getName() : null;
  }

  public Object getOldValue()
  {
    return mOldValue;
  }

  /**
   * The value being set (for a row level validation, the row).
   */
  public Object getNewValue()
  {
    // For a row level validation the entity is returned, and the newValue given to the constructor
    // is ignored.
    return mAttrDef != null ? mNewValue : mEntity;
  }
}
