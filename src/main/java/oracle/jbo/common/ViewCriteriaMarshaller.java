package oracle.jbo.common;

import java.util.List;

import oracle.jbo.ViewCriteria;
import oracle.jbo.ViewCriteriaRow;
import oracle.jbo.server.ViewObjectImpl;
import oracle.svcmsg.RequestParams;

/**
 * Sends view criteria in service messages and reads them back. The criteria travel as the
 * object values {name, criteria mode (Integer), attribute names of each row (String[][]),
 * criteria of each row (Object[][])}; no criteria as no object values.
 */
public class ViewCriteriaMarshaller
{
    /** Operation code of the response that carries view criteria. */
    private static final int VIEW_CRITERIA_RESPONSE = 4342;

    private ViewCriteriaMarshaller()
    {
    }

    /**
     * @param vc          the criteria, or null
     * @param requestName the name of the request answered, or null
     * @return the response entry that carries the criteria
     */
    public static SvcMsgResponseValues toSvcMsgResp(ViewCriteria vc, Object requestName)
    {
        SvcMsgResponseValues resp = new SvcMsgResponseValues(VIEW_CRITERIA_RESPONSE, requestName);
        resp.setObjectValues(toObjectValues(vc));
        return resp;
    }

    /**
     * @return the object values that carry the criteria, null for no criteria
     */
    static Object[] toObjectValues(ViewCriteria vc)
    {
        if (vc == null)
        {
            return null;
        }
        List rows = vc.getRows();
        // Criteria with no row list are sent as two empty arrays, not as null, so the receiver
        // still makes criteria with no rows.
        int n = (rows == null) ? 0 : rows.size();
        String[][] names = new String[n][];
        Object[][] values = new Object[n][];
        for (int i = 0; i < n; i++)
        {
            ViewCriteriaRow row = (ViewCriteriaRow)rows.get(i);
            names[i] = row.getAttributeNames();
            values[i] = row.getAttributeValues();
        }
        // The order is the wire layout that fromSvcMsg reads by index: 0 name, 1 mode, 2 names, 3
        // values.
        return new Object[] { vc.getName(), Integer.valueOf(vc.getCriteriaMode()), names, values };
    }

    /**
     * Makes criteria of the view object from a request whose object parameters carry them.
     *
     * @return the criteria, or null when the request carries none
     */
    public static ViewCriteria fromSvcMsg(ViewObjectImpl vo, RequestParams params)
    {
        Object[] vals = (params == null) ? null : params.getObjectParams();
        // Fewer than four values reads as no criteria, the same as a request with no object
        // values.
        if (vals == null || vals.length < 4)
        {
            return null;
        }
        ViewCriteriaImpl vc = (ViewCriteriaImpl)vo.createViewCriteria();
        vc.setName((String)vals[0]);
        // A null mode leaves the mode that createViewCriteria gave.
        if (vals[1] != null)
        {
            vc.setCriteriaMode(((Integer)vals[1]).intValue());
        }
        String[][] names = (String[][])vals[2];
        Object[][] values = (Object[][])vals[3];
        // Null names give criteria with no rows. A null entry in names still adds a row, with no
        // attributes set.
        for (int i = 0; names != null && i < names.length; i++)
        {
            ViewCriteriaImpl.CriteriaRow row = vc.createViewCriteriaRow();
            for (int j = 0; names[i] != null && j < names[i].length; j++)
            {
                // Missing values are set as null and extra values are ignored. For example, names
                // {"A","B"} with values {5} sets A=5 and B=null.
                row.setAttribute(names[i][j], (values != null && values[i] != null && j < values[i].length)
                                              ? values[i][j] : null);
            }
            vc.add(row);
        }
        return vc;
    }
}
