// Stand-in for the platform's FilterWhereClauseBuilder: composes the where clause of the filter
// that the factory's init adds on relationships.
package com.dassault_systemes.vplm.config.utilities;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public class FilterWhereClauseBuilder
{
  public static String buildFilterWhereClause(Context context, String filterName, List<String> binaries, boolean staticMapping, boolean compositionMatrix, String mode) throws MatrixException
  {
    // In mode default a relationship must pass every term; in mode compatibility, one is enough.
    String join;
    if ("default".equals(mode))
    {
      join = " && ";
    }
    else if ("compatibility".equals(mode))
    {
      join = " || ";
    }
    else
    {
      throw new MatrixException("Unknown mode: " + mode);
    }

    // %filterId% names the filter's session; the factory replaces it with the session's input filter id.
    List<String> terms = new ArrayList<>();
    if (staticMapping)
    {
      terms.add("staticmapping[%filterId%] == TRUE");
    }
    if (compositionMatrix)
    {
      terms.add("compositionmatrix[%filterId%] == TRUE");
    }
    if (null != binaries)
    {
      terms.add("binary matchlist '" + String.join(",", binaries) + "' ','");
    }
    // With no term every relationship is kept.
    return terms.isEmpty() ? "TRUE" : String.join(join, terms);
  }
}
