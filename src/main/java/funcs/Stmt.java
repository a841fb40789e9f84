/*
 * Base of statements: each is checked against a scope, then executed on a frame.
 */
package funcs;

import interpreter.Frame;

public abstract class Stmt extends Node {
   
   Stmt(Location location) {
      super(location);
   }
   
   @Override
   abstract void check(Scope scope);
   
   abstract void execute(Frame frame);
   
}
