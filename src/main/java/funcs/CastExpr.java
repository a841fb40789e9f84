/*
 * Typing gives the written type without comparing it to the operand's type. At run time the value
 * is classified, and the program exits with code 3 if that type doesn't lie at or below the target
 * type.
 */
package funcs;

import interpreter.Frame;
import interpreter.Interpreter;

/**
 * {@code (TYPE) EXPR}, checked when it runs.
 */
public final class CastExpr extends Expr {
   
   private Type type;
   
   private Expr expr;
   
   public CastExpr(Type type, Expr expr, Location location) {
      super(location);
      this.type = type;
      this.expr = expr;
   }
   
   @Override
   final Type typeOf(Scope scope) {
      return type;
   }
   
   @Override
   final void check(Scope scope) {
      expr.check(scope);
   }
   
   @Override
   final Object evaluate(Frame frame) {
      
      // The value stays pushed: the cast hands it on.
      Object value = expr.evaluate(frame);
      Type actual = Interpreter.current().classify(value);
      // For example, a Q variable holding 6 cast to Ref fails here, as the language test checks.
      if (!actual.isBelow(type))
         Interpreter.exitWithMessage("Failed cast from " + actual + " to " + type + " at " + location, 3);
      return value;
      
   }
   
}
