package oracle.jbo.server;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.jbo.Key;

/**
 * The index of the rows of a query collection by the entities they show (and, for rows without
 * entities, by their key when the view object manages rows by key). It holds the persistent ids
 * of the rows, so that a row kept out of memory by the collection's store is read back when it is
 * asked for. A row whose storage leaves memory is dropped from the lists of its entities; the
 * collection's store is asked for such rows by entity key while any are out.
 */
class ViewRowCache
{
    /**
     * The owning collection, which turns a persistent id back into a row storage and reads
     * passivated rows back.
     */
    private final QueryCollection mQC;

    /** entity or key -> ArrayList of row ids (Long) */
    private final HashMap mRowIds = new HashMap();

    /** the number of row storages written out of memory and not read back yet */
    private int mPassivatedCount = 0;

    ViewRowCache(QueryCollection qc)
    {
        mQC = qc;
    }

    /**
     * Adds the row under each of its entities (or its key).
     */
    void add(ViewRowImpl row)
    {
        if (row == null)
        {
            return;
        }
        addWithCheck(row.getRowStorage(), true);
    }

    /**
     * Adds the row of the storage under each of its entities (or its key).
     * @param check whether the row is looked for first, so that it is not listed twice.
     */
    void addWithCheck(ViewRowStorage storage, boolean check)
    {
        if (storage == null)
        {
            return;
        }
        // Rows are listed by persistent id rather than by row object, so an entry stays valid
        // while the storage is out of memory.
        long id = storage.getPersistentId();
        int count = storage.getEntityCount();
        // A row of several entity usages is listed once under each entity. A row without entities
        // is listed only under its key, and only when the view object manages rows by key;
        // otherwise it is not indexed at all.
        if (count > 0)
        {
            for (int i = 0; i < count; i++)
            {
                EntityImpl entity = storage.getEntity(i);
                if (entity != null)
                {
                    // An entity usage with no entity for this row adds nothing.
                    addToRowIds(ensureRowIds(entity), id, check);
                }
            }
        }
        else
        {
            Key key = getRowKey(storage.getRowImpl());
            if (key != null)
            {
                addToRowIds(ensureRowIds(key), id, check);
            }
        }
    }

    /**
     * Puts the list of row ids under the entity or key.
     */
    void putRowsIntoRowCache(Object obj, ArrayList rowIds)
    {
        // Replaces any list already under obj. The list itself is kept, so the caller's later
        // changes to it show here.
        mRowIds.put(obj, rowIds);
    }

    /**
     * Adds the row id to the list.
     * @param check whether the id is looked for first, so that it is not listed twice.
     */
    void addToRowIds(ArrayList rowIds, long id, boolean check)
    {
        Long rowId = Long.valueOf(id);
        // With check false the same id can be listed twice; getRows still returns each row once.
        if (!check || !rowIds.contains(rowId))
        {
            rowIds.add(rowId);
        }
    }

    /**
     * @param ky an entity or a key.
     * @return the rows of the collection under it, or null when there are none.
     */
    ArrayList getRows(Object ky)
    {
        if (ky == null)
        {
            return null;
        }
        ArrayList ids = (ArrayList)mRowIds.get(ky);
        // Only lookups by entity ask the store; lookups by key see just the ids in memory.
        if (mPassivatedCount > 0 && ky instanceof EntityImpl)
        {
            // rows of this entity may be out of memory: the collection's store knows them by key
            Key entityKey = ((EntityImpl)ky).getPrimaryKey();
            if (entityKey != null)
            {
                // The store may fill or replace the list under ky, so the list is read again after
                // this call.
                mQC.restoreViewRowCache(ky, entityKey, ids, true);
                ids = (ArrayList)mRowIds.get(ky);
            }
        }
        if (ids == null || ids.isEmpty())
        {
            return null;
        }
        // reading a row back may change the lists, so the ids are copied first
        Long[] idArr = (Long[])ids.toArray(new Long[ids.size()]);
        ArrayList rows = new ArrayList(idArr.length);
        for (int i = 0; i < idArr.length; i++)
        {
            ViewRowStorage storage = mQC.getRowStorageFromId(idArr[i].longValue());
            if (storage == null)
            {
                // the row is no longer in the collection
                ids.remove(idArr[i]);
                continue;
            }
            ViewRowImpl row = storage.getRowImpl();
            // A row listed twice, or under two ids of the same row, is returned once. The contains
            // test is linear, so this loop is quadratic in the list size.
            if (!rows.contains(row))
            {
                rows.add(row);
            }
        }
        // Pruning stale ids may empty the list; it is then dropped, so the map keeps no empty
        // lists.
        if (ids.isEmpty())
        {
            mRowIds.remove(ky);
        }
        // An empty result is reported as null, the same as having no list.
        return rows.isEmpty() ? null : rows;
    }

    /**
     * @return the indexes in the collection of the rows of the entity, or null when it has none.
     */
    int[] getViewRowIndexes(EntityImpl entity)
    {
        ArrayList rows = getRows(entity);
        if (rows == null)
        {
            return null;
        }
        int[] indexes = new int[rows.size()];
        int n = 0;
        for (int i = 0; i < rows.size(); i++)
        {
            // A row not found in the collection is left out, and the array is then cut to the
            // found count: 3 rows with one missing give length 2.
            int index = mQC.indexOf(rows.get(i));
            if (index >= 0)
            {
                indexes[n++] = index;
            }
        }
        if (n < indexes.length)
        {
            int[] found = new int[n];
            System.arraycopy(indexes, 0, found, 0, n);
            indexes = found;
        }
        return indexes;
    }

