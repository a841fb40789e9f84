/*
 * Requires an int condition and runs the then branch when the condition is non-zero, otherwise the
 * optional else branch.
 */
package funcs;

import interpreter.Frame;

/**
 * {@code if (EXPR) STMT [else STMT]}; a non-zero condition is true.
 */
public final class IfStmt extends Stmt {
   
   private Expr condition;
   
   private Stmt thenStmt;
   
   private Stmt elseStmt;
   
   public IfStmt(Expr condition, Stmt thenStmt, Stmt elseStmt, Location location) {
      super(location);
      this.condition = condition;
      this.thenStmt = thenStmt;
      this.elseStmt = elseStmt;
   }
   
   @Override
   final void check(Scope scope) {
      
      condition.check(scope);
      Type.assertCompatible(condition.typeOf(scope), Type.INT, location);
      // Each branch gets its own nested scope, so a declaration in one branch is seen neither by
      // the other branch nor after the if.
      thenStmt.check(new Scope(scope));
      if (elseStmt != null)
         elseStmt.check(new Scope(scope));
      
   }
   
   @Override
   final void execute(Frame frame) {
      
      // The condition is statically an int, a Long, so addTempRoot held no root on it and none has
      // to be removed.
      if ((Long) condition.evaluate(frame) != 0)
         thenStmt.execute(frame);
      else if (elseStmt != null)
         elseStmt.execute(frame);
      
   }
   
}
