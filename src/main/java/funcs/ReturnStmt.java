package funcs;

import interpreter.Frame;
import interpreter.ReturnException;

/**
 * {@code return EXPR;}, which ends the call with the value pushed on the callee's frame.
 */
public final class ReturnStmt extends Stmt {
   
   private Expr value;
   
   public ReturnStmt(Expr value, Location location) {
      super(location);
      this.value = value;
   }
   
   @Override
   final void check(Scope scope) {
      value.check(scope);
      // The value must fit the return type of the function that owns the scope.
      Type.assertCompatible(value.typeOf(scope), scope.owner.header.type, location);
   }
   
   @Override
   final void execute(Frame frame) {
      // The value stays rooted in this frame while the exception carries it to the call.
      throw new ReturnException(value.evaluate(frame));
   }
   
}
