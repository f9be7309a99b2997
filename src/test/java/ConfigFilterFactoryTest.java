/*
 * Drives ConfigFilterFactory_mxJPO through mxMain with command words and checks two kinds of
 * state: the static session map of CfgDynFiltering_mxJPO, and the filters in the Context, which
 * are read back with the MQL command print filter. The helpers build on one another: run executes
 * commands, printed captures what they write to standard output, clause returns a new filter's
 * where clause with the session id masked, and assertFails expects a MatrixException with an exact
 * message. The session map is static and so is cleared after each test, while the Context is a
 * field of the test instance.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConfigFilterFactoryTest
{
  /**
   * Under JUnit's default per-method lifecycle each test gets a new instance and so an empty
   * Context; only the static map needs clearing.
   */
  private final Context context = new Context();

  @AfterEach
  void releaseSessions()
  {
    CfgDynFiltering_mxJPO._mapSessions.clear();
  }

  private String run(String... args) throws Exception
  {
    // The factory is constructed and run with the same args array.
    return new ConfigFilterFactory_mxJPO(context, args).mxMain(context, args);
  }

  /**
   * Returns the command object so that the caller can read getResult or getError; the boolean that
   * executeCommand returns is ignored.
   */
  private MQLCommand mql(String command, String... args)
  {
    MQLCommand mqlCommand = new MQLCommand();
    mqlCommand.open(context);
    mqlCommand.executeCommand(context, command, args);
    return mqlCommand;
  }

  private String id(String filterName)
  {
    // Throws NullPointerException when the filter has no session.
    return CfgDynFiltering_mxJPO._mapSessions.get(filterName).getInputFilterId(context);
  }

  // What print writes on standard output while the factory runs args.
  private List<String> printed(String... args) throws Exception
  {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Auto-flush makes each println reach the buffer before it is read.
    System.setOut(new PrintStream(buffer, true));
    try
    {
      assertEquals("TRUE", run(args));
    }
    finally
    {
      // Restored in finally, so a failing run does not leave standard output redirected for later
      // tests.
      System.setOut(out);
    }
    return buffer.toString().lines().toList();
  }

  // The where clause of a new filter, with its session's id written ID.
  private String clause(String... initArgs) throws Exception
  {
    assertEquals("TRUE", run(initArgs));
    String where = mql("print filter $1", initArgs[1]).getResult();
    // Ensures the factory replaced the placeholder with a real id.
    assertFalse(where.contains("%filterId%"));
    // Masking the random id makes the clauses of different sessions comparable.
    return where.replace(id(initArgs[1]), "ID");
  }

  private void assertFails(String message, String... args)
  {
    assertEquals(message, assertThrows(MatrixException.class, () -> run(args)).getMessage());
  }

  @Test
  void initKeywordFormRegistersSessionAndAddsFilter() throws Exception
  {
    // The mode words come after the binaries, and the filter's clause holds the binaries joined by
    // a comma.
    assertEquals("TRUE", run("init", "F1", "rootpath", "R1", "binary", "B1", "B2", "mode", "compatibility"));
    assertTrue(printed("print", "F1").get(0).endsWith("rootpath [R1] binary [B1, B2]"));
    assertTrue(mql("print filter $1", "F1").getResult().contains("B1,B2"));
  }

  @Test
  void initShortFormTakesTheBinary() throws Exception
  {
    // With a single bare word after the name, the factory takes it as the binary.
    assertEquals("TRUE", run("init", "F1", "B1"));
    assertTrue(printed("print", "F1").get(0).endsWith("rootpath [] binary [B1]"));
  }

  @Test
  void releaseRemovesSessionAndFilter() throws Exception
  {
    run("init", "F1", "B1");
    assertEquals("TRUE", run("release", "F1"));
    assertFalse(CfgDynFiltering_mxJPO._mapSessions.containsKey("F1"));
    // release also deletes the filter, so printing it fails.
    assertEquals("Filter 'F1' does not exist", mql("print filter $1", "F1").getError());
  }

  @Test
  void releaseAllRemovesEverySession() throws Exception
  {
    run("init", "F1", "B1");
    run("init", "F2", "B2");
    assertEquals("TRUE", run("releaseAll"));
    assertTrue(CfgDynFiltering_mxJPO._mapSessions.isEmpty());
  }

  @Test
  void printWritesTheSession() throws Exception
  {
    run("init", "F1", "rootpath", "R1", "binary", "B1");
    assertEquals(List.of("F1 inputFilterId " + id("F1") + " rootpath [R1] binary [B1]"), printed("print", "F1"));
  }

  @Test
  void printAllAndNoArgumentsWriteEverySession() throws Exception
  {
    run("init", "F1", "B1");
    run("init", "F2", "B2");
    List<String> all = printed("printAll");
    assertEquals(2, all.size());
    assertTrue(all.get(1).startsWith("F2 inputFilterId " + id("F2")));
    // A call with no arguments must print the same lines as printAll.
    assertEquals(all, printed());
  }

  @Test
  void commandsInOneCallRunInOrder() throws Exception
  {
    run("init", "F1", "B1");
    // print writes one line, release removes F1, and then printAll writes nothing, so the total of
    // 1 shows that the commands ran in order.
    assertEquals(1, printed("print", "F1", "release", "F1", "printAll").size());
  }

  @Test
  void whereClauseFollowsMappingsMatricesAndMode() throws Exception
  {
    String none = clause("init", "F0", "B1");
    mql("add bus $1 $2 $3 vault $4", "VPMCfgInstanceConfiguration", "IC0", "A", "other");
    // An instance configuration in vault other, with no connection, leaves the clause unchanged.
    assertEquals(none, clause("init", "F1", "B1"));

    mql("add bus $1 $2 $3 vault $4", "Product", "P0", "A", "other");
    mql("add connection $1 from $2 $3 $4 to $5 $6 $7", "Model Template", "Product", "P0", "A", "VPMCfgInstanceConfiguration", "IC0", "A");
    // Connecting a Product to that configuration through Model Template adds a term that holds the
    // session id.
    String matrix = clause("init", "F2", "B1");
    assertTrue(matrix.contains("ID"));
    assertNotEquals(none, matrix);

    mql("add bus $1 $2 $3 vault $4", "VPMCfgInstanceConfiguration", "IC1", "A", "vplm");
    // An instance configuration in vault vplm changes the clause once more.
    String mapping = clause("init", "F3", "B1");
    assertNotEquals(matrix, mapping);
    // compatibility mode must give a clause different from the default mode.
    assertNotEquals(mapping, clause("init", "F4", "B1", "mode", "compatibility"));
    assertFails("Unknown mode: foo", "init", "F5", "B1", "mode", "foo");
  }

  @Test
  void malformedArgumentsFail()
  {
    assertFails("Arg rootpath already defined", "init", "F1", "rootpath", "R1", "rootpath", "R2");
    assertFails("Arg binary already defined", "init", "F1", "binary", "B1", "binary", "B2");
    assertFails("Unexpected binary arg without value", "init", "F1", "binary");
    // Only one bare word is accepted, so the second one fails.
    assertFails("Unexpected arg: B1", "init", "F1", "B1", "B2");
    assertFails("Unknown command : foo", "foo");
    assertThrows(ArrayIndexOutOfBoundsException.class, () -> run("init"));
    // "mode" with no value runs past the end of args.
    assertThrows(ArrayIndexOutOfBoundsException.class, () -> run("init", "F1", "mode"));
    // No failed init may leave a session behind.
    assertTrue(CfgDynFiltering_mxJPO._mapSessions.isEmpty());
  }

  @Test
  void releaseWithoutSessionThrowsTheSessionErrorAndStillDeletesTheFilter() throws Exception
  {
    run("init", "F1", "B1");
    // Runs CfgDynFiltering's release directly, which drops the session but keeps the filter.
    mql("execute program $1 $2 $3", "CfgDynFiltering", "release", "F1");
    assertFails("No filter session F1", "release", "F1");
    // The factory's release throws the session error yet still deletes the filter.
    assertFalse(mql("print filter $1", "F1").getError().isEmpty());
  }

  @Test
  void initOfANameWithASessionFails() throws Exception
  {
    run("init", "F1", "B1");
    // The factory prefixes CfgDynFiltering's message with the failing program and command.
    assertFails("Execute program CfgDynFiltering init fail: Filter session F1 already exists", "init", "F1", "B1");
  }
}
