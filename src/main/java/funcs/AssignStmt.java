/*
 * Checks that the target is a declared, mutable variable and that the value's type fits the
 * variable's type. At run time it evaluates the value and binds it in the current frame. DeclStmt
 * reuses this execute unchanged.
 */
package funcs;

import interpreter.Frame;

/**
 * {@code NAME = EXPR;}, which needs a mutable variable.
 */
public class AssignStmt extends Stmt {
   
   final String name;
   
   final Expr value;
   
   public AssignStmt(String name, Expr value, Location location) {
      super(location);
      this.name = name;
      this.value = value;
   }
   
   @Override
   void check(Scope scope) {
      
      VarDecl var = scope.getVar(name, location);
      if (!var.mutable)
         throw new ScriptException("Can't assign to immutable variable " + name + " at " + location);
      value.check(scope);
      Type.assertCompatible(value.typeOf(scope), var.type, location);
      
   }
   
   @Override
   final void execute(Frame frame) {
      Object result = value.evaluate(frame);
      frame.bind(name, result);
      // Bind has already retained the value, so dropping the evaluation's root here never lets a
      // pair's count reach zero in between.
      frame.removeTempRoot(result);
   }
   
}
