package funcs;

/**
 * A variable, a parameter or a function header.
 */
public final class VarDecl extends Node {
   
   final String name;
   
   final Type type;
   
   /**
    * A variable can be assigned only if mutable; for a function header this is the function's
    * flag.
    */
   final boolean mutable;
   
   public VarDecl(String name, Type type, boolean mutable, Location location) {
      super(location);
      this.name = name;
      this.type = type;
      this.mutable = mutable;
   }
   
}
