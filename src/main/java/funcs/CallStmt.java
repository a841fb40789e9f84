/*
 * Runs a function call for its effects alone.
 */
package funcs;

import interpreter.Frame;

/**
 * A call whose result is dropped.
 */
public final class CallStmt extends Stmt {
   
   private FuncCall call;
   
   public CallStmt(FuncCall call, Location location) {
      super(location);
      this.call = call;
   }
   
   @Override
   final void check(Scope scope) {
      call.check(scope);
   }
   
   @Override
   final void execute(Frame frame) {
      // The result comes back pushed on the frame, so its root is removed at once; an unused pair
      // is then released.
      frame.removeTempRoot(call.evaluate(frame));
   }
   
}
