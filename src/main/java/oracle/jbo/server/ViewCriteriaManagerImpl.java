package oracle.jbo.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

import oracle.jbo.AttributeDef;
import oracle.jbo.CriteriaClauses;
import oracle.jbo.ViewCriteria;

/**
 * The named view criteria of a view object (or of a personalization, with no view object), and
 * which of them are applied to its query:
 * <ul>
 * <li>the criteria put on the instance, by name; a name not put here is looked up on the view
 * definition, and the definition's criteria is then kept here, set on this view object;</li>
 * <li>the current criteria given to applyViewCriteria;</li>
 * <li>the names applied (setApplyViewCriteriaNames), and the applied joined names;</li>
 * <li>the required criteria of the view object and of the view link it is the detail of.</li>
 * </ul>
 * The WHERE clause of the applied criteria comes from the criteria adapter: the one set, else the
 * SQL builder of the view object's transaction.
 */
public class ViewCriteriaManagerImpl
{
    private ViewObjectImpl mViewObject;
    /**
     * A LinkedHashMap keeps insertion order, so the names are listed in the order they were put.
     */
    private LinkedHashMap mViewCriterias = new LinkedHashMap();
    private ViewCriteria mViewCriteria;
    /**
     * Each name appears once, in the order given; that order is the order of the clauses.
     */
    private ArrayList mApplyNames = new ArrayList(2);
    private String[] mApplyJoinedNames;
    private ViewCriteria mViewObjectReqdVC;
    private ViewCriteria mViewLinkReqdVC;
    private ViewCriteriaAdapter mCriteriaAdapter;

    /**
     * @param vo the view object whose criteria these are; null for a personalization
     */
    public ViewCriteriaManagerImpl(ViewObjectImpl vo)
    {
        mViewObject = vo;
    }

    /**
     * Makes the given criteria the current one; null drops the current one.
     */
    public void applyViewCriteria(ViewCriteria vc)
    {
        mViewCriteria = vc;
        // A named criteria is kept under its name too, so that applying the same name later
        // finds this object and the condition is not added twice.
        if (vc != null && vc.getName() != null && !mViewCriterias.containsKey(vc.getName()))
            mViewCriterias.put(vc.getName(), vc);
    }

    /**
     * The current criteria (applyViewCriteria), or null.
     */
    public ViewCriteria getViewCriteria()
    {
        return mViewCriteria;
    }

    /**
     * The criteria of that name: one put here, else the view definition's (null when neither has
     * it).
     */
    public ViewCriteria getViewCriteria(String name)
    {
        if (name == null)
            return null;
        ViewCriteria vc = (ViewCriteria)mViewCriterias.get(name);
        if (vc == null && mViewObject != null && mViewObject.getViewDef() != null)
        {
            // The definition hands out a copy. The copy is kept here, so changes made to it stay
            // with this view object and leave the definition and other view objects untouched.
            // Later lookups return this same object, which lets the contains checks below find it.
            vc = mViewObject.getViewDef().getViewCriteria(name);
            if (vc != null)
            {
                vc.setViewObject(mViewObject);
                mViewCriterias.put(name, vc);
            }
        }
        return vc;
    }

    public void putViewCriteria(String name, ViewCriteria vc)
    {
        // Putting null under a name removes that name.
        if (vc == null)
        {
            removeViewCriteria(name);
            return;
        }
        // A criteria already bound to a view object keeps that binding; only an unbound one is
        // bound to this view object.
        if (mViewObject != null && vc.getViewObject() == null)
            vc.setViewObject(mViewObject);
        mViewCriterias.put(name, vc);
    }

    /**
     * Removes the criteria put under that name (the name is no longer applied); returns it.
     */
    public ViewCriteria removeViewCriteria(String name)
    {
        // The name stops being applied even when nothing was put under it, since it may name a
        // definition's criteria. A later getViewCriteria(name) then fetches a fresh copy from the
        // definition.
        mApplyNames.remove(name);
        ViewCriteria vc = (ViewCriteria)mViewCriterias.remove(name);
        // The current criteria is cleared only when it is this very object.
        if (vc != null && vc == mViewCriteria)
            mViewCriteria = null;
        return vc;
    }

    /**
     * Drops every criteria put here and what is applied; the required criteria stay.
     */
    public void clearViewCriterias()
    {
        // The cached copies of definition criteria go too, so the next lookup of a definition name
        // makes a fresh copy.
        mViewCriterias.clear();
        mViewCriteria = null;
        mApplyNames.clear();
        mApplyJoinedNames = null;
    }

    /**
     * The names of the criteria put here and of those of the view definition.
     */
    public String[] getAllViewCriteriaNames()
    {
        // Names put here come first, in the order they were put, followed by the definition's
        // names that are not already listed. Each name appears once.
        ArrayList names = new ArrayList(mViewCriterias.keySet());
        if (mViewObject != null && mViewObject.getViewDef() != null)
        {
            String[] defNames = mViewObject.getViewDef().getViewCriteriaNames();
            for (int j = 0; j < defNames.length; j++)
            {
                if (!names.contains(defNames[j]))
                    names.add(defNames[j]);
            }
        }
        return (String[])names.toArray(new String[names.size()]);
    }

