/*
 * Negates an int, or applies logical not, which gives 1 for zero and 0 otherwise; the operand must
 * be statically an int.
 */
package funcs;

import interpreter.Frame;

/**
 * {@code -EXPR} and {@code !EXPR} on ints.
 */
public final class UnaryExpr extends Expr {
   
   private String operator;
   
   private Expr operand;
   
   public UnaryExpr(String operator, Expr operand, Location location) {
      super(location);
      this.operator = operator;
      this.operand = operand;
   }
   
   @Override
   final Type typeOf(Scope scope) {
      return Type.INT;
   }
   
   @Override
   final void check(Scope scope) {
      operand.check(scope);
      Type.assertCompatible(operand.typeOf(scope), Type.INT, location);
   }
   
   @Override
   final Object evaluate(Frame frame) {
      
      // The operand is a Long and carries no root. Any operator other than - is treated as !, and
      // -Long.MIN_VALUE wraps to itself.
      long value = (Long) operand.evaluate(frame);
      if (operator.equals("-"))
         return -value;
      else
         return value == 0 ? 1L : 0L;
      
   }
   
}
