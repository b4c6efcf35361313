/*
 * Holds personalization data for an application module definition: extra child application module
 * usages, view object usages and view link usages, kept in three lists beside the static
 * ApplicationModuleDefImpl. The create methods check that the object is editable and forward the
 * same call to the edit object when there is one. They then reject a name already used by the
 * static definition or by this object's own list, and append a new usage. applyPersonalization
 * replays the lists onto a live ApplicationModuleImpl: view objects first, then view links, then
 * child modules. writeChildren and loadXMLContents move the same three lists to and from XML
 * definition elements.
 */
package oracle.jbo.server;

import java.util.ArrayList;

import oracle.jbo.AttributeDef;
import oracle.jbo.NameClashException;
import oracle.jbo.ViewObject;
import oracle.jbo.mom.DefinitionObject;
import oracle.jbo.mom.xml.DefElement;
import oracle.jbo.mom.xml.DefWriter;

public class PDefApplicationModule extends PersMetaObject 
{
  /**
   * initFields creates all three lists in both constructors. Each list keeps insertion order,
   * which is the order applyPersonalization replays them and writeChildren writes them.
   */
  ArrayList mApplicationModules; // list of AppModuleUsage
  ArrayList mViewObjects; // list of AMViewUsage
  ArrayList mViewLinks; // list of ViewLinkUsage


  private void initFields()
  {
    mApplicationModules = new ArrayList(4);
    mViewObjects = new ArrayList(4);
    mViewLinks = new ArrayList(4);
  }

  /**
   * Asks MetaObjectManager for the meta names it holds for this class.
   */
  public static String[] getAllDefNames()
  {
    return MetaObjectManager.getAllMetaNames(PDefApplicationModule.class);
  }

  /**
   * Same lookup as findDefObject, except that it passes false instead of true as the last argument
   * to findSessionMetaObject; the result is cast to this class.
   */
  public static PDefApplicationModule findDefObjectNoSub(String persDefName) 
  {
    return (PDefApplicationModule)MetaObjectManager.findSessionMetaObject(persDefName, 201, PDefApplicationModule.class, false);
  }

  public static PDefApplicationModule findDefObject(String persDefName) 
  {
    return (PDefApplicationModule)MetaObjectManager.findSessionMetaObject(persDefName, 201, PDefApplicationModule.class, true);
  }

  public PDefApplicationModule()
  {
    initFields();
  }

  /**
   * The superclass receives amDef, and the lists are then created exactly as in the no-argument
   * constructor.
   */
  public PDefApplicationModule(ApplicationModuleDefImpl amDef)
  {
    super(amDef);
    initFields();
  }

  /**
   * Resolves a full name through ApplicationModuleDefImpl's own static lookup, not through the
   * personalization lookups above.
   */
  public DefinitionObject findStaticDefinitionObject(String fullName) 
  {
    return ApplicationModuleDefImpl.findDefObject(fullName);
  }
  
  /**
   * Returns true when amName is already taken, checking the static definition first and then the
   * child usages added here; a null name is never reported as taken. For example, with "DeptAM"
   * already in mApplicationModules, a second createApplicationModule("DeptAM", ...) makes this
   * true and throws NameClashException.
   */
  boolean doesAMNameExist(String amName)
  {
    ApplicationModuleDefImpl amDef = (ApplicationModuleDefImpl)getStaticDef();
    if (amName != null) {
      if (amDef != null && amDef.hasApplicationModule(amName)) {
        return true;
      }
      for (int j = 0; j < mApplicationModules.size(); j++) {
        AppModuleUsage childAM = (AppModuleUsage) mApplicationModules.get(j);
        if (amName.equals(childAM.getName())) {
          return true;
        }
      }
    }    
    return false;
  }
  
  public void createApplicationModule(String amName, String defName, 
                                      int sharedScope) 
  {
    checkEditable();
    // When an edit object exists, the same call is forwarded to it first. This object then runs
    // its own clash check and add, so each of the two builds its own usage for the name.
    PDefApplicationModule pEdit = (PDefApplicationModule)getEditObject();
    if (pEdit != null) {
      pEdit.createApplicationModule(amName, defName, sharedScope);
    }
    // The check covers names from the static definition as well as personalized ones, so a
    // personalization cannot reuse a child module name the definition already declares.
    if (doesAMNameExist(amName)) {
      throw new NameClashException(101, amName);
    }
    AppModuleUsage childAM = new AppModuleUsage(2, amName, defName, sharedScope);
    mApplicationModules.add(childAM);
  }