    /**
     * Removes the row from the lists of all its entities (or of its key).
     */
    void removeReference(ViewRowImpl row)
    {
        if (row == null)
        {
            return;
        }
        ViewRowStorage storage = row.getRowStorage();
        Long rowId = Long.valueOf(storage.getPersistentId());
        int count = storage.getEntityCount();
        if (count > 0)
        {
            for (int i = 0; i < count; i++)
            {
                EntityImpl entity = storage.getEntity(i);
                if (entity != null)
                {
                    removeId(entity, rowId);
                }
            }
        }
        else
        {
            Key key = getRowKey(row);
            if (key != null)
            {
                removeId(key, rowId);
            }
        }
    }

    /**
     * Removes the row from the list of the entity only.
     */
    void removeReference(ViewRowImpl row, EntityImpl entity)
    {
        if (row == null || entity == null)
        {
            return;
        }
        removeId(entity, Long.valueOf(row.getPersistentId()));
    }

    /**
     * Called when an entity of the row goes away. When the entity is one of the row's own
     * entities (not a reference entity), the row goes away with it: it is removed from all lists
     * and true is returned. For a reference entity nothing is changed and false is returned.
     */
    boolean remove(ViewRowImpl row, EntityImpl entity)
    {
        ViewRowStorage storage = row.getRowStorage();
        int count = storage.getEntityCount();
        for (int i = 0; i < count; i++)
        {
            // Entities are compared by identity, not by equals.
            if (storage.getEntity(i) == entity)
            {
                EntityReference eRef = storage.getViewDef().getEntityReference(i);
                // A reference entity going away leaves the row and every list unchanged.
                if (eRef != null && eRef.isReference())
                {
                    return false;
                }
                removeReference(row);
                return true;
            }
        }
        return false;
    }

    /**
     * The row now shows the new entity in place of the original one.
     */
    void updateReference(ViewRowImpl row, EntityImpl entity, EntityImpl orgEntity)
    {
        Long rowId = Long.valueOf(row.getPersistentId());
        // When the entity is unchanged nothing is removed, and the checked add below keeps the id
        // from being listed twice.
        if (orgEntity != null && orgEntity != entity)
        {
            removeId(orgEntity, rowId);
        }
        if (entity != null)
        {
            addToRowIds(ensureRowIds(entity), rowId.longValue(), true);
        }
    }

    /**
     * The storage of the row is written out of memory: its entity no longer holds it here.
     */
    void viewRowPassivated(ViewRowStorage vrStorage, EntityImpl eRow, Key eRowKey)
    {
        if (eRow != null)
        {
            removeId(eRow, Long.valueOf(vrStorage.getPersistentId()));
        }
        // Counted even without an entity, so getRows keeps asking the store until a matching
        // activation.
        mPassivatedCount++;
    }

    /**
     * The storage of the row is read back into memory with the entity.
     */
    void viewRowActivated(ViewRowStorage vrStorage, EntityImpl eRow, Key eRowKey)
    {
        if (eRow != null)
        {
            addToRowIds(ensureRowIds(eRow), vrStorage.getPersistentId(), true);
        }
        // Never drops below zero, even for an activation with no matching passivation.
        if (mPassivatedCount > 0)
        {
            mPassivatedCount--;
        }
    }

    /**
     * Prints the index: each entity or key with the ids of its rows.
     */
    void dump(Writer out)
    {
        // Flushed but not closed, so the caller's writer stays open.
        PrintWriter pw = (out instanceof PrintWriter) ? (PrintWriter)out : new PrintWriter(out);
        pw.println("ViewRowCache of " + mQC.getName() + ": " + mRowIds.size() + " entries, " +
                   mPassivatedCount + " rows out of memory");
        for (Iterator it = mRowIds.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)it.next();
            Object ky = entry.getKey();
            String name;
            if (ky instanceof EntityImpl)
            {
                EntityImpl entity = (EntityImpl)ky;
                name = entity.getEntityDef().getName() + " " + entity.getPrimaryKey();
            }
            else
            {
                name = "Key " + ky;
            }
            pw.println("  " + name + " -> " + entry.getValue());
        }
        pw.flush();
    }

    private ArrayList ensureRowIds(Object ky)
    {
        ArrayList ids = (ArrayList)mRowIds.get(ky);
        if (ids == null)
        {
            ids = new ArrayList(2);
            mRowIds.put(ky, ids);
        }
        return ids;
    }

    private void removeId(Object ky, Long rowId)
    {
        ArrayList ids = (ArrayList)mRowIds.get(ky);
        if (ids != null)
        {
            ids.remove(rowId);
            // Removing an empty list keeps "no list" and "no rows" meaning the same.
            if (ids.isEmpty())
            {
                mRowIds.remove(ky);
            }
        }
    }

    /**
     * @return the key under which a row without entities is listed, or null when the view object
     *         does not manage rows by key or the key is empty.
     */
    private Key getRowKey(ViewRowImpl row)
    {
        ViewObjectImpl vo = mQC.getViewObjectImpl();
        if (row == null || vo == null || !vo.isManageRowsByKey())
        {
            return null;
        }
        Key key = row.getKey();
        // A row whose key is empty or all null is not indexed and cannot be found by key.
        if (key == null || key.getAttributeCount() == 0 || key.isNull())
        {
            return null;
        }
        return key;
    }
}
