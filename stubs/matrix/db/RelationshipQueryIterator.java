// Stand-in for the host's matrix.db.RelationshipQueryIterator: walks the connections that a query found.
package matrix.db;

import java.util.List;

public class RelationshipQueryIterator extends QueryIterator
{
  RelationshipQueryIterator(List<String[]> rows)
  {
    super(rows);
  }
}
