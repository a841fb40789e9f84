/*
 * Holds the function definitions, indexed by name and searchable by id. check defines twelve
 * built-ins and every definition in one top scope, checks each body, then requires main(int).
 * callMain starts a run by calling main with a constant argument through the ordinary call path.
 */
package funcs;

import interpreter.Frame;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The parsed program: its function definitions.
 */
public final class Program {
   
   private List functions;
   
   /**
    * Maps each name to its first definition, for findFunction.
    */
   private HashMap byName = new HashMap();
   
   public Program(List functions) {
      this.functions = functions;
      // A repeated name keeps its first definition; check reports the duplicate.
      for (FuncDef func : (List<FuncDef>) functions) {
         byName.putIfAbsent(func.getName(), func);
      }
   }
   
   public final FuncDef findFunction(String name) {
      return (FuncDef) byName.get(name);
   }
   
   /**
    * Turns a function's id, the value VarExpr gives for a function name, back into its definition
    * with a linear scan; returns null for an unknown id.
    */
   public final FuncDef findFunctionAt(long id) {
      
      for (FuncDef func : (List<FuncDef>) functions) {
         if (func.id == id)
            return func;
      }
      return null;
      
   }
   
   /**
    * Defines the built-in functions and every definition in one top scope, then checks each function
    * in a scope of its own.
    */
   public final void check() {
      
      Scope top = new Scope(null);
      top.defineFunc(builtin(false, Type.QTYPE, "left", Type.REF));
      top.defineFunc(builtin(false, Type.QTYPE, "right", Type.REF));
      top.defineFunc(builtin(false, Type.QTYPE, "first", Type.REF));
      top.defineFunc(builtin(false, Type.QTYPE, "rest", Type.REF));
      // A QTYPE parameter accepts any value, since every type lies below QTYPE.
      top.defineFunc(builtin(false, Type.INT, "isAtom", Type.QTYPE));
      top.defineFunc(builtin(false, Type.INT, "isNil", Type.QTYPE));
      top.defineFunc(builtin(true, Type.INT, "setLeft", Type.REF, Type.QTYPE));
      top.defineFunc(builtin(true, Type.INT, "setRight", Type.REF, Type.QTYPE));
      top.defineFunc(builtin(true, Type.INT, "acq", Type.REF));
      top.defineFunc(builtin(true, Type.INT, "rel", Type.REF));
      top.defineFunc(builtin(false, Type.INT, "randomInt", Type.INT));
      top.defineFunc(builtin(false, Type.INT, "isReferenceInterpreter"));
      
      // All functions are defined before any is checked, so a body may call itself or a function
      // defined after it.
      for (FuncDef func : (List<FuncDef>) functions) { top.defineFunc(func); }
      for (FuncDef func : (List<FuncDef>) functions) { func.check(new Scope(top, func)); }
      
      FuncDef main = findFunction("main");
      // The parameter must be exactly INT; a main taking QTYPE is rejected even though an int fits
      // QTYPE.
      if (main == null || main.params.size() != 1 || ((VarDecl) main.params.get(0)).type != Type.INT)
         throw new ScriptException("Program has no function main(int)");
      
   }
   
   /**
    * Calls main with the argument, leaving its result rooted in the given frame.
    */
   public final Object callMain(long argument, Frame frame) {
      
      List args = new LinkedList();
      // The argument enters as a ConstExpr with no location, so main is reached through the same
      // FuncCall evaluation as any call.
      args.add(new ConstExpr(argument, Type.INT, null));
      return new FuncCall("main", args, null).evaluate(frame);
      
   }
   
   private static FuncDef builtin(boolean mutable, Type type, String name, Type... paramTypes) {
      
      List params = new LinkedList();
      for (Type paramType : paramTypes) {
         // Parameters are named by position, arg0, arg1 and so on, because params.size() grows
         // with each add.
         params.add(new VarDecl("arg" + params.size(), paramType, false, null));
      }
      // A built-in gets an empty body list.
      return new FuncDef(new VarDecl(name, type, mutable, null), params, new LinkedList(), null);
      
   }
   
}
