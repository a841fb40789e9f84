package interpreter;

/**
 * Carries a function's return value from its return statement to the call.
 */
public final class ReturnException extends RuntimeException {

  private final Object value;

  public ReturnException(Object value) {
    // No stack trace: this is how every call ends.
    super(null, null, false, false);
    this.value = value;
  }

  /**
   * The returned value, still rooted in the frame that evaluated it.
   */
  public final Object getValue() {
    return value;
  }
}
