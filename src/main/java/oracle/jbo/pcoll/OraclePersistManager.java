package oracle.jbo.pcoll;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import oracle.jbo.CSMessageBundle;
import oracle.jbo.PCollException;
import oracle.jbo.common.Diagnostic;

/**
 * The store of persistent collections on an Oracle database.
 * <p>
 * The data table holds one row per chunk of an element: COLLID, ID, PARID (the node), CNT (the
 * chunk's number from 0), KEYINFOLEN and CONTLEN (the lengths of the element's serialized keys and
 * content, which its chunks hold one after the other), KEYCONT (which of the two the chunk holds:
 * JDBCPersistManager.CONTSTAT_*, 0 when it holds one of them whole) and CONTENT. The key info
 * table (suffix _ky) holds COLLID, ID, KEYID and KEYHASH for each key of an element. The control
 * table PCOLL_CONTROL holds a row per data table (TABNAME, CREATEDATE, UPDATEDATE) that its store
 * keeps locked.
 */
public class OraclePersistManager extends JDBCPersistManager
{
    /** ORA-00955: name is already used by an existing object. */
    private static final int ORA_NAME_ALREADY_USED = 955;
    /** ORA-00054: resource busy and acquire with NOWAIT specified. */
    private static final int ORA_RESOURCE_BUSY = 54;
    /**
     * getTableNameBase in PCollManager cuts the table name base to this less 8, leaving room for
     * the number and the suffixes.
     */
    private static final int MAX_NAME_LENGTH = 30;
    /**
     * This is also the size of the RAW CONTENT column in sqlCreateTable, so a chunk never exceeds
     * the column; change both together.
     */
    private static final int CHUNK_LENGTH = 2000;

    public OraclePersistManager()
    {
    }

    public int getMaxTabNameLength()
    {
        return MAX_NAME_LENGTH;
    }

    protected int sqlTableExistsErrorCode()
    {
        return ORA_NAME_ALREADY_USED;
    }

    protected int sqlLockConflictErrorCode()
    {
        return ORA_RESOURCE_BUSY;
    }

    protected int contentChunkLength()
    {
        return CHUNK_LENGTH;
    }

