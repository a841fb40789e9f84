/*
 * Runs its statements in order. Checking gives them a nested scope, so their declarations end with
 * the block, but execution uses the enclosing frame.
 */
package funcs;

import interpreter.Frame;

import java.util.List;

/**
 * {@code { STATEMENTS }}, checked in a scope of its own.
 */
public final class BlockStmt extends Stmt {
   
   private List body;
   
   public BlockStmt(List body, Location location) {
      super(location);
      this.body = body;
   }
   
   @Override
   final void check(Scope scope) {
      
      Scope inner = new Scope(scope);
      for (Stmt stmt : (List<Stmt>) body) { stmt.check(inner); }
      
   }
   
   @Override
   final void execute(Frame frame) {
      for (Stmt stmt : (List<Stmt>) body) { stmt.execute(frame); }
   }
   
}
