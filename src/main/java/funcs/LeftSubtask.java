package funcs;

import interpreter.Frame;

/**
 * Evaluates the left operand of a parallel operation.
 */
public final class LeftSubtask extends Subtask {
   
   /**
    * Subtask does the evaluation; this only marks the operand.
    */
   LeftSubtask(Expr operand, Frame parentFrame) {
      super(operand, parentFrame);
   }
   
}
