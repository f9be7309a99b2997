// Stand-in for the host's matrix.db.RelationshipQuery: finds connections of one type in the in-memory database.
package matrix.db;

import matrix.util.StringList;

public class RelationshipQuery extends Query
{
  public void setRelationshipType(String type)
  {
    this.type = type;
  }

  @Override
  public RelationshipQueryIterator getIterator(Context context, StringList selects, short pageSize)
  {
    return new RelationshipQueryIterator(find(context.connections));
  }
}
