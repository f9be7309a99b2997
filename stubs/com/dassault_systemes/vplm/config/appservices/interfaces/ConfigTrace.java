// Stand-in for the platform's ConfigTrace: writes trace lines to standard error, indented by the
// number of TraceIn calls not yet balanced by a TraceOut.
package com.dassault_systemes.vplm.config.appservices.interfaces;

public class ConfigTrace
{
  private static int depth = 0;

  public static void TraceIn(String program, String method)
  {
    Trace(program, "> " + method);
    depth++;
  }

  public static void TraceOut(String program)
  {
    depth--;
    Trace(program, "<");
  }

  public static void Trace(String program, String message)
  {
    System.err.println("  ".repeat(depth) + "[" + program + "] " + message);
  }
}
