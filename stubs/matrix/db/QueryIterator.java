// Stand-in for the host's matrix.db.QueryIterator: walks the rows that a query found.
package matrix.db;

import java.util.List;

public class QueryIterator
{
  private final List<String[]> rows;

  QueryIterator(List<String[]> rows)
  {
    this.rows = rows;
  }

  public boolean hasNext()
  {
    return !rows.isEmpty();
  }

  public void close()
  {
    rows.clear();
  }
}