    public ViewCriteria[] getAllViewCriterias()
    {
        String[] names = getAllViewCriteriaNames();
        ArrayList vcs = new ArrayList(names.length);
        for (int j = 0; j < names.length; j++)
        {
            // Looking up each name caches every definition criteria here as a side effect.
            ViewCriteria vc = getViewCriteria(names[j]);
            if (vc != null)
                vcs.add(vc);
        }
        return (ViewCriteria[])vcs.toArray(new ViewCriteria[vcs.size()]);
    }

    /**
     * The names of the criteria that are not applied.
     */
    public String[] getAvailableViewCriteriaNames()
    {
        String[] all = getAllViewCriteriaNames();
        ArrayList names = new ArrayList(all.length);
        for (int j = 0; j < all.length; j++)
        {
            // A name applied only as a joined name still counts as available.
            if (!mApplyNames.contains(all[j]))
                names.add(all[j]);
        }
        return (String[])names.toArray(new String[names.size()]);
    }

    /**
     * Applies the criteria of these names in place of those applied before; null applies none.
     */
    public void setApplyViewCriteriaNames(String[] names)
    {
        // Order is kept, and nulls and repeats are dropped. For example, {"A", null, "A", "B"}
        // gives {"A", "B"}.
        mApplyNames.clear();
        for (int j = 0; names != null && j < names.length; j++)
        {
            if (names[j] != null && !mApplyNames.contains(names[j]))
                mApplyNames.add(names[j]);
        }
    }

    public String[] getApplyViewCriteriaNames()
    {
        return (String[])mApplyNames.toArray(new String[mApplyNames.size()]);
    }

    /**
     * Stops applying that name; true when it was applied.
     */
    public boolean removeApplyViewCriteriaName(String name)
    {
        return mApplyNames.remove(name);
    }

    public void setApplyJoinedViewCriteriaNames(String[] names)
    {
        // The array is held as given, and null means no joined names.
        mApplyJoinedNames = names;
    }

    public String[] getApplyJoinedViewCriteriaNames()
    {
        return (mApplyJoinedNames != null) ? mApplyJoinedNames : new String[0];
    }

    /**
     * The applied criteria (the current one, then those applied by name) whose mode has a bit of
     * <code>criteriaMode</code>; every applied one for 0.
     */
    public ViewCriteria[] getApplyViewCriterias(int criteriaMode)
    {
        ArrayList vcs = new ArrayList(mApplyNames.size() + 1);
        if (mViewCriteria != null)
            vcs.add(mViewCriteria);
        for (int j = 0; j < mApplyNames.size(); j++)
        {
            ViewCriteria vc = getViewCriteria((String)mApplyNames.get(j));
            // Names with no criteria here or on the definition are skipped. A named criteria that
            // is also the current one is listed once, at the front.
            if (vc != null && !vcs.contains(vc))
                vcs.add(vc);
        }
        if (criteriaMode != 0)
        {
            for (int j = vcs.size() - 1; j >= 0; j--)
            {
                // Walked from the end so that removing an entry does not shift the entries not yet
                // visited. A criteria stays when its mode shares any bit with criteriaMode. For
                // example, QUERY|CACHE keeps criteria that are in query mode only, in cache mode
                // only, or in both.
                if ((((ViewCriteria)vcs.get(j)).getCriteriaMode() & criteriaMode) == 0)
                    vcs.remove(j);
            }
        }
        return (ViewCriteria[])vcs.toArray(new ViewCriteria[vcs.size()]);
    }

    /**
     * The criteria over a join: those whose attributes come from more than one entity usage of
     * the view object.
     */
    public ArrayList getJoinedViewCriteriaList()
    {
        ArrayList joined = new ArrayList(2);
        ViewCriteria[] vcs = getAllViewCriterias();
        for (int j = 0; j < vcs.length; j++)
        {
            // Only view attributes mapped to an entity usage count. For example, attributes from
            // usages Dept and Emp give two references, so the criteria counts as joined;
            // attributes all from Dept give one, so it does not.
            AttributeDef[] attrs = vcs[j].getUsedViewAttributes();
            HashSet eRefs = new HashSet(4);
            for (int k = 0; attrs != null && k < attrs.length; k++)
            {
                if (attrs[k] instanceof ViewAttributeDefImpl)
                {
                    EntityReference eRef = ((ViewAttributeDefImpl)attrs[k]).getEntityReference();
                    if (eRef != null)
                        eRefs.add(eRef);
                }
            }
            if (eRefs.size() > 1)
                joined.add(vcs[j]);
        }
        return joined;
    }

    public void setViewObjectReqdVC(ViewCriteria vc)
    {
        mViewObjectReqdVC = vc;
    }

    public ViewCriteria getViewObjectReqdVC()
    {
        return mViewObjectReqdVC;
    }

    public void setViewLinkReqdVC(ViewCriteria vc)
    {
        mViewLinkReqdVC = vc;
    }