  /**
   * Same rule as doesAMNameExist, applied to view object names: static definition first, then
   * mViewObjects, and null never matches. createViewObject and every createViewObjectFrom method
   * share it, so all kinds of view object usage share one namespace.
   */
  boolean doesVONameExist(String voName)
  {
    ApplicationModuleDefImpl amDef = (ApplicationModuleDefImpl)getStaticDef();
    if (voName != null) {
      if (amDef != null && amDef.hasViewObject(voName)) {
        return true;
      }
      for (int j = 0; j < mViewObjects.size(); j++) {
        AMViewUsage vo = (AMViewUsage) mViewObjects.get(j);
        if (voName.equals(vo.getName())) {
          return true;
        }
      }
    }    
    return false;
  }
  
  public void createViewObject(String voName, String defName) 
  {
    checkEditable();
    PDefApplicationModule pEdit = (PDefApplicationModule)getEditObject();
    if (pEdit != null) {
      pEdit.createViewObject(voName, defName);
    }
    if (doesVONameExist(voName)) {
      throw new NameClashException(111, voName);
    }
    AMViewUsage vo = new AMViewUsage(2, 
                                     voName, defName, true);
    mViewObjects.add(vo);
  }

  /**
   * Stores the view object as an entity name plus separate query clauses. applyPersonalization
   * replays a usage through these clauses only when it reports neither a definition name nor a
   * query.
   */
  public void createViewObjectFromQueryClauses(String voName, String eoName, 
                                               String selectClause, 
                                               String fromClause, 
                                               String whereClause, 
                                               String orderByClause) 
  {
    checkEditable();
    PDefApplicationModule pEdit = (PDefApplicationModule)getEditObject();
    if (pEdit != null) {
      pEdit.createViewObjectFromQueryClauses(voName, eoName, selectClause, 
                                             fromClause, whereClause, 
                                             orderByClause);
    }
    if (doesVONameExist(voName)) {
      throw new NameClashException(111, voName);
    }
    AMViewUsage vo = 
            new AMViewUsage(2, voName, eoName, 
                            selectClause, fromClause, whereClause, 
                            orderByClause);
    mViewObjects.add(vo);
  }

  public void createViewObjectFromQueryStmt(String voName, 
                                            String queryStatement) 
  {
    checkEditable();
    PDefApplicationModule pEdit = (PDefApplicationModule)getEditObject();
    if (pEdit != null) {
      pEdit.createViewObjectFromQueryStmt(voName, queryStatement);
    }
    if (doesVONameExist(voName)) {
      throw new NameClashException(111, voName);
    }
    AMViewUsage vo = new AMViewUsage(2, 
                                     voName, queryStatement, false);
    mViewObjects.add(vo);
  }

  /**
   * Like the two-argument form, but also records voImplClassName on the usage.
   * applyPersonalization passes getVOImplClassName on for every query-statement usage, whichever
   * form created it.
   */
  public void createViewObjectFromQueryStmt(String voName, 
                                            String queryStatement, 
                                            String voImplClassName) 
  {
    checkEditable();
    PDefApplicationModule pEdit = (PDefApplicationModule)getEditObject();
    if (pEdit != null) {
      pEdit.createViewObjectFromQueryStmt(voName, queryStatement, voImplClassName);
    }
    if (doesVONameExist(voName)) {
      throw new NameClashException(111, voName);
    }
    AMViewUsage vo = new AMViewUsage(2, 
                                     voName, queryStatement, false);
    vo.setVOImplClassName(voImplClassName);
    mViewObjects.add(vo);
  }

  /**
   * Same clash rule for view link names: the static definition first, then mViewLinks. All three
   * createViewLink methods share it.
   */
  boolean doesVLNameExist(String vlName)
  {
    ApplicationModuleDefImpl amDef = (ApplicationModuleDefImpl)getStaticDef();
    if (vlName != null) {
      if (amDef != null && amDef.hasViewLink(vlName)) {
        return true;
      }
      for (int j = 0; j < mViewLinks.size(); j++) {
        ViewLinkUsage vl = (ViewLinkUsage) mViewLinks.get(j);
        if (vlName.equals(vl.getName())) {
          return true;
        }
      }
    }    
    return false;
  }

