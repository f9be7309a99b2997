// Stand-in for the host's matrix.db.MQLCommand: runs the few MQL commands that this project uses
// against the in-memory database of a Context.
package matrix.db;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.util.MatrixException;

/**
 * Splits the command into words, replacing each unquoted $n by the nth extra argument, picks a
 * handler by the first two words, and keeps the output or the failure message in fields that
 * getResult and getError read until the next call.
 */
public class MQLCommand
{
  // A quoted word, or a run of characters that are neither white space, ';' nor quotes.
  private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|'([^']*)'|[^\\s;\"']+");

  private String result = "";
  private String error = "";

  public void open(Context context)
  {
    // Nothing to open: the database lives in the Context.
  }

  public void close(Context context)
  {
    // Nothing to close.
  }

  public boolean executeCommand(Context context, String command, String... args)
  {
    return executeCommand(context, command, Arrays.asList(args));
  }

  public boolean executeCommand(Context context, String command, List<String> args)
  {
    result = "";
    error = "";
    try
    {
      result = run(context, words(command, args), command);
      return true;
    }
    catch (InvocationTargetException e)
    {
      error = String.valueOf(e.getCause().getMessage());
    }
    catch (Exception e)
    {
      error = String.valueOf(e.getMessage());
    }
    return false;
  }

  public String getResult()
  {
    return result;
  }

  public String getError()
  {
    return error;
  }

  private static List<String> words(String command, List<String> args)
  {
    List<String> words = new ArrayList<>();
    Matcher matcher = WORD.matcher(command);
    while (matcher.find())
    {
      String quoted = null != matcher.group(1) ? matcher.group(1) : matcher.group(2);
      String word = null != quoted ? quoted : matcher.group();
      if (null == quoted && word.matches("\\$\\d+"))
      {
        word = args.get(Integer.parseInt(word.substring(1)) - 1);
      }
      words.add(word);
    }
    return words;
  }

  private static String run(Context context, List<String> w, String command) throws Exception
  {
    String verb = w.size() < 3 ? "" : (w.get(0) + " " + w.get(1)).toLowerCase();
    int size = w.size();
    if ("execute program".equals(verb))
    {
      // The host's way to run a JPO: NAME_mxJPO, built with (Context, String[]), then mxMain.
      Class<?> program = Class.forName(w.get(2) + "_mxJPO");
      String[] programArgs = w.subList(3, size).toArray(new String[0]);
      Object instance = program.getConstructor(Context.class, String[].class).newInstance(context, programArgs);
      Object value = program.getMethod("mxMain", Context.class, String[].class).invoke(instance, context, programArgs);
      return null == value ? "" : value.toString();
    }
    if ("add filter".equals(verb) && 10 == size && "where".equalsIgnoreCase(w.get(8)))
    {
      if (null != context.filters.putIfAbsent(w.get(2), w.get(9)))
      {
        throw new MatrixException("Filter '" + w.get(2) + "' already exists");
      }
      return "";
    }
    if (("delete filter".equals(verb) || "print filter".equals(verb)) && 3 == size)
    {
      String where = "delete filter".equals(verb) ? context.filters.remove(w.get(2)) : context.filters.get(w.get(2));
      if (null == where)
      {
        throw new MatrixException("Filter '" + w.get(2) + "' does not exist");
      }
      return "delete filter".equals(verb) ? "" : where;
    }
    if ("add bus".equals(verb) && 7 == size && "vault".equalsIgnoreCase(w.get(5)))
    {
      context.businessObjects.add(new String[] {w.get(2), w.get(3), w.get(4), w.get(6)});
      return "";
    }
    if ("add connection".equals(verb) && 11 == size && "from".equalsIgnoreCase(w.get(3)) && "to".equalsIgnoreCase(w.get(7)))
    {
      String[] from = find(context, w.subList(4, 7));
      find(context, w.subList(8, 11));
      // The connection lies in its from-object's vault.
      context.connections.add(new String[] {w.get(2), from[3]});
      return "";
    }
    // Any other form falls through to here, including ones that only add a clause such as a
    // policy, though the host's MQL accepts far more commands and options.
    throw new MatrixException("Unknown command: " + command);
  }

  private static String[] find(Context context, List<String> typeNameRevision)
  {
    return context.businessObjects.stream()
        .filter(object -> Arrays.asList(object).subList(0, 3).equals(typeNameRevision))
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException("Business object '" + String.join(" ", typeNameRevision) + "' does not exist"));
  }
}
