package oracle.jbo;

import java.util.Collection;
import java.util.List;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

/**
 * Query-by-example criteria of a view object: rows of criteria items, each row a set of conditions
 * on attributes. Criteria are applied to the query, to the rows in the cache, or to both, as their
 * mode tells.
 */
public interface ViewCriteria extends VariableManagerOwner
{
    /** Mode bit: the criteria are added to the query's where clause. */
    int CRITERIA_MODE_QUERY = 1;

    /** Mode bit: the criteria filter the rows in the cache. */
    int CRITERIA_MODE_CACHE = 2;

    String getName();

    /**
     * A mask of the CRITERIA_MODE bits: 1 for the query, 2 for the cache, 3 for both.
     */
    int getCriteriaMode();

    void setCriteriaMode(int mode);

    boolean isCriteriaForQuery();

    boolean isCriteriaForRowMatch();

    /** The number of elements: criteria rows and nested criteria. */
    int size();

    /** The element at the given index: a {@link ViewCriteriaRow} or a nested {@link ViewCriteria}. */
    Object get(int index);

    /** The criteria rows. */
    List getRows();

    /** The view attributes that the criteria use. */
    AttributeDef[] getUsedViewAttributes();

    /** The bind variables of the criteria, nested criteria included. */
    Collection getAllBindVariables();

    /** Whether the variable is a temporary one that belongs to these criteria. */
    boolean isTemporaryVariableBelongs(Variable var);

    ViewObject getViewObject();

    /**
     * @param lookup whether the view object is looked up when the criteria do not hold one.
     */
    ViewObject getViewObject(boolean lookup);

    void setViewObject(ViewObject vo);

    StructureDef getStructureDef();

    void setStructureDefFullName(String fullName);

    /** Finds the structure definition through the resolver. */
    void resolve(ViewCriteriaResolver resolver);

    void copyFrom(ViewCriteria criteria);

    boolean isDirty();

    void setDirty(boolean dirty);

    /** Whether the values are compared in the format that the attributes' hints give. */
    boolean isUseAttributeFormatHint();

    void passivate(XMLDocument doc, XMLElement parent);

    /**
     * Reads the element that passivate wrote, so the two formats must change together.
     */
    void activate(XMLElement elem);
}