  /**
   * The source and destination are kept as view object names, not objects. They are resolved only
   * in applyPersonalization, after the personalized view objects exist, so they may name view
   * objects added by this personalization.
   */
  public void createViewLink(String vlName, String defName, 
                             String srcVOName, String destVOName) 
  {
    checkEditable();
    PDefApplicationModule pEdit = (PDefApplicationModule)getEditObject();
    if (pEdit != null) {
      pEdit.createViewLink(vlName, defName, srcVOName, destVOName);
    }
    if (doesVLNameExist(vlName)) {
      throw new NameClashException(115, vlName);
    }
    ViewLinkUsage vl = 
        new ViewLinkUsage(2, vlName, defName, 
                          true, srcVOName, destVOName, false);
    mViewLinks.add(vl);
  }

  public void createViewLinkFromEntityAssocName(String vlName, 
                                                String entityAssocName, 
                                                String srcVOName, 
                                                String destVOName) 
  {
    checkEditable();
    PDefApplicationModule pEdit = (PDefApplicationModule)getEditObject();
    if (pEdit != null) {
      pEdit.createViewLinkFromEntityAssocName(vlName, entityAssocName, 
                                              srcVOName, destVOName);
    }
    if (doesVLNameExist(vlName)) {
      throw new NameClashException(115, vlName);
    }
    ViewLinkUsage vl = 
        new ViewLinkUsage(2, vlName, entityAssocName, 
                          false, srcVOName, destVOName, false);
    mViewLinks.add(vl);
  }

  /**
   * The attribute names are kept as String arrays and are turned into AttributeDef objects only
   * when the link is replayed in applyPersonalization.
   */
  public void createViewLinkBetweenViewObjects(String vlName, 
                                               String accessorName, 
                                               String srcVOName, 
                                               String[] srcAttrNames, 
                                               String destVOName, 
                                               String[] destAttrNames, 
                                               String assocClause) 
  {
    checkEditable();
    PDefApplicationModule pEdit = (PDefApplicationModule)getEditObject();
    if (pEdit != null) {
      pEdit.createViewLinkBetweenViewObjects(vlName, accessorName, srcVOName, 
                                             srcAttrNames, destVOName, 
                                             destAttrNames, assocClause);
    }
    if (doesVLNameExist(vlName)) {
      throw new NameClashException(115, vlName);
    }
    ViewLinkUsage vl = 
      new ViewLinkUsage(2, vlName, accessorName, srcVOName, 
                        srcAttrNames, destVOName, destAttrNames, assocClause);
    mViewLinks.add(vl);
  }

  /**
   * instance must be an ApplicationModuleImpl, or the cast throws ClassCastException.
   */
  public void applyPersonalization(Object instance) 
  {
    ApplicationModuleImpl am = (ApplicationModuleImpl)instance;
    // View objects are created before view links because each link looks up its source and
    // destination by name with findViewObject. This order lets those names resolve to view objects
    // added by this personalization.
    for (int j = 0; j < mViewObjects.size(); j++) {
      AMViewUsage vo = (AMViewUsage)mViewObjects.get(j);
      // The branch is chosen by which field is set: a definition name wins over a query statement,
      // and the query clauses are used only when both are null.
      if (vo.getDefName() != null) {
        am.createViewObject(vo.getName(), vo.getDefName());
      } else if (vo.getQuery() != null) {
        am.createViewObjectFromQueryStmt(vo.getName(), vo.getQuery(), vo.getVOImplClassName());
      } else {
        am.createViewObjectFromQueryClauses(vo.getName(), vo.getEOName(),
                                              vo.getSelectClause(), vo.getFromClause(), 
                                              vo.getWhereClause(), vo.getOrderByClause());
      }
    }
    for (int j = 0; j < mViewLinks.size(); j++) {
      ViewLinkUsage vl = (ViewLinkUsage)mViewLinks.get(j);
      // Links follow the same kind of precedence: definition name first, then entity association
      // name, then explicit attribute lists.
      if (vl.getDefName() != null) {
        am.createViewLink(vl.getName(), vl.getDefName(), 
                          am.findViewObject(vl.getSrcVOName()),
                          am.findViewObject(vl.getDestVOName()));
      } else if (vl.getEntityAssocName() != null) {
        am.createViewLinkFromEntityAssocName(vl.getName(), vl.getEntityAssocName(), 
                                             am.findViewObject(vl.getSrcVOName()), 
                                             am.findViewObject(vl.getDestVOName()));
      } else {
        ViewObject srcVO = am.findViewObject(vl.getSrcVOName());
        ViewObject destVO = am.findViewObject(vl.getDestVOName());
        // Each AttributeDef array is sized to its name array and filled in order by looking the
        // names up on the resolved view objects. Two source names such as "DeptId" and "Loc" give
        // a two-element source array.
        AttributeDef[] srcAttrs = new AttributeDef[vl.getSrcAttrNames().length];
        AttributeDef[] destAttrs = new AttributeDef[vl.getDestAttrNames().length];
        for (int k = 0; k < srcAttrs.length; k++) {
          srcAttrs[k] = srcVO.findAttributeDef(vl.getSrcAttrNames()[k]);
        }
        for (int k = 0; k < destAttrs.length; k++) {
          destAttrs[k] = destVO.findAttributeDef(vl.getDestAttrNames()[k]);
        }
        am.createViewLinkBetweenViewObjects(vl.getName(), vl.getAccessorName(), 
                                            srcVO, srcAttrs, destVO, 
                                            destAttrs, vl.getAssocClause());
      }
    }
    // Child application modules are created last, from each usage's name and definition name.
    for (int j = 0; j < mApplicationModules.size(); j++) {
      AppModuleUsage childAM = (AppModuleUsage)mApplicationModules.get(j);
      am.createApplicationModule(childAM.getName(), childAM.getDefName());
    }
  }

