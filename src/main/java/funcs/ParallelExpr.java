package funcs;

import interpreter.Frame;
import interpreter.ManagedThread;

/**
 * {@code [ A OP B ]}: A and B are evaluated in parallel, then OP is applied as for {@code A OP B}.
 */
public final class ParallelExpr extends Expr {
   
   private BinaryExpr operation;
   
   public ParallelExpr(BinaryExpr operation, Location location) {
      super(location);
      this.operation = operation;
   }
   
   @Override
   final Type typeOf(Scope scope) {
      return operation.typeOf(scope);
   }
   
   @Override
   final void check(Scope scope) {
      operation.check(scope);
   }
   
   @Override
   final Object evaluate(Frame frame) {
      
      // Each subtask's frame has this frame as parent, so both operands see its variables.
      LeftSubtask left = new LeftSubtask(operation.left, frame);
      RightSubtask right = new RightSubtask(operation.right, frame);
      Object[] values = ManagedThread.getCurrent().runBoth(left, right);
      // Each result is rooted here before its subtask's frame drops it, as apply expects values
      // pushed on this frame.
      left.moveRoot(values[0], frame);
      right.moveRoot(values[1], frame);
      return operation.apply(values[0], values[1], frame);
      
   }
   
}
