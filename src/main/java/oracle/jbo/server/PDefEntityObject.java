/*
 * Personalizes an entity definition. Besides the attribute handling inherited from PDefRow, it
 * keeps base validators and personalized validators in two lazily created lists. Edits are
 * forwarded to the edit object when there is one and also applied here. applyPersonalization
 * pushes attribute definitions, personalized attributes, both kinds of validator and the
 * properties onto an EntityCache. writeChildren and loadXMLContents carry the validators to and
 * from XML together with the inherited data.
 */
package oracle.jbo.server;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import oracle.jbo.StructureDef;
import oracle.jbo.common.JboTypeMap;
import oracle.jbo.mom.DefinitionObject;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefWriter;
import oracle.jbo.rules.JboValidatorHints;
import oracle.jbo.rules.RulesBeanUtils;

public class PDefEntityObject extends PDefRow
{
  /**
   * Both lists stay null until the first validator is added or a load finds one, so callers of
   * getValidators may receive null.
   */
  private ArrayList mValidators; // list of base JboValidatorHints validators
  private ArrayList mPersValidators; // list of personalizable JboValidatorHints validators

  public static String[] getAllDefNames()
  {
    return MetaObjectManager.getAllMetaNames(PDefEntityObject.class);
  }

  public static PDefEntityObject findDefObjectNoSub(String persDefName) 
  {
    // Unlike PDefApplicationModule, this looks up through findPersMetaObject. It differs from
    // findDefObject only in passing false instead of true as the last argument.
    return (PDefEntityObject)MetaObjectManager.findPersMetaObject(persDefName, 221, PDefEntityObject.class, false);
  }

  public static PDefEntityObject findDefObject(String persDefName) 
  {
    return (PDefEntityObject)MetaObjectManager.findPersMetaObject(persDefName, 221, PDefEntityObject.class, true);
  }

  public PDefEntityObject()
  {
  }

  public PDefEntityObject(EntityDefImpl entityDef)
  {
    super(entityDef);
  }

  public DefinitionObject findStaticDefinitionObject(String fullName) 
  {
    return EntityDefImpl.findDefObject(fullName);
  }
  
  public ArrayList getValidators()
  {
    return mValidators;
  }
  
  /**
   * The same validator instance is added to the edit object's list and then to this object's list.
   */
  public void addValidator(JboValidatorHints validator)
  {
    checkEditable();
    PDefEntityObject pEdit = (PDefEntityObject)getEditObject();
    if (pEdit != null) {
      pEdit.addValidator(validator);
    }
    if (mValidators == null) {
      mValidators = new ArrayList(4);
    }
    mValidators.add(validator);
  }  
  
  /**
   * The SQL type id comes from the Java class name through JboTypeMap, and the attribute kind byte
   * is 0 for a persistent attribute and 3 otherwise. A null javaType throws NullPointerException
   * at getName. The edit object builds its own AttributeDefImpl, and only this object's is
   * returned.
   */
  public AttributeDefImpl addAttribute(String attrName, String columnName, Class javaType, boolean isPersistent) 
  {
    checkEditable();
    PDefEntityObject pEdit = (PDefEntityObject)getEditObject();
    if (pEdit != null) {
      pEdit.addAttribute(attrName, columnName, javaType, isPersistent);
    }
    int sqlTypeId = JboTypeMap.javaTypeToSQLTypeId(javaType.getName());
    byte attrKind = isPersistent ? (byte)0 : (byte)3;
    AttributeDefImpl attrDef = new AttributeDefImpl(attrName, columnName, null, null, 
                                                    (byte)2, false, false, false, false, false,
                                                    (byte)0, -1, 
                                                    sqlTypeId, 
                                                    attrKind, javaType, null);
    addAttributeDef(attrDef);
    return attrDef;
  }
    
  /**
   * Resolves a structure definition by full name through EntityDefImpl's static lookup, the same
   * lookup findStaticDefinitionObject uses.
   */
  public StructureDef findStructureDefByName(String structDefFullName) 
  {
    return EntityDefImpl.findDefObject(structDefFullName);
  }

  /**
   * instance must be an EntityCache, or the cast throws. Attribute definitions are added to the
   * cache before personalized attributes are applied. Base validators are added before
   * personalized ones are passed to personalizeValidator.
   */
  public void applyPersonalization(Object instance) 
  {
    EntityCache eo = (EntityCache)instance;
    ArrayList attrDefs = getAttributeDefs();
    ArrayList pAttrs = getPersonalizedAttributes();
    String[] hiddenAttrNames = getHiddenAttributes();

    if (attrDefs != null) {
      for (int j = 0; j < attrDefs.size(); j++) {
        AttributeDefImpl attrDef = (AttributeDefImpl)attrDefs.get(j);
        eo.addAttributeDef(attrDef);
      }
    }
    if (pAttrs != null) {
      for (int j = 0; j < pAttrs.size(); j++) {
        PDefAttribute pAttr = (PDefAttribute)pAttrs.get(j);
        pAttr.applyPersonalization(eo);
      }
    }
    if (hiddenAttrNames != null && hiddenAttrNames.length > 0) {
      for (int j = 0; j < hiddenAttrNames.length; j++) {
      }
    }
    if (mValidators != null) {
      for (int j = 0; j < mValidators.size(); j++) {
        JboValidatorHints val = (JboValidatorHints)mValidators.get(j);
        eo.addValidator(val);
      }
    }
    if (mPersValidators != null) {
      for (int j = 0; j < mPersValidators.size(); j++) {
        JboValidatorHints val = (JboValidatorHints)mPersValidators.get(j);
        eo.personalizeValidator(val);
      }
    }
    // Every property of this personalization is copied onto the entity cache with setProperty,
    // after the attributes and validators.
    Hashtable props = getProperties();
    Iterator iter = props.keySet().iterator();
    while (iter.hasNext()) {
      String key = (String)iter.next();
      Object val = props.get(key);
      eo.setProperty(key, val);
    }
  }

