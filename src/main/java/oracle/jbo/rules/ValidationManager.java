package oracle.jbo.rules;

/**
 * An owner of validators: an attribute definition (attribute level validators) or an entity
 * (row level validators). A validator is bound to it by {@link AbstractValidator#resolve}.
 */
public interface ValidationManager
{
}
