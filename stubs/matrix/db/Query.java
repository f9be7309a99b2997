// Stand-in for the host's matrix.db.Query: finds business objects of one type in the in-memory database.
package matrix.db;

import java.util.List;
import java.util.stream.Collectors;

import matrix.util.StringList;

public class Query
{
  String type;
  short limit = Short.MAX_VALUE;
  String vaultPattern = "*";

  public void setBusinessObjectType(String type)
  {
    this.type = type;
  }

  public void setObjectLimit(short limit)
  {
    this.limit = limit;
  }

  public void setVaultPattern(String vaultPattern)
  {
    this.vaultPattern = vaultPattern;
  }

  public QueryIterator getIterator(Context context, StringList selects, short pageSize)
  {
    return new QueryIterator(find(context.businessObjects));
  }

  // The rows of the type set whose vault matches the pattern, at most the limit.
  List<String[]> find(List<String[]> rows)
  {
    return rows.stream()
        .filter(row -> row[0].equals(type) && ("*".equals(vaultPattern) || row[row.length - 1].equals(vaultPattern)))
        .limit(limit)
        .collect(Collectors.toList());
  }
}
