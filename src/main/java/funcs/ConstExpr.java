package funcs;

import interpreter.Frame;

/**
 * An integer literal or nil.
 */
public final class ConstExpr extends Expr {
   
   private Object value;
   
   private Type type;
   
   public ConstExpr(Object value, Type type, Location location) {
      super(location);
      this.value = value;
      this.type = type;
   }
   
   @Override
   final Type typeOf(Scope scope) {
      return type;
   }
   
   /**
    * A literal needs no checking.
    */
   @Override
   final void check(Scope scope) {
   }
   
   /**
    * Nothing is pushed, so a caller's removeTempRoot on an int or nil does nothing.
    */
   @Override
   final Object evaluate(Frame frame) {
      // an integer or nil needs no root
      return value;
   }
   
}