  /**
   * When an edit object exists, writing is handed to it entirely and this object's own lists are
   * not written.
   */
  public void writeChildren(DefWriter jos) 
  {
    checkEditable();
    PDefApplicationModule pEdit = (PDefApplicationModule)getEditObject();
    if (pEdit != null) {
      pEdit.writeChildren(jos);
      return;
    }
    
    // Usages are written grouped by kind, each in list order: child modules, then view objects,
    // then view links.
    if (mApplicationModules != null) {
      for (int j = 0; j < mApplicationModules.size(); j++) {
        jos.writeObject((AppModuleUsage)mApplicationModules.get(j));
      }
    }

    if (mViewObjects != null) {
      for (int j = 0; j < mViewObjects.size(); j++) {
        jos.writeObject((AMViewUsage)mViewObjects.get(j));
      }
    }
    
    if (mViewLinks != null) {
      for (int j = 0; j < mViewLinks.size(); j++) {
        jos.writeObject((ViewLinkUsage)mViewLinks.get(j));
      }
    }    

  }

  /**
   * Same delegation as writeChildren; without an edit object the superclass writes the contents.
   */
  public void writeContents(DefWriter jos) 
  {
    checkEditable();
    PDefApplicationModule pEdit = (PDefApplicationModule)getEditObject();
    if (pEdit != null) {
      pEdit.writeContents(jos);
      return;
    }
    super.writeContents(jos);
  }


  /**
   * Reads the Name value if present, then builds one usage for each "AppModuleUsage", "ViewUsage"
   * and "ViewLinkUsage" child element, and each usage parses its own element. New usages are
   * appended, so entries already in the lists stay, and no name clash check runs here.
   */
  public void loadXMLContents(DefElement xmlElement) 
  {
    String strVal;
    if ((strVal = xmlElement.readString("Name")) != null) {
      setName(strVal);
    }
    ArrayList amDefs = xmlElement.getChildrenList("AppModuleUsage");
    for (int j = 0; j < amDefs.size(); j++) {
      DefElement elem = (DefElement)amDefs.get(j);
      AppModuleUsage amDef = new AppModuleUsage(2);
      amDef.loadXMLContents(elem);
      mApplicationModules.add(amDef);
    }
    ArrayList voDefs = xmlElement.getChildrenList("ViewUsage");
    for (int j = 0; j < voDefs.size(); j++) {
      DefElement elem = (DefElement)voDefs.get(j);
      AMViewUsage voDef = new AMViewUsage(2);
      voDef.loadXMLContents(elem);
      mViewObjects.add(voDef);
    }   
    ArrayList vlDefs = xmlElement.getChildrenList("ViewLinkUsage");
    for (int j = 0; j < vlDefs.size(); j++) {
      DefElement elem = (DefElement)vlDefs.get(j);
      ViewLinkUsage vlDef = new ViewLinkUsage(2);
      vlDef.loadXMLContents(elem);
      mViewLinks.add(vlDef);
    }   
  }
}
