/*
 * Statically requires a reference. At run time it evaluates the reference, drops its temporary
 * root and passes the pointer to the interpreter's free.
 */
package funcs;

import interpreter.Frame;
import interpreter.HeapPointer;
import interpreter.Interpreter;

/**
 * {@code free EXPR;}, which hands the pair back to the memory manager.
 */
public final class FreeStmt extends Stmt {
   
   private Expr value;
   
   public FreeStmt(Expr value, Location location) {
      super(location);
      this.value = value;
   }
   
   @Override
   final void check(Scope scope) {
      value.check(scope);
      Type.assertCompatible(value.typeOf(scope), Type.REF, location);
   }
   
   @Override
   final void execute(Frame frame) {
      Object pair = value.evaluate(frame);
      // The root is removed before freeing, so the frame keeps no count for a cell already handed
      // back.
      frame.removeTempRoot(pair);
      Interpreter.current().free((HeapPointer) pair);
   }
   
}
