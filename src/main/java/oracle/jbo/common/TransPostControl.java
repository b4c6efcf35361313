package oracle.jbo.common;

import java.util.List;

/**
 * Control of the rows a transaction is to post, by row handle: push a row back in the post
 * order, remove it, revert or refresh it, apply another row operation, and read or set its
 * attributes.
 */
public interface TransPostControl
{
    void transPostPushback(int hdl);

    void transPostRemove(int hdl);

    void transPostRevert(int hdl);

    void transPostRefresh(int refreshMode, int hdl);

    /**
     * op names the row operation applied to the row with handle hdl.
     */
    void transPostRowOp(int op, int hdl);

    Object transPostGetAttr(int op, int hdl, int index, String name);

    void transPostSetAttr(int op, int hdl, int index, String name, Object value);

    void transPostSetAttrValues(int hdl, List names, List values);
}