  public void writeChildren(DefWriter jos) 
  {
    checkEditable();
    // The edit object is cast to PDefEntityObject here and in writeContents, as in the other
    // methods in this class.
    PDefEntityObject pEdit = (PDefEntityObject)getEditObject();
    if (pEdit != null) {
      pEdit.writeChildren(jos);
      return;
    }   
    // write out base children elements
    super.writeChildren(jos);
    // write out base and personalized validators
    if (mValidators != null) {
      for (int j = 0; j < mValidators.size(); j++) {
        JboValidatorHints val = (JboValidatorHints)mValidators.get(j);
        jos.writeObject(val);
      }
    }
    if (mPersValidators != null) {
      for (int j = 0; j < mPersValidators.size(); j++) {
        JboValidatorHints val = (JboValidatorHints)mPersValidators.get(j);
        jos.writeObject(val);
      }
    }
  }

  public void writeContents(DefWriter jos) 
  {
    checkEditable();
    PDefEntityObject pEdit = (PDefEntityObject)getEditObject();
    if (pEdit != null) {
      pEdit.writeContents(jos);
      return;
    }    
    super.writeContents(jos);
  }

  /**
   * Plain attributes are loaded first, each with its position in the element list as the index.
   * Hidden attribute names, personalized attributes and validators follow, in that order.
   */
  public void loadXMLContents(DefElement xmlElement) 
  {
    super.loadXMLContents(xmlElement);
    ArrayList attrElems = xmlElement.getChildrenList("Attribute");
    for (int i = 0; i < attrElems.size(); i++) {
      DefElement elem = (DefElement)attrElems.get(i);
      loadXMLAttrDefContents(elem, i);
    }
    ArrayList vec = xmlElement.readStringArrayList("HiddenAttributes");
    // setHiddenAttributes is called only when the list has at least one name, so an empty or
    // absent list leaves the previous value.
    if (vec != null && vec.size() > 0) {
      setHiddenAttributes(vec);
    }
    ArrayList persAttrElems = xmlElement.getChildrenList("PDefAttribute");
    for (int i = 0; i < persAttrElems.size(); i++) {
      DefElement elem = (DefElement)persAttrElems.get(i);
      loadXMLPersAttrDefContents(elem, i);
    }
    // load validators
    ArrayList vals = new ArrayList(10);
    ArrayList persVals = new ArrayList(10);
    // RulesBeanUtils fills vals and persVals from the element. Each field is replaced only when
    // its list is non-empty, so an element with no validators keeps the current value, which is
    // null on a fresh object.
    RulesBeanUtils.loadValidators(MetaObjectManager.getSingleton(), xmlElement, vals, persVals);    
    if (vals.size() > 0) {
      mValidators = vals;
    }
    if (persVals.size() > 0) {
      mPersValidators = persVals;
    }    
  }

  public void loadXMLAttrDefContents(DefElement elem, int index) 
  {
    // The static definition is cast to RowDef for AttributeDefImpl.loadFromXML, and index is the
    // attribute's position among the "Attribute" elements.
    AttributeDefImpl attrDef = AttributeDefImpl.loadFromXML(elem, (RowDef)getStaticDef(), index);
    addAttributeDef(attrDef);
  }

  /**
   * Adds the validator without the editable check or the edit-object forwarding that addValidator
   * performs.
   */
  void addPersValidator(JboValidatorHints validator) 
  {
    if (mPersValidators == null) {
      mPersValidators = new ArrayList(4);
    }
    mPersValidators.add(validator);
  }

  /**
   * The edit object creates its own validator from the same name, type and subtype, and its return
   * value is discarded. The validator returned here is the one marked for personalization and
   * added to this object's personalized list.
   */
  public JboValidatorHints personalizeValidator(String name, String validatorType, 
                                                String validatorSubType) 
  {

    checkEditable();
    PDefEntityObject pEdit = (PDefEntityObject)getEditObject();
    if (pEdit != null) {
      pEdit.personalizeValidator(name, validatorType, validatorSubType);
    }

    // create the validator
    JboValidatorHints val = (JboValidatorHints)RulesBeanUtils.createValidator(validatorType, validatorSubType);
    val.setName(name);
    val.setForPersonalization(true);
    // add it
    addPersValidator(val);
    // return it
    return val;
  }
}
