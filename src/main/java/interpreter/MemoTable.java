package interpreter;

import funcs.FuncDef;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * Keeps track of previous results for memoized function calls.
 */
public class MemoTable {

  // === Representation ===

  /** The memo table mapping argument values to return values */
  final HashMap table;

  private HashSet memoizedFunctions;

  // === Construction ===

  /**
   * Constructs a memoization table.
   *
   * @param memoizedFunctions the functions to be memoized, by name
   */
  public MemoTable(HashSet memoizedFunctions) {
    this.memoizedFunctions = memoizedFunctions;
    this.table = new HashMap();
  }

  // === Public API ===

  /**
   * Looks up if the function has been memoized, and if so, whether the
   * return value was memoized for the given argument.
   *
   * @param function the function
   * @param arguments the argument to the function
   * @return the memoized return value or {@code null} if no memoized result available
   */
  public final synchronized Object lookup(FuncDef function, LinkedList arguments) {
    // Entries are keyed by function and argument list, and argument equality follows StackState's
    // equals.
    if (!memoizedFunctions.isEmpty()
        && memoizedFunctions.contains(function.getName())) {
      StackState newEntry = new StackState(function, arguments);
      return table.get(newEntry);
    } else {
      return null;
    }
  }

  /**
   * Records the return value for the given arguments and function.
   *
   * @param function the function
   * @param arguments the argument to the function
   * @param returnValue the return value of the function
   * @param frame the current frame
   */
  public final synchronized void store(
      FuncDef function, LinkedList arguments, Object returnValue, Frame frame) {
    if (!memoizedFunctions.isEmpty()
        && memoizedFunctions.contains(function.getName())) {
      StackState newEntry = new StackState(function, arguments);
      // The first stored result wins; a null return value is never recorded, since it looks like a
      // missing entry.
      if (this.lookup(function, arguments) == null) {
        table.put(newEntry, returnValue);
      }
    }
  }
}
