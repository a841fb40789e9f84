/*
 * Holds a user-defined function: a header declaration giving its name, type and mutability, plus
 * its parameters, its body, and a numeric id that lets variables refer to it. check registers the
 * parameters and requires a trailing return statement. That requirement is what lets call finish
 * through ReturnException.
 */
package funcs;

import interpreter.Frame;
import interpreter.ReturnException;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class FuncDef extends Node {
   
   final VarDecl header;
   
   final List params;
   
   private List body;
   
   /**
    * Distinct per instance within a run, taken from the static counter; FuncCall resolves function
    * ids held in variables through this field.
    */
   long id;
   
   private static long nextId = 586723895235498L;
   
   public FuncDef(VarDecl header, List params, List body, Location location) {
      super(location);
      this.header = header;
      this.params = params;
      this.body = body;
      id = nextId++;
   }

   public final String getName() {
      return header.name;
   }
   
   @Override
   final void check(Scope scope) {
      
      // Parameters go into the given scope, so a parameter named like a variable already there
      // raises the duplicate error.
      for (VarDecl param : (List<VarDecl>) params) { scope.defineVar(param); }
      
      for (Stmt stmt : (List<Stmt>) body) {
         stmt.check(scope);
      }
      
      if (body.isEmpty() || !(body.get(body.size() - 1) instanceof ReturnStmt))
         throw new ScriptException("Last statement of " + header.name + " must " +
                                   "be a return statement");
         
   }
   
   final Object call(Frame env, LinkedList args) {

      Iterator iterator = args.iterator();
      // Binding is positional; args must hold at least as many values as params or iterator.next
      // throws NoSuchElementException.
      for (VarDecl param : (List<VarDecl>) params) {
         Object value = iterator.next();
         env.bind(param.name, value);
      }
      
      try {
         for (Stmt stmt : (List<Stmt>) body) {
            stmt.execute(env);
         }
      }
      catch (ReturnException returned) {
         // The frame is exited only on a normal return; any other exception from a statement
         // leaves this method without calling exitFrame.
         env.exitFrame();
         return returned.getValue();
      }
      
      throw new RuntimeException("Unexpected in FuncDef.execBody");
      
   }
   
}
