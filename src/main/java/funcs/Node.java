package funcs;

/**
 * A node of the syntax tree: a function, a declaration, a statement or an expression.
 */
abstract class Node {
   
   /**
    * Null for built-ins and the call to main, which have no place in the source.
    */
   final Location location;
   
   Node(Location location) {
      this.location = location;
   }
   
   /**
    * Checks this node statically; a declaration has nothing to check.
    */
   void check(Scope scope) {
   }
   
}
