package jcraft.jzlib;

/**
 * ZStreamException is the exception class thrown when an error was
 * detected during deflate/inflate operation.
 */
public class ZStreamException extends java.io.IOException{
  /**
   * Constructs a new ZStreamException.
   */
  public ZStreamException() {
    // Leaves the detail message unset, so getMessage() returns null.
    super();
  }

  /**
   * Constructs a new ZStreamException with the specified detail message.
   *
   * @param s the detail message
   */
  public ZStreamException(String s) {
    super(s);
  }
}
