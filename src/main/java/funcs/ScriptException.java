package funcs;

/**
 * A static checking error.
 */
public final class ScriptException extends RuntimeException {
   
   /**
    * Tests expect it reported as a static checking error with exit code 2.
    */
   public ScriptException(String message) {
      super(message);
   }
   
}
