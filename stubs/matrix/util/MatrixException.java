// Stand-in for the host's matrix.util.MatrixException: an exception with a message.
package matrix.util;

public class MatrixException extends Exception
{
  public MatrixException(String message)
  {
    super(message);
  }
}
