package funcs;

/**
 * The types of Quandary values. Programs write INT, REF and QTYPE; the others are the finer reference
 * types that Interpreter.classify reports under -et.
 */
public enum Type {
   
   QTYPE,
   INT(QTYPE),
   REF(QTYPE),
   LIST(REF),
   NON_NIL_REF(REF),
   /**
    * Two parents: a non-empty list is both a list and non-nil, so isBelow must search every path.
    */
   NON_EMPTY_LIST(LIST, NON_NIL_REF);
   
   private final Type[] parents;
   
   Type(Type... parents) {
      this.parents = parents;
   }
   
   /**
    * True if this type is the given one or lies below it.
    */
   final boolean isBelow(Type other) {
      
      // Recurses upward, e.g. NON_EMPTY_LIST reaches QTYPE through LIST, then REF.
      if (this == other)
         return true;
      for (Type parent : parents) {
         if (parent.isBelow(other))
            return true;
      }
      return false;
      
   }
   
   public static void assertCompatible(Type actual, Type expected, Location location) {
      
      if (!actual.isBelow(expected))
         throw new ScriptException("Expected type " + expected + " but found " + actual + " at " + location);
      
   }
   
}
