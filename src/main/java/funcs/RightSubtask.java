package funcs;

import interpreter.Frame;

/**
 * Evaluates the right operand of a parallel operation.
 */
public final class RightSubtask extends Subtask {
   
   /**
    * Subtask does the evaluation; this only marks the operand.
    */
   RightSubtask(Expr operand, Frame parentFrame) {
      super(operand, parentFrame);
   }
   
}
