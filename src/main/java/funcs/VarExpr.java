package funcs;

import interpreter.Frame;

/**
 * A variable, or the name of a function, whose value is then the function's id.
 */
public final class VarExpr extends Expr {
   
   private String name;
   
   /**
    * The function the name stands for when no variable of that name is in scope.
    */
   private FuncDef func;
   
   public VarExpr(String name, Location location) {
      super(location);
      this.name = name;
   }
   
   @Override
   final Type typeOf(Scope scope) {
      // Function values are ints: the id.
      return func != null ? Type.INT : scope.getVar(name, location).type;
   }
   
   @Override
   final void check(Scope scope) {
      
      // A variable shadows a function of the same name; otherwise the name must be a variable.
      if (!scope.hasVar(name) && scope.hasFunc(name))
         func = scope.getFunc(name, location);
      else
         scope.getVar(name, location);
      
   }
   
   @Override
   final Object evaluate(Frame frame) {
      
      // Frame.get also searches parent frames.
      Object value = func != null ? (Object) func.id : frame.get(name);
      // Rooted as evaluate requires; for an int this does nothing.
      frame.addTempRoot(value);
      return value;
      
   }
   
}
