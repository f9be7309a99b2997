/*
 * Parses command-line style arguments and runs the CfgDynFiltering commands init, release,
 * releaseAll, print and printAll through MQL. For init, the gathered root paths and binaries are
 * first passed to the CfgDynFiltering program's init. Then a where clause is built, using two
 * existence probes and the mode, and a database filter named after the session is added with that
 * clause. release undoes both steps: it releases the program session, then deletes the filter.
 * mxMain folds each command's boolean result into one and returns it as the string "TRUE" or
 * "FALSE".
 */
import com.dassault_systemes.vplm.config.appservices.interfaces.ConfigTrace;
import com.dassault_systemes.vplm.config.utilities.FilterWhereClauseBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Factory class that is called as a proxy to create/init and delete Conceptual Filter.
 */
public class ConfigFilterFactory_mxJPO
{
  /**
   * Used both as the trace name and as the first argument of every "execute program" command built
   * below.
   */
  private final String _PRGM_NAME_CFGDYNFILTERING        = "CfgDynFiltering";

  /**
   * Constructor
   *
   * @param context : the eMatrix <code>Context</code> object
   * 		  args : not used
   */
  public ConfigFilterFactory_mxJPO(Context context, String[] args)
  {
  }

  /**
   * Commands are read in sequence from args, and each one consumes its own operands. For example,
   * {"release","A","print","B"} releases A and then prints B. Processing stops after the first
   * command that reports false. Unknown commands and malformed init options throw a
   * MatrixException.
   */
  public String mxMain (Context context, String[] args) throws Exception
  {
    ConfigTrace.TraceIn(_PRGM_NAME_CFGDYNFILTERING, "mxMain");

    String filterName = null;
    boolean success = true;
    String strCommand = null;
    String strMode = "default";
    List<String> listRootPaths = null;
    List<String> listBinaries = null;

    try
    {
      // With no arguments at all the call behaves like printAll.
      int count = args.length;
      if (0 == count)
      {
    	// CfgDynFiltering
        success &= printAll(context);
      }
      else
      {
        // The index is advanced inside the body, because each command consumes a different number
        // of arguments.
        for (int i=0; i < count && success; )
        {
          strCommand = args[i++];

          if ("init".equalsIgnoreCase(strCommand))
          {
        	// CfgDynFiltering init XXX [rootPath R] [binaries] [mode compatibility]
            filterName = args[i++];

            String argtype = null;

            // init consumes every remaining argument, so any command placed after init in the same
            // array is never reached.
            while (i < count)
            {
              // Keywords are matched case-insensitively. argtype records the last list keyword, so
              // the bare values that follow it are added to that list.
              if ("rootpath".equalsIgnoreCase(args[i]))
              {
                // Get Root Paths
                if (null != listRootPaths)
                {
                  ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
                  throw new MatrixException("Arg rootpath already defined");
                }
                // A keyword given twice is rejected rather than merged with the earlier list.
                listRootPaths = new ArrayList<>(count);
                argtype = args[i];
              }
              else if ("binary".equalsIgnoreCase(args[i]))
              {
                // Get Binaries
                if (null != listBinaries)
                {
                  ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
                  throw new MatrixException("Arg binary already defined");
                }
                listBinaries = new ArrayList<>();
                argtype = args[i];
              }
              else if ("mode".equalsIgnoreCase(args[i]))
              {
            	// The mode keyword consumes the next argument as its value. If that value is
            	// missing, the resulting ArrayIndexOutOfBoundsException is caught below. argtype
            	// is not reset here, so bare values after "mode m" still go to the previously
            	// opened list.
            	i++;
            	// Get mode
            	strMode = args[i];
              }
              else if (null != argtype)
              {
                // Example: {"init","F","rootpath","R1","R2","binary","B1"} gives root paths [R1,
                // R2] and binaries [B1].
                if ("rootpath".equalsIgnoreCase(argtype))
                {
                  // Add RootPath
                  listRootPaths.add(args[i]);
                }
                else if ("binary".equalsIgnoreCase(argtype))
                {
                  // Add Binary
                  listBinaries.add(args[i]);
                }
              }
              else if ((3 == count || 5 == count) && (null == listBinaries))
              {
                // Short form "<filterName> <binary> [mode <mode>]"
                listBinaries = Arrays.asList(args[i]);
              }
              else
              {
                // Reached for a bare value only when no rootpath or binary keyword came before it
                // and either there are neither 3 nor 5 arguments or the single binary is already
                // set. With 3 or 5 arguments, the first bare value becomes the single binary.
                ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
                // With exactly 3 or 5 arguments, a bare value and no binary yet, the earlier
                // branch takes it as the single binary. Examples are {"init","F","B"} or
                // {"init","F","B","mode","m"}.
                throw new MatrixException("Unexpected arg: "+args[i]);
              }

              // Steps past the keyword or value just handled. After "mode", i already points at
              // the mode value, so this skips it.
              ++i;
            }

            // A "binary" keyword followed by no value leaves an empty list, which is rejected. An
            // empty rootpath list is not checked here; init simply omits it.
            if ((null != listBinaries) && listBinaries.isEmpty())
            {
              ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
              throw new MatrixException("Unexpected binary arg without value");
            }

            success &= init(context, filterName, listRootPaths, listBinaries, strMode);
          }
          else if ("release".equalsIgnoreCase(strCommand))
          {
        	// CfgDynFiltering release XXX
            success &= release(context, args[i++]);
          }
          else if ("releaseAll".equalsIgnoreCase(strCommand))
          {
            // CfgDynFiltering releaseAll
            success &= releaseAll(context);
          }
          else if ("print".equalsIgnoreCase(strCommand))
          {
        	// CfgDynFiltering print XXX
            success &= print(context, args[i++]);
          }
          else if ("printAll".equalsIgnoreCase(strCommand))
          {
            // CfgDynFiltering printAll
            success &= printAll(context);
          }
          else
          {
            ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
            throw new MatrixException("Unknown command : " + strCommand);
          }
        }
      }
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      // Reached when a command lacks a required operand, such as init or release without a filter
      // name, or mode without a value. The exception is traced and then rethrown unchanged.
      ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "Wrong number of arguments for command : " + strCommand + " - " + e.toString().trim());
      ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
      throw e;
    }

    ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);

    return success ? "TRUE" : "FALSE";
  }

  /**
   * Returns true only if at least one VPMCfgInstanceConfiguration object exists in vault "vplm".
   * The result only feeds the where clause builder.
   */
  private boolean isThereAtLeastOneStaticMapping(Context iContext) throws MatrixException
  {
    ConfigTrace.TraceIn(_PRGM_NAME_CFGDYNFILTERING , "isThereAtLeastOneStaticMapping");
    boolean result = false;

    Query   query    = new Query();
    query.setBusinessObjectType("VPMCfgInstanceConfiguration");
    // Only existence matters, so the query stops after one hit.
    query.setObjectLimit((short)1);
    query.setVaultPattern("vplm");

    QueryIterator queryIterator = query.getIterator(iContext,new StringList(),(short)1);
    try
    {
      if(queryIterator.hasNext())
      {
        ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING , "There is at least one static mapping");
        result = true;
      }
    }
    finally
    {
      if(queryIterator != null)
      {
        queryIterator.close();
      }
    }

    ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
    return result;
  }

  /**
   * Same existence probe as above, but for relationships of type "Model Template" across all
   * vaults.
   */
  private boolean isThereAtLeastOneCompositionMatrixExists(Context iContext) throws MatrixException
  {
    ConfigTrace.TraceIn(_PRGM_NAME_CFGDYNFILTERING , "isThereAtLeastOneCompositionMatrixExists");
    boolean result = false;

    RelationshipQuery query = new RelationshipQuery();
    query.setRelationshipType ("Model Template");
    query.setObjectLimit((short)1);
    query.setVaultPattern("*");
    
    RelationshipQueryIterator queryIterator = query.getIterator(iContext,new StringList(),(short)1);
    try
    {
      if(queryIterator.hasNext())
      {
        ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING , "There is at least one composition matrix");
        result = true;
      }
    }
    finally
    {
      if(queryIterator != null)
      {
        queryIterator.close();
      }
    }

    ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
    return result;
  }

  /**
   * The program init runs before the where clause is built, and the filter is added only after
   * both succeed. Any failure throws rather than returning false, so success always stays true
   * here. strMode goes only to the where clause builder, not to the program.
   */
  private boolean init(Context context, String filterName, List<String> listRootPaths, List<String> listBinaries, String strMode) throws Exception
  {
    ConfigTrace.TraceIn(_PRGM_NAME_CFGDYNFILTERING, "init");

    boolean success = true;

    ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "filterName : " + filterName);

    MQLCommand mqlCommand = new MQLCommand();
    mqlCommand.open(context);
    try
    {
      // Test if there is at least one static mapping, in order to decide which filtering mode will be used
      boolean isThereAtLeastOneStaticMapping = isThereAtLeastOneStaticMapping(context);

      // Test if there is at least one composition matrix, in order to decide which filtering mode will be used
      boolean isThereAtLeastOneCompositionMatrixExists = isThereAtLeastOneCompositionMatrixExists(context);

      String strCmd = null;
      List<String> listMQLCmdArgs = new ArrayList<>();
      listMQLCmdArgs.add(_PRGM_NAME_CFGDYNFILTERING);
      listMQLCmdArgs.add("init");
      listMQLCmdArgs.add(filterName);

      if ((null != listRootPaths) && (!listRootPaths.isEmpty()))
      {
        listMQLCmdArgs.add("rootpath");
        listMQLCmdArgs.addAll(listRootPaths);
      }

      if ((null != listBinaries) && (!listBinaries.isEmpty()))
      {
        listMQLCmdArgs.add("binary");
        listMQLCmdArgs.addAll(listBinaries);
      }

      // One positional placeholder is built per argument, so values are passed separately rather
      // than spliced into the command text. Example: [CfgDynFiltering, init, F, binary, B] gives
      // "execute program $1 $2 $3 $4 $5;".
      strCmd = "execute program";
      for (int i=1; i<=listMQLCmdArgs.size(); i++) {
        strCmd += " $" + i;
      }
      strCmd += ";";

      // execute program init
      if(!mqlCommand.executeCommand(context, strCmd, listMQLCmdArgs))
      {
            ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
            throw new MatrixException("Execute program " + _PRGM_NAME_CFGDYNFILTERING + " init fail: " + mqlCommand.getError().trim());
      }

      String filterWhere = buildFilterWhereClause(context, filterName, listBinaries, isThereAtLeastOneStaticMapping, isThereAtLeastOneCompositionMatrixExists, strMode);

      ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "[CFG][Factory] Filter Where Clause : " + filterWhere);

      // The filter is named after the session and applies to relationships in both directions, for
      // any type, using the computed where clause.
      if (!mqlCommand.executeCommand(context, "add filter $1 appliesto rel both type $2 where $3", new String[]{filterName, "*", filterWhere}))
      {
        ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
        throw new MatrixException("Unable to add filter " + filterName + ": " + mqlCommand.getError().trim());
      }

      ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
    }
    finally
    {
      // The MQL session is closed even when a step above throws.
      mqlCommand.close(context);
    }

    return success;
  }
  
  /**
   * @param context the eMatrix <code>Context</code> object
   * @param filterName the filter name
   * @param listBinaries the list of binary names
   * @param isThereAtLeastOneStaticMapping boolean to know if there is at least one static mapping
   * @param isThereAtLeastOneCompositionMatrixExists boolean to know if there is at least one model template
   * @param strMode the compatibility mode
   * @return the where clause
   * @throws MatrixException if the where clause cannot be built
   */
  private String buildFilterWhereClause(Context context, String filterName, List<String> listBinaries, boolean isThereAtLeastOneStaticMapping, boolean isThereAtLeastOneCompositionMatrixExists, String strMode) throws MatrixException {
	// Gets the clause from the library, then replaces the %filterId% token with the input filter
	// id of the session registered under filterName in CfgDynFiltering_mxJPO._mapSessions. This is
	// called only after the program init has run for that name.
	String filterWhere = FilterWhereClauseBuilder.buildFilterWhereClause(context, filterName, listBinaries, isThereAtLeastOneStaticMapping, isThereAtLeastOneCompositionMatrixExists, strMode);
	
	if (filterWhere.contains("%filterId%")) {
      filterWhere = filterWhere.replaceAll("%filterId%", CfgDynFiltering_mxJPO._mapSessions.get(filterName).getInputFilterId(context));
	}
	
    return filterWhere;
  }

  /**
   * Both the program release and the filter deletion are attempted even if the first one fails.
   * Only the first error is thrown, after the MQL session is closed. It either throws or returns
   * true.
   */
  private boolean release(Context context, String filterName) throws MatrixException
  {
	ConfigTrace.TraceIn(_PRGM_NAME_CFGDYNFILTERING, "release");
	boolean success = true;
	MatrixException toBeThrown = null;
	MQLCommand mqlCommand = new MQLCommand();
	mqlCommand.open(context);
	// execute program release
	if(!mqlCommand.executeCommand(context, "execute program $1 $2 $3;",new String[] {_PRGM_NAME_CFGDYNFILTERING, "release", filterName}))
	{
      ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "Unable to release filter session " + filterName);
      toBeThrown = new MatrixException(mqlCommand.getError().trim());
	}
	if (!mqlCommand.executeCommand(context, "delete filter $1;", new String[] {filterName}))
	{
	  ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "Unable to delete filter " + filterName);
	  if (null == toBeThrown) {
        // The release executed first only the first error is catched
        toBeThrown = new MatrixException(mqlCommand.getError().trim());
      }
	}
	// Closed before the pending error is thrown, so the exception does not skip the cleanup.
	mqlCommand.close(context);
	if (null != toBeThrown)
	{
	  ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
	  throw toBeThrown;
	}
	ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
	return success;
  }

  /**
   * Unlike release, a failure here is reported as false instead of being thrown, which stops
   * mxMain's command loop.
   */
  private boolean releaseAll(Context context) throws MatrixException
  {
	ConfigTrace.TraceIn(_PRGM_NAME_CFGDYNFILTERING, "releaseAll");
	MQLCommand mqlCommand = new MQLCommand();
	mqlCommand.open(context);
	// execute program releaseAll
	boolean success = mqlCommand.executeCommand(context, "execute program $1 $2;",new String[] {_PRGM_NAME_CFGDYNFILTERING, "releaseAll"});
	mqlCommand.close(context);
	ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
	return success;
  }

  /**
   * No tracing here. A failed MQL execution simply yields false.
   */
  private boolean print(Context context, String filterName) throws Exception
  {
	MQLCommand mqlCommand = new MQLCommand();
	mqlCommand.open(context);
	// execute program print
	boolean success = mqlCommand.executeCommand(context, "execute program $1 $2 $3;",new String[] {_PRGM_NAME_CFGDYNFILTERING, "print", filterName});
	mqlCommand.close(context);
	return success;
  }

  /**
   * Shares the same pattern as print, and is also the default when mxMain receives no arguments.
   */
  private boolean printAll(Context context) throws Exception
  {
	MQLCommand mqlCommand = new MQLCommand();
	mqlCommand.open(context);
	// execute program printAll
	boolean success = mqlCommand.executeCommand(context, "execute program $1 $2;",new String[] {_PRGM_NAME_CFGDYNFILTERING, "printAll"});
	mqlCommand.close(context);
	return success;
  }
}
