/*
 * Symbol table for functions and variables used by the checking pass. Each child scope starts with
 * copies of its parent's maps, so names defined in a child never reach the parent. The owner field
 * records the function whose body is being checked, which FuncCall reads for its mutability rule.
 */
package funcs;

import java.util.HashMap;

final class Scope {
   
   private Scope parent;
   
   private HashMap functions;
   
   private HashMap variables;
   
   final FuncDef owner;
   
   Scope(Scope parent) {
      // A child inherits its parent's owner; a root scope built this way has a null owner.
      this(parent, parent == null ? null : parent.owner);
   }
   
   Scope(Scope parent, FuncDef owner) {
      this.parent = parent;
      if (parent != null) {
         // Copies are taken once at construction, so entries added to the parent later are not
         // seen here.
         functions = new HashMap(parent.functions);
         variables = new HashMap(parent.variables);
      }
      else {
         functions = new HashMap();
         variables = new HashMap();
      }
      this.owner = owner;
   }
   
   final void defineFunc(FuncDef func) {
      
      // Because the maps include inherited entries, redefining an outer name throws too; put has
      // already replaced the entry when the exception is raised.
      if (functions.put(func.header.name, func) != null)
         throw new ScriptException("Function " + func.header.name + " already exists " +
                                   "at " + func.location);
      
   }
      
   final void defineVar(VarDecl var) {
      
      if (variables.put(var.name, var) != null)
         throw new ScriptException("Variable " + var.name + " already exists at " + var.location);
      
   }

   final boolean hasFunc(String name) {
      return functions.containsKey(name);
   }
   
   final boolean hasVar(String name) {
      return variables.containsKey(name);
   }
   
   final FuncDef getFunc(String name, Location location) {
      
      FuncDef func;
      // Lookups throw ScriptException instead of returning null, so callers test hasFunc or hasVar
      // first when a missing name is allowed.
      if ((func = (FuncDef) functions.get(name)) == null)
         throw new ScriptException("Function " + name + " called without definition " +
                                   "at " + location);
      
      return func;
      
   }
   
   final VarDecl getVar(String name, Location location) {
      
      VarDecl var;
      if ((var = (VarDecl) variables.get(name)) == null)
         throw new ScriptException("Variable " + name + " used without declaration " +
                                   "at " + location);
      
      return var;
      
   }
   
}
