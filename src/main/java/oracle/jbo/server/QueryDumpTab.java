/*
 * Turns a JDBC result set into tab-separated text: a header line of column names, then one
 * newline-ended line per row.
 */
package oracle.jbo.server;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * The default query dump: a line of column names, then a line per row, the values separated by
 * tabs.
 */
public class QueryDumpTab implements QueryDump
{
  public QueryDumpTab()
  {
  }

  public String initialize(String query, String[] data)
  {
    // Returning null lets the caller run the query.
    return null;
  }

  public String dumpQueryResult(ResultSet rs, String[] data) throws SQLException
  {
    StringBuffer buf = new StringBuffer();
    if (rs == null)
    {
      // A null result set gives empty text, with no header line.
      return buf.toString();
    }
    ResultSetMetaData meta = rs.getMetaData();
    int count = meta.getColumnCount();
    for (int i = 1; i <= count; i++)
    {
      if (i > 1)
      {
        buf.append('\t');
      }
      buf.append(meta.getColumnName(i));
    }
    buf.append('\n');
    while (rs.next())
    {
      for (int i = 1; i <= count; i++)
      {
        if (i > 1)
        {
          buf.append('\t');
        }
        // A SQL NULL value is appended as the text "null".
        buf.append(rs.getString(i));
      }
      buf.append('\n');
    }
    return buf.toString();
  }
}
