/*
 * Represents a call by name in the script's expression tree. The call can resolve to a function
 * defined in scope, to a function whose id is held in a variable, or, at run time, to an
 * interpreter primitive. typeOf, findFunc and check share one rule: a function name wins, and a
 * variable is used only when no function of that name exists. Calls through a variable get
 * Type.QTYPE and have only their arguments checked. At run time evaluate computes the arguments,
 * resolves the target, consults the interpreter's memo table, and passes temporary roots between
 * frames.
 */
package funcs;

import interpreter.Frame;
import interpreter.Interpreter;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class FuncCall extends Expr {
   
   private String name; 
   
   /**
    * Raw list of argument Expr nodes, evaluated in list order and matched to parameters by
    * position.
    */
   private List args;
   
   public FuncCall(String name, List args, Location location) {
      super(location);
      this.name = name;
      this.args = args;
   }
   
   @Override
   public final String toString() {
      
      // With arguments a and b this yields name(a, b); the separator is empty before the first
      // argument, so no leading comma appears.
      StringBuffer buffer = new StringBuffer();
      String separator = "";
      for (Object arg : args) {
         buffer.append(separator);
         buffer.append(arg);
         separator = ", ";
      }
      return name + "(" + buffer.toString() + ")";
      
   }
      
   @Override
   final Type typeOf(Scope scope) {
      
      // A name that is both a function and a variable resolves to the function; a name that is
      // neither also goes to getFunc, which throws ScriptException.
      if (scope.hasFunc(name) || !scope.hasVar(name)) {
         return scope.getFunc(name, location).header.type;
      }
      else {
         // calling through a variable: the target is only known at run time
         return Type.QTYPE;
      }
      
   }
   
   final FuncDef findFunc(Scope scope) {
      
      if (scope.hasFunc(name) || !scope.hasVar(name)) {
         return scope.getFunc(name, location);
      }
      else {
         return null;
      }
      
   }
   
   @Override
   final void check(Scope scope) {
      
      FuncDef func;
      // Calls through a variable check only their arguments here, not count, type or mutability.
      if ((func = findFunc(scope)) == null) {
         for (Expr arg : (List<Expr>) args) {
            arg.check(scope);
         }
         return;
      }
      else if (func.params.size() != args.size()) {
         throw new ScriptException("Parameter count mismatch for call to " + name + " at " + location);
      }
      else {
         // Each argument is checked and must be compatible with the parameter type at the same
         // position; the count test above ensures the iterator never runs out.
         Iterator iterator = args.iterator();
         for (VarDecl param : (List<VarDecl>) func.params) {
            Expr arg = (Expr) iterator.next();
            arg.check(scope);
            Type.assertCompatible(arg.typeOf(scope), param.type, location);
         }
         // Mutability is tested after all arguments, so argument errors are reported first;
         // scope.owner must be non-null here, as in a scope created for a function body.
         if (!scope.owner.header.mutable && func.header.mutable) {
            throw new ScriptException("Can't call mutable function " + func.header.name + " from immutable function " + scope.owner.header.name + " at " + location);
         }
      }
      
   }
   
   @Override
   final Object evaluate(Frame env) {
      
      // Arguments are evaluated left to right before the target is resolved, so their side effects
      // happen even if resolution later fails.
      LinkedList values = new LinkedList();
      for (Expr arg : (List<Expr>) args) {
         values.add(arg.evaluate(env));
      }
      
      FuncDef func;
      Object ref, result;
      // a variable of this name may hold the id of a function
      if ((func = Interpreter.current().findFunction(name)) == null && 
          (ref = env.get(name)) != null) {
         // The variable's value must be a Long function id like FuncDef.id; any other type throws
         // ClassCastException.
         long id = (Long) ref;
         func = Interpreter.current().findFunctionAt(id);
      } 
      
      if (func != null) {
         // reuse a memoized result for the same arguments if there is one
         if ((result = Interpreter.current().getMemo().lookup(func, values))
             != null) {
            // A memo hit skips the call but still roots the result in env, just as a fresh call
            // does.
            env.addTempRoot(result);
         }
         else {
            Frame callEnv = new Frame(env);
            result = func.call(callEnv, values);
            // Rooting the result in env before releasing it from callEnv keeps it rooted in some
            // frame at every step.
            env.addTempRoot(result);
            callEnv.removeTempRoot(result);
            Interpreter.current().getMemo().store(func, values, result, callEnv);
         }
      }
      else {
         // With no user function found, the name and the caller's frame go to the interpreter's
         // primitives.
         result = Interpreter.current().callPrimitive(name, values, env, location);
         env.addTempRoot(result);
      }
      
      if (result == null)
         throw new RuntimeException("Function " + name + " not found");
      
      // Argument values are released from env's temporary roots only after the call; a nested
      // FuncCall argument rooted its result in env the same way this method roots its own.
      for (Object value : values) {
         env.removeTempRoot(value);
      }
      
      return result;
      
   }
   
}
