// Stand-in for the host's matrix.db.Context: one connection to an in-memory database.
package matrix.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Context
{
  // Each row starts with its type and ends with its vault: objects are {type, name, revision, vault},
  // connections {type, vault}.
  final List<String[]> businessObjects = new ArrayList<>();
  final List<String[]> connections = new ArrayList<>();
  // Filter name -> where clause
  final Map<String, String> filters = new HashMap<>();
}