    public ViewCriteria getViewLinkReqdVC()
    {
        return mViewLinkReqdVC;
    }

    public void setCriteriaAdapter(ViewCriteriaAdapter adapter)
    {
        mCriteriaAdapter = adapter;
    }

    private ViewCriteriaAdapter getCriteriaAdapter()
    {
        // An adapter that has been set wins over the SQL builder.
        if (mCriteriaAdapter != null)
            return mCriteriaAdapter;
        // Unconnected (e.g. while disconnect removes the view objects) there is no SQL builder.
        if (mViewObject != null && mViewObject.getDBTransaction() instanceof DBTransactionImpl)
        {
            Object sqlBuilder = mViewObject.getSQLBuilder();
            if (sqlBuilder instanceof ViewCriteriaAdapter)
                return (ViewCriteriaAdapter)sqlBuilder;
        }
        return null;
    }

    /**
     * The criteria that restrict the view object: the current one, those applied by name and as
     * joined criteria, and the required ones; each once.
     */
    private ArrayList getActiveViewCriterias()
    {
        // Duplicates are dropped by equals. A criteria that is current, applied by name and also
        // required appears once, at its first position.
        ArrayList vcs = new ArrayList(4);
        ViewCriteria[] applied = getApplyViewCriterias(0);
        for (int j = 0; j < applied.length; j++)
            vcs.add(applied[j]);
        for (int j = 0; mApplyJoinedNames != null && j < mApplyJoinedNames.length; j++)
        {
            ViewCriteria vc = getViewCriteria(mApplyJoinedNames[j]);
            if (vc != null && !vcs.contains(vc))
                vcs.add(vc);
        }
        if (mViewObjectReqdVC != null && !vcs.contains(mViewObjectReqdVC))
            vcs.add(mViewObjectReqdVC);
        if (mViewLinkReqdVC != null && !vcs.contains(mViewLinkReqdVC))
            vcs.add(mViewLinkReqdVC);
        return vcs;
    }

    /**
     * The condition of the active criteria ANDed together: for the database query
     * (<code>forQuery</code>) the criteria meant for the query, else those meant for filtering rows
     * in memory (a clause for a RowMatch, with values in place of bind variables). Null when none
     * adds a condition.
     */
    public String getViewCriteriaClause(boolean forQuery)
    {
        ViewCriteriaAdapter adapter = getCriteriaAdapter();
        // With no adapter there is no clause, and the criteria are not looked at.
        if (adapter == null)
            return null;
        // The order of the active list is the order of the ANDed parts: the current criteria
        // first, then the required ones last.
        ArrayList vcs = getActiveViewCriterias();
        StringBuffer clause = null;
        for (int j = 0; j < vcs.size(); j++)
        {
            ViewCriteria vc = (ViewCriteria)vcs.get(j);
            if (forQuery ? !vc.isCriteriaForQuery() : !vc.isCriteriaForRowMatch())
                continue;
            // The adapter writes binds for query mode and values for cache mode, so the mode is
            // narrowed to the one wanted while the clause is built.
            int mode = vc.getCriteriaMode();
            String vcClause;
            try
            {
                vc.setCriteriaMode(forQuery ? ViewCriteria.CRITERIA_MODE_QUERY : ViewCriteria.CRITERIA_MODE_CACHE);
                vcClause = adapter.getViewCriteriaClause(mViewObject, vc);
            }
            finally
            {
                // The mode is restored in finally, so a failing adapter does not leave the
                // criteria stuck in the narrowed mode.
                vc.setCriteriaMode(mode);
            }
            // Blank clauses are skipped so the result has neither an empty "()" nor a dangling
            // AND. For example, the clauses "A=1", "" and "B=2" give "(A=1) AND (B=2)".
            if (vcClause == null || vcClause.trim().length() == 0)
                continue;
            if (clause == null)
                clause = new StringBuffer();
            else
                clause.append(" AND ");
            // Each clause is parenthesised, so an OR inside one clause cannot bind with the
            // clauses next to it.
            clause.append('(').append(vcClause).append(')');
        }
        return (clause != null) ? clause.toString() : null;
    }

    /**
     * The clauses of one criteria, built in cache mode (its mode is restored afterwards).
     */
    public CriteriaClauses buildViewCriteriaClauses(ViewCriteria vc)
    {
        ViewCriteriaAdapter adapter = getCriteriaAdapter();
        String vcClause = null;
        // With no adapter or no criteria, the clause is null and getClauseForCache answers null.
        if (adapter != null && vc != null)
        {
            int mode = vc.getCriteriaMode();
            try
            {
                vc.setCriteriaMode(ViewCriteria.CRITERIA_MODE_CACHE);
                vcClause = adapter.getViewCriteriaClause(mViewObject, vc);
            }
            finally
            {
                vc.setCriteriaMode(mode);
            }
        }
        final String clause = vcClause;
        return new CriteriaClauses()
        {
            public String getClauseForCache()
            {
                // A blank clause is reported as null.
                return (clause != null && clause.trim().length() > 0) ? clause : null;
            }
        };
    }
}
