package funcs;

/**
 * {@code [mutable] TYPE NAME = EXPR;}: declares the variable, then assigns it.
 */
public final class DeclStmt extends AssignStmt {
   
   private VarDecl var;
   
   /**
    * Execution is inherited from AssignStmt, which binds the value in the current frame.
    */
   public DeclStmt(VarDecl var, Expr value, Location location) {
      super(var.name, value, location);
      this.var = var;
   }
   
   @Override
   final void check(Scope scope) {
      // The initializer is checked before the variable is in scope.
      value.check(scope);
      Type.assertCompatible(value.typeOf(scope), var.type, location);
      // Defined only after its initializer is checked, so that initializer cannot use it.
      scope.defineVar(var);
   }
   
}
