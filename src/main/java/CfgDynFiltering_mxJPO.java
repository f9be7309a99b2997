/*
 * Keeps named filter sessions in a static, insertion-ordered map that lives as long as the class
 * and is shared by every instance. mxMain reads a command word from args[0], matched without
 * regard to case, and dispatches to init, release, releaseAll, print or printAll. init parses the
 * words after the name into root paths and binaries, and it refuses a name that is already held.
 * release and print look the session up through getSession, which throws when the session is
 * missing. Each call sits inside a trace in/out pair, and any command that does not throw returns
 * TRUE.
 */
import com.dassault_systemes.vplm.config.appservices.interfaces.ConfigTrace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Program that keeps the filter sessions that ConfigFilterFactory creates, releases and prints.
 */
public class CfgDynFiltering_mxJPO
{
  private static final String _PRGM_NAME_CFGDYNFILTERING = "CfgDynFiltering";

  /** Filter name -> its filter session */
  public static final Map<String, FilterSession> _mapSessions = new LinkedHashMap<>();

  /**
   * A filter session: its name, root paths, binaries and an input filter id of its own.
   */
  public static class FilterSession
  {
    private final String name;
    /**
     * The lists are kept by reference, not copied; init passes fresh lists that nothing else
     * holds.
     */
    private final List<String> rootPaths;
    private final List<String> binaries;
    /**
     * A new random id is drawn for each session, so a name that is released and created again gets
     * a different id.
     */
    private final String inputFilterId = UUID.randomUUID().toString();

    FilterSession(String name, List<String> rootPaths, List<String> binaries)
    {
      this.name = name;
      this.rootPaths = rootPaths;
      this.binaries = binaries;
    }

    /**
     * The context is ignored; the id stays fixed for the session's life.
     */
    public String getInputFilterId(Context context)
    {
      return inputFilterId;
    }

    @Override
    public String toString()
    {
      // For example, name F1, root paths [R1] and binaries [B1, B2] give "F1 inputFilterId <id>
      // rootpath [R1] binary [B1, B2]".
      return name + " inputFilterId " + inputFilterId + " rootpath " + rootPaths + " binary " + binaries;
    }
  }

  /**
   * Constructor
   *
   * @param context : the host's <code>Context</code> object
   * 		  args : not used
   */
  public CfgDynFiltering_mxJPO(Context context, String[] args)
  {
  }

  public String mxMain(Context context, String[] args) throws Exception
  {
    // The call is placed before the try so that the TraceOut in finally pairs with it even when a
    // command throws.
    ConfigTrace.TraceIn(_PRGM_NAME_CFGDYNFILTERING, "mxMain");
    try
    {
      // Empty args throw ArrayIndexOutOfBoundsException here; release and print read only args[1],
      // so any later words are ignored.
      String strCommand = args[0];
      if ("init".equalsIgnoreCase(strCommand))
      {
        // CfgDynFiltering init XXX [rootpath R...] [binary B...]
        init(args);
      }
      else if ("release".equalsIgnoreCase(strCommand))
      {
        // CfgDynFiltering release XXX
        _mapSessions.remove(getSession(args[1]).name);
      }
      else if ("releaseAll".equalsIgnoreCase(strCommand))
      {
        _mapSessions.clear();
      }
      else if ("print".equalsIgnoreCase(strCommand))
      {
        // CfgDynFiltering print XXX
        System.out.println(getSession(args[1]));
      }
      else if ("printAll".equalsIgnoreCase(strCommand))
      {
        _mapSessions.values().forEach(System.out::println);
      }
      else
      {
        throw new MatrixException("Unknown command : " + strCommand);
      }
    }
    finally
    {
      ConfigTrace.TraceOut(_PRGM_NAME_CFGDYNFILTERING);
    }
    // Reached only when no command has thrown.
    return "TRUE";
  }

  /**
   * The lookup matches the exact name, case included; an unknown name throws "No filter session
   * NAME" instead of doing nothing.
   */
  private FilterSession getSession(String filterName) throws MatrixException
  {
    FilterSession session = _mapSessions.get(filterName);
    if (null == session)
    {
      throw new MatrixException("No filter session " + filterName);
    }
    return session;
  }

  private void init(String[] args) throws MatrixException
  {
    String filterName = args[1];
    // The duplicate check runs before parsing, so a name that is already taken fails even when the
    // rest of the args are malformed.
    if (_mapSessions.containsKey(filterName))
    {
      throw new MatrixException("Filter session " + filterName + " already exists");
    }

    List<String> listRootPaths = new ArrayList<>();
    List<String> listBinaries = new ArrayList<>();
    // Stays null until the first keyword, so a value before any keyword is rejected; for example,
    // "init F1 B1" throws "Unexpected arg: B1".
    List<String> listCurrent = null;
    for (int i = 2; i < args.length; i++)
    {
      if ("rootpath".equalsIgnoreCase(args[i]))
      {
        listCurrent = listRootPaths;
      }
      else if ("binary".equalsIgnoreCase(args[i]))
      {
        listCurrent = listBinaries;
      }
      else if (null != listCurrent)
      {
        // Keywords may repeat and values keep appending, and any other word is taken as a value:
        // "binary B1 mode x" gives binaries [B1, mode, x].
        listCurrent.add(args[i]);
      }
      else
      {
        throw new MatrixException("Unexpected arg: " + args[i]);
      }
    }

    ConfigTrace.Trace(_PRGM_NAME_CFGDYNFILTERING, "init filter session " + filterName);
    // The session is stored only after every arg has parsed, so a failing init leaves the map as
    // it was.
    _mapSessions.put(filterName, new FilterSession(filterName, listRootPaths, listBinaries));
  }
}
