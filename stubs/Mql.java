// Stand-in for the host's MQL console: reads one MQL command a line from standard input, runs it on
// one in-memory Context and prints the result, or "Error: " and the message.
import java.io.BufferedReader;
import java.io.InputStreamReader;

import matrix.db.Context;
import matrix.db.MQLCommand;

public class Mql
{
  public static void main(String[] args) throws Exception
  {
    Context context = new Context();
    MQLCommand mqlCommand = new MQLCommand();
    mqlCommand.open(context);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; null != (line = in.readLine()); )
    {
      if (line.isBlank())
      {
        continue;
      }
      if (mqlCommand.executeCommand(context, line))
      {
        if (!mqlCommand.getResult().isEmpty())
        {
          System.out.println(mqlCommand.getResult());
        }
      }
      else
      {
        System.out.println("Error: " + mqlCommand.getError());
      }
    }
  }
}
