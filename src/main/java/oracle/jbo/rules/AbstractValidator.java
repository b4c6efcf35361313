package oracle.jbo.rules;

import oracle.jbo.StructureDef;
import oracle.jbo.common.ResourceBundleDef;

/**
 * A validator that is bound to where it is used before it validates.
 */
public interface AbstractValidator
{
    /**
     * Binds the validator.
     * @param manager the attribute definition whose values it validates, or the entity (or null)
     *        for a row level validator.
     * @param structDef the definition of the rows validated.
     * @param resBundleDef the message bundle of that definition, for custom error messages; or null.
     */
    void resolve(ValidationManager manager, StructureDef structDef, ResourceBundleDef resBundleDef);
}
