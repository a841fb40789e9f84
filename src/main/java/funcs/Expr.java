package funcs;

import interpreter.Frame;

/**
 * Check runs before typeOf, which may rely on what check resolved.
 */
public abstract class Expr extends Node {
   
   Expr(Location location) {
      super(location);
   }
   
   /**
    * The static type of this expression, which check has accepted.
    */
   abstract Type typeOf(Scope scope);
   
   @Override
   abstract void check(Scope scope);
   
   /**
    * Returns the value, leaving it pushed on the frame; whoever takes it removes that root.
    */
   abstract Object evaluate(Frame frame);
   
}
