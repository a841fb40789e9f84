package funcs;

import interpreter.Frame;
import interpreter.ManagedThread;

/**
 * A thread that evaluates one operand of a parallel operation, in a frame of its own whose parent is
 * the spawning frame.
 */
abstract class Subtask extends ManagedThread {
   
   private Expr operand;
   
   private Frame frame;
   
   Subtask(Expr operand, Frame parentFrame) {
      // The spawning thread is passed on to ManagedThread.
      super(ManagedThread.getCurrent());
      this.operand = operand;
      // A frame of its own keeps this operand's roots apart from its sibling's, while variables
      // are still found through the parent.
      frame = new Frame(parentFrame);
   }
   
   @Override
   public final Object compute() {
      return operand.evaluate(frame);
   }
   
   /**
    * Moves the root of the value from this subtask's frame to the given one.
    */
   final void moveRoot(Object value, Frame target) {
      // Added to the target before removal here, so the value is never left without a root in
      // between.
      target.addTempRoot(value);
      frame.removeTempRoot(value);
   }
   
}