    /**
     * A table name in a control row, as an SQL string literal.
     */
    private static String literal(String value)
    {
        StringBuffer buf = new StringBuffer("'");
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            // Each single quote is doubled so the name stays one literal: O'K becomes 'O''K'.
            if (c == '\'')
            {
                buf.append('\'');
            }
            buf.append(c);
        }
        return buf.append('\'').toString();
    }

    //
    // Control table
    //

    protected String sqlCreateControlTable(String controlTabName)
    {
        // TABNAME is the primary key, so a second insert for the same table name fails.
        return "CREATE TABLE " + controlTabName
               + " (TABNAME VARCHAR2(128) NOT NULL PRIMARY KEY, CREATEDATE DATE, UPDATEDATE DATE)";
    }

    protected String sqlDeleteControlRow(String controlTabName, String tableName)
    {
        return "DELETE FROM " + controlTabName + " WHERE TABNAME = " + literal(tableName);
    }

    protected String sqlUpdateControlRow(String controlTabName, String tableName, String colName)
    {
        // colName goes into the SQL as it is, so it must name a DATE column of the control table.
        return "UPDATE " + controlTabName + " SET " + colName + " = SYSDATE WHERE TABNAME = " + literal(tableName);
    }

    protected String sqlLockControlRow(String controlTabName, String tableName)
    {
        // NOWAIT makes a row locked by another session fail at once with ORA-00054 (see
        // sqlLockConflictErrorCode) instead of waiting. The lock lasts until the connection
        // commits or rolls back.
        return "SELECT TABNAME, CREATEDATE FROM " + controlTabName + " WHERE TABNAME = " + literal(tableName)
               + " FOR UPDATE NOWAIT";
    }

    protected String sqlInsertControlRow(String controlTabName, String tableName)
    {
        // Both dates take the database's time, not the client's.
        return "INSERT INTO " + controlTabName + " (TABNAME, CREATEDATE, UPDATEDATE) VALUES (" + literal(tableName)
               + ", SYSDATE, SYSDATE)";
    }

    protected Date getCurrentTimeFromDb()
    {
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            stmt = getConnection().createStatement();
            // The time is the database server's, so it compares with the SYSDATE values in the
            // control table.
            rs = stmt.executeQuery("SELECT SYSDATE FROM DUAL");
            // The result of next() is not checked because DUAL has exactly one row.
            rs.next();
            return rs.getTimestamp(1);
        }
        catch (SQLException ex)
        {
            PCollException.throwException(CSMessageBundle.class, "28004", new Object[] { "SYSDATE" }, ex);
            return null;
        }
        finally
        {
            closeResultSet(rs);
            closeStmt(stmt);
        }
    }

    protected long sqlNextSequenceVal(String seqName)
    {
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            stmt = getConnection().createStatement();
            // The sequence name goes into the SQL as it is. NEXTVAL advances the sequence even if
            // the transaction later rolls back.
            rs = stmt.executeQuery("SELECT " + seqName + ".NEXTVAL FROM DUAL");
            rs.next();
            return rs.getLong(1);
        }
        catch (SQLException ex)
        {
            PCollException.throwException(CSMessageBundle.class, "28011", new Object[] { seqName, "NEXTVAL", null }, ex);
            return -1;
        }
        finally
        {
            closeResultSet(rs);
            closeStmt(stmt);
        }
    }

    //
    // Tables
    //

    /**
     * Drops the data table and its key info table; a table that does not exist is no error.
     */
    protected void dropTable(String tableName)
    {
        // The key info table is the data table's name plus _ky. Each table is dropped with its own
        // statement, so a missing data table does not stop the key info table's drop.
        String[] names = { tableName, tableName + "_ky" };
        for (int i = 0; i < names.length; i++)
        {
            Statement stmt = null;
            try
            {
                stmt = getConnection().createStatement();
                stmt.execute("DROP TABLE " + names[i]);
            }
            catch (SQLException ex)
            {
                // A failure, such as a table that does not exist, is only logged.
                if (Diagnostic.isOn())
                {
                    Diagnostic.println("**dropTable** " + names[i] + ": " + ex.getMessage());
                }
            }
            finally
            {
                closeStmt(stmt);
            }
        }
    }

    protected String sqlCreateTable(String tableName)
    {
        // CNT numbers an element's chunks from 0. Chunk size is bounded by the RAW column.
        return "CREATE TABLE " + tableName + " (COLLID NUMBER(10) NOT NULL, ID NUMBER(20) NOT NULL, PARID NUMBER(20),"
               + " CNT NUMBER(10) NOT NULL, KEYINFOLEN NUMBER(10), CONTLEN NUMBER(10), KEYCONT NUMBER(1),"
               + " CONTENT RAW(" + CHUNK_LENGTH + "))";
    }

    protected String sqlCreateIndex(String tableName)
    {
        // The index is unique, so inserting a chunk that already exists fails rather than
        // duplicating it.
        return "CREATE UNIQUE INDEX " + tableName + "_ix ON " + tableName + " (COLLID, ID, CNT)";
    }

    /**
     * The data table is created with its KEYCONT column, so none is added.
     */
    protected String sqlAddKeyContColumn(String tableName)
    {
        return null;
    }

    protected String sqlDropKeyInfoTable(String keyInfoTableName)
    {
        return "DROP TABLE " + keyInfoTableName;
    }

    protected String sqlCreateKeyInfoTable(String keyInfoTableName)
    {
        return "CREATE TABLE " + keyInfoTableName
               + " (COLLID NUMBER(10) NOT NULL, ID NUMBER(20) NOT NULL, KEYID NUMBER(10), KEYHASH NUMBER(10))";
    }

    protected String sqlCreateKeyInfoKeyIndex(String indexName, String keyInfoTableName)
    {
        // KEYHASH comes first because the lookup in sqlRetrieveIdsWithKey filters on KEYHASH,
        // KEYID and COLLID.
        return "CREATE INDEX " + indexName + " ON " + keyInfoTableName + " (KEYHASH, KEYID, COLLID)";
    }

    protected String sqlCreateKeyInfoIdIndex(String indexName, String keyInfoTableName)
    {
        return "CREATE INDEX " + indexName + " ON " + keyInfoTableName + " (ID, COLLID)";
    }

    //
    // Key info rows
    //

    /**
     * Id 0 stands for every element of the collection.
     */
    protected String sqlDeleteKeyInfo(String keyInfoTableName, long id)
    {
        // bindDeleteKeyInfo must test id the same way, or the parameter count won't match. Id 0
        // takes one parameter; id 7 takes two.
        return "DELETE FROM " + keyInfoTableName + " WHERE COLLID = ?" + ((id != 0) ? " AND ID = ?" : "");
    }

    protected void bindDeleteKeyInfo(PreparedStatement ps, long id, int collId) throws SQLException
    {
        ps.setInt(1, collId);
        if (id != 0)
        {
            ps.setLong(2, id);
        }
    }

    protected String sqlInsertKeyInfo(String keyInfoTableName)
    {
        return "INSERT INTO " + keyInfoTableName + " (COLLID, ID, KEYID, KEYHASH) VALUES (?, ?, ?, ?)";
    }

    protected void bindInsertKeyInfo(PreparedStatement ps, long id, int collId, int key, int keyHash) throws SQLException
    {
        // The parameter order follows the column list of sqlInsertKeyInfo.
        ps.setInt(1, collId);
        ps.setLong(2, id);
        ps.setInt(3, key);
        ps.setInt(4, keyHash);
    }

    //
    // Data rows
    //

    protected String sqlInsertDataRow(String tableName, long id, long parId, int collId)
    {
        return "INSERT INTO " + tableName + " (COLLID, ID, PARID, CNT, KEYINFOLEN, CONTLEN, KEYCONT, CONTENT)"
               + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
    }

    protected void bindInsertDataRow(PreparedStatement ps, long id, long parId, int collId, int keyInfoLen,
                                     int contentLen, int cnt, byte[] chunk, int contStatus) throws SQLException
    {
        // Parameters are bound in the column order of sqlInsertDataRow. Its id, parId and collId
        // arguments go in here, not into the SQL text.
        ps.setInt(1, collId);
        ps.setLong(2, id);
        ps.setLong(3, parId);
        ps.setInt(4, cnt);
        ps.setInt(5, keyInfoLen);
        ps.setInt(6, contentLen);
        ps.setInt(7, contStatus);
        ps.setBytes(8, chunk);
    }

    /**
     * start and end number the chunks from 1.
     */
    protected String sqlDeleteOldChunksDataRow(String tableName, long id, int collId, int start, int end)
    {
        return "DELETE FROM " + tableName + " WHERE COLLID = ? AND ID = ? AND CNT >= ? AND CNT <= ?";
    }

    protected void bindDeleteOldChunksDataRow(PreparedStatement ps, long id, int collId, int start, int end)
        throws SQLException
    {
        ps.setInt(1, collId);
        ps.setLong(2, id);
        // CNT counts from 0 while start and end count from 1. For example, start 2 and end 4
        // delete CNT 1 to 3 and keep the first chunk.
        ps.setInt(3, start - 1);
        ps.setInt(4, end - 1);
    }

    protected String sqlUpdateDataRow(String tableName, long id, long parId, int collId)
    {
        return "UPDATE " + tableName + " SET PARID = ?, KEYINFOLEN = ?, CONTLEN = ?, KEYCONT = ?, CONTENT = ?"
               + " WHERE COLLID = ? AND ID = ? AND CNT = ?";
    }

    protected void bindUpdateDataRow(PreparedStatement ps, long id, long parId, int collId, int keyInfoLen,
                                     int contentLen, int cnt, byte[] chunk, int contStatus) throws SQLException
    {
        // The SET values come first, then the WHERE values, matching sqlUpdateDataRow.
        ps.setLong(1, parId);
        ps.setInt(2, keyInfoLen);
        ps.setInt(3, contentLen);
        ps.setInt(4, contStatus);
        ps.setBytes(5, chunk);
        ps.setInt(6, collId);
        ps.setLong(7, id);
        ps.setInt(8, cnt);
    }

    protected String sqlChangeParentDataRow(String tableName, long id, long parId, int collId)
    {
        // No CNT is given, so every chunk of the element gets the new parent.
        return "UPDATE " + tableName + " SET PARID = ? WHERE COLLID = ? AND ID = ?";
    }

    protected void bindChangeParentDataRow(PreparedStatement ps, long id, long parId, int collId) throws SQLException
    {
        ps.setLong(1, parId);
        ps.setInt(2, collId);
        ps.setLong(3, id);
    }

    protected String sqlDeleteDataRow(String tableName, long id, int collId)
    {
        return "DELETE FROM " + tableName + " WHERE COLLID = ? AND ID = ?";
    }

    protected void bindDeleteDataRow(PreparedStatement ps, long id, int collId) throws SQLException
    {
        ps.setInt(1, collId);
        ps.setLong(2, id);
    }

    protected String sqlDeleteAllDataRows(String tableName, int collId)
    {
        return "DELETE FROM " + tableName + " WHERE COLLID = ?";
    }

    protected void bindDeleteAllDataRows(PreparedStatement ps, int collId) throws SQLException
    {
        ps.setInt(1, collId);
    }

    /**
     * The columns are those getContentDataRow reads. distinct selects the first chunk only (for the
     * lengths); the content is always selected, as the keys are at its head.
     */
    protected String sqlRetrieveDataRow(String tableName, long id, int collId, boolean distinct, boolean skipContent)
    {
        // skipContent does not change the query; getContentDataRow just leaves the content unread.
        // Without distinct, ORDER BY CNT returns the chunks in the order their bytes are joined.
        return "SELECT ID, PARID, KEYINFOLEN, CONTLEN, CONTENT FROM " + tableName + " WHERE COLLID = ? AND ID = ?"
               + (distinct ? " AND CNT = 0" : " ORDER BY CNT");
    }

    protected void bindRetrieveDataRow(PreparedStatement ps, long id, int collId, boolean distinct) throws SQLException
    {
        // Both forms of the query take the same two parameters, so distinct is not needed here.
        ps.setInt(1, collId);
        ps.setLong(2, id);
    }

    protected byte[] getContentDataRow(ResultSet rs, long[] id, long[] parId, int[] keyInfoAndContLen,
                                       boolean skipContent) throws SQLException
    {
        if (id != null)
        {
            id[0] = rs.getLong(1);
        }
        if (parId != null)
        {
            parId[0] = rs.getLong(2);
        }
        // The lengths are read before the content, so they are set even when skipContent returns
        // null.
        keyInfoAndContLen[0] = rs.getInt(3);
        keyInfoAndContLen[1] = rs.getInt(4);
        if (skipContent)
        {
            return null;
        }
        byte[] chunk = rs.getBytes(5);
        // Oracle stores an empty RAW as NULL. It comes back here as an empty array, so a null
        // return means only skipContent.
        return (chunk != null) ? chunk : new byte[0];
    }

    /**
     * The chunks that hold keys (KEYCONT 1 or 2, or a chunk without content) of the elements whose
     * key info rows have the key's id and hash, by element and chunk.
     */
    protected String sqlRetrieveIdsWithKey(String tableName, String keyTableName, int keyId, Object key, int collId)
    {
        // The key itself is not in the query; rows are chosen by KEYID and KEYHASH, so elements
        // with another key of the same hash are returned too. ORDER BY D.ID, D.CNT keeps each
        // element's chunks together and in order.
        return "SELECT D.ID, D.PARID, D.KEYINFOLEN, D.CONTLEN, D.CONTENT FROM " + tableName + " D"
               + " WHERE D.COLLID = ? AND (D.KEYCONT IN (" + CONTSTAT_FIRST_PART + ", " + CONTSTAT_FIRST_AND_SECOND_PART
               + ") OR D.CONTLEN = 0) AND D.ID IN (SELECT K.ID FROM " + keyTableName + " K"
               + " WHERE K.COLLID = ? AND K.KEYID = ? AND K.KEYHASH = ?) ORDER BY D.ID, D.CNT";
    }

    protected void bindRetrieveIdsWithKey(PreparedStatement ps, int keyId, Object key, int keyHash, int collId)
        throws SQLException
    {
        // COLLID is bound twice: once for the data table D and once for the key info subquery K.
        ps.setInt(1, collId);
        ps.setInt(2, collId);
        ps.setInt(3, keyId);
        ps.setInt(4, keyHash);
    }
}
