package oracle.jbo;

import java.util.ListResourceBundle;

/**
 * Message bundle of the framework's own error codes. The code raises its errors by code (for example
 * "25056") with this class as the bundle. The bundle holds no message texts, so an exception's message
 * shows its product code, error code and parameters, for example "JBO-25056: [Dept]".
 * <p>
 * The EXC_ constants are the codes of the exceptions that are made without a code (for example
 * {@link NotConnectedException}); the parameters that each passes are named beside it.
 */
public class CSMessageBundle extends ListResourceBundle
{
    /** {@link AfterCommitException}: no parameters; the listeners' exceptions are the details. */
    public static final String EXC_AFTER_COMMIT = "29001";
    /** {@link AfterPostException}: no parameters; the listeners' exceptions are the details. */
    public static final String EXC_AFTER_POST = "29002";
    /** {@link AfterRollbackException}: no parameters; the listeners' exceptions are the details. */
    public static final String EXC_AFTER_ROLLBACK = "29003";
    /** {@link AlreadyConnectedException}: no parameters. */
    public static final String EXC_ALREADY_CONNECTED = "29004";
    /** {@link AlreadyLockedException}: no parameters; the SQL exception is the detail. */
    public static final String EXC_ALREADY_LOCKED = "29005";
    /** {@link AttrNotSelectedException}: object type, attribute name, owner name. */
    public static final String EXC_ATTR_NOT_SELECTED = "29006";
    /** {@link AttributeLoadException}: column index, Java type, whether a type factory was used. */
    public static final String EXC_ATTRIBUTE_LOAD = "29007";
    /** {@link AttributeReadXMLException}: attribute name, attribute index, XML tag. */
    public static final String EXC_ATTRIBUTE_READ_XML = "29008";
    /** {@link BatchDMLException}: no parameters; the collected exceptions are the details. */
    public static final String EXC_BATCH_DML = "29009";
    /** {@link CustomClassNotFoundException}: class name; the loader's exception is the detail. */
    public static final String EXC_CUSTOM_CLASS_NOT_FOUND = "29010";
    /** {@link DMLConstraintException}: operation, statement, constraint name. */
    public static final String EXC_DML_CONSTRAINT = "29011";
    /** {@link DMLException}: operation, statement or other text of the failure. */
    public static final String EXC_DML = "29012";
    /** {@link DeadEntityAccessException}: entity name, primary key. */
    public static final String EXC_DEAD_ENTITY_ACCESS = "29013";
    /** {@link DeadViewRowAccessException}: row id. */
    public static final String EXC_DEAD_VIEW_ROW_ACCESS = "29014";
    /** {@link HiddenDefException}: object type, name, owner name. */
    public static final String EXC_HIDDEN_DEF = "29015";
    /** {@link InvalidDefNameException}: object type, name. */
    public static final String EXC_INVALID_DEF_NAME = "29016";
    /** {@link InvalidObjAccessException}: object type, name. */
    public static final String EXC_INVALID_OBJ_ACCESS = "29017";
    /** {@link InvalidObjNameException}: object type, name. */
    public static final String EXC_INVALID_OBJ_NAME = "29018";
    /** {@link InvalidParamException}: method, parameter, value, reason. */
    public static final String EXC_INVALID_PARAM = "29019";
    /** {@link InvalidSortCriteriaAttrException}: attribute name. */
    public static final String EXC_INVALID_SORT_CRITERIA_ATTR = "29020";
    /** {@link NameClashException}: object type, name. */
    public static final String EXC_NAME_CLASH = "29021";
    /** {@link NoDefException}: object type, name[, owner name]. */
    public static final String EXC_NO_DEF = "29022";
    /** {@link NoObjException}: object type, name. */
    public static final String EXC_NO_OBJ = "29023";
    /** {@link NoXMLFileException}: name of the definition or of its file. */
    public static final String EXC_NO_XML_FILE = "29024";
    /** {@link NotConnectedException}: no parameters. */
    public static final String EXC_NOT_CONNECTED = "29025";
    /** {@link ReadOnlyViewObjectException}: view object name. */
    public static final String EXC_READ_ONLY_VIEW_OBJECT = "29026";
    /** {@link ReadXMLException}: XML tag; the collected exceptions are the details. */
    public static final String EXC_READ_XML = "29027";
    /** {@link RemoveRowPrivilegeException}: entity name. */
    public static final String EXC_REMOVE_ROW_PRIVILEGE = "29028";
    /** {@link RemoveWithDetailsException}: no parameters. */
    public static final String EXC_REMOVE_WITH_DETAILS = "29029";
    /** {@link RowAlreadyDeletedException}: object type, name, key. */
    public static final String EXC_ROW_ALREADY_DELETED = "29030";
    /** {@link RowAlreadyDeletedException}: view object name, entity usage name. */
    public static final String EXC_ROW_ALREADY_DELETED_ENTITY_USAGE = "29031";
    /** {@link RowCreateException}: object type, name; the failure is the detail. */
    public static final String EXC_ROW_CREATE = "29032";
    /** {@link RowDMLException}: operation, text of the failure, entity name. */
    public static final String EXC_ROW_DML = "29033";
    /** {@link RowInconsistentException}: key. */
    public static final String EXC_ROW_INCONSISTENT = "29034";
    /** {@link RowNotFoundException}: object type, name, key. */
    public static final String EXC_ROW_NOT_FOUND = "29035";
    /** {@link RowNotFoundException}: row handle of the transaction's post listener. */
    public static final String EXC_ROW_NOT_FOUND_HANDLE = "29036";
    /** {@link RowNotFoundException}: row set or iterator name[, row handle or range index]. */
    public static final String EXC_ROW_NOT_FOUND_IN_ROW_SET = "29037";
    /** {@link RowReadXMLException}: key, XML tag; the collected exceptions are the details. */
    public static final String EXC_ROW_READ_XML = "29038";
    /** {@link TooManyObjectsException}: name, key name, key. */
    public static final String EXC_TOO_MANY_OBJECTS = "29039";
    /** {@link TxnValException}: no parameters; the collected exceptions are the details. */
    public static final String EXC_TXN_VAL = "29040";

    /**
     * An empty table: no code has a text, so every message is built from its product code, error
     * code and parameters. This holds for all the EXC_ codes above.
     */
    private static final Object[][] sMessages = new Object[0][];

    protected Object[][] getContents()
    {
        return sMessages;
    }
}
