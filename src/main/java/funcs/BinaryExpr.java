package funcs;

import interpreter.Frame;
import interpreter.HeapPointer;
import interpreter.Interpreter;

/**
 * A binary operation: arithmetic, comparisons and logic on ints, giving 1 or 0 for true and false,
 * and {@code .}, which makes a pair.
 */
public final class BinaryExpr extends Expr {
   
   final Expr left;
   
   private String operator;
   
   final Expr right;
   
   public BinaryExpr(Expr left, String operator, Expr right, Location location) {
      super(location);
      this.left = left;
      this.operator = operator;
      this.right = right;
   }
   
   @Override
   final Type typeOf(Scope scope) {
      return operator.equals(".") ? Type.REF : Type.INT;
   }
   
   @Override
   final void check(Scope scope) {
      
      left.check(scope);
      right.check(scope);
      // A pair holds values of any type; every other operator takes ints.
      if (!operator.equals(".")) {
         Type.assertCompatible(left.typeOf(scope), Type.INT, location);
         Type.assertCompatible(right.typeOf(scope), Type.INT, location);
      }
      
   }
   
   @Override
   final Object evaluate(Frame frame) {
      Object leftValue = left.evaluate(frame);
      // The left operand is always evaluated before the right.
      return apply(leftValue, right.evaluate(frame), frame);
   }
   
   /**
    * Applies the operator to two values pushed on the frame, and takes their roots.
    */
   final Object apply(Object leftValue, Object rightValue, Frame frame) {
      
      if (operator.equals(".")) {
         // The new pair is rooted before the operands' roots are dropped, so apply takes over the
         // roots its callers pushed.
         HeapPointer pair = Interpreter.current().cons(leftValue, rightValue, frame);
         frame.addTempRoot(pair);
         frame.removeTempRoot(leftValue);
         frame.removeTempRoot(rightValue);
         return pair;
      }
      // Check has made both operands ints, boxed as Long; a pair would fail this cast.
      long a = (Long) leftValue;
      long b = (Long) rightValue;
      switch (operator) {
         // Arithmetic wraps on overflow as Java long does; there is no division operator.
         case "+": return a + b;
         case "-": return a - b;
         case "*": return a * b;
         case "==": return a == b ? 1L : 0L;
         case "!=": return a != b ? 1L : 0L;
         case "<": return a < b ? 1L : 0L;
         case "<=": return a <= b ? 1L : 0L;
         case ">": return a > b ? 1L : 0L;
         case ">=": return a >= b ? 1L : 0L;
         // Both operands are already evaluated, so && and || never short-circuit.
         case "&&": return a != 0 && b != 0 ? 1L : 0L;
         // Any operator not matched above is taken as ||.
         default: return a != 0 || b != 0 ? 1L : 0L;
      }
      
   }
   
}
