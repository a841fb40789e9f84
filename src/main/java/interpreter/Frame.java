package interpreter;

import java.util.HashMap;

/**
 * The variables of one function call, or of one parallel operand, and the values that its evaluation
 * keeps rooted until they are bound, stored or dropped.
 */
public final class Frame {

  // === Representation ===

  /** The caller's or spawning frame, or null for the root frame */
  final Frame parent;

  /** The values of the variables, by name */
  final HashMap variables = new HashMap();

  /** The number of roots held on each non-nil pointer */
  final HashMap tempRoots = new HashMap();

  // === Construction ===

  public Frame(Frame parent) {
    this.parent = parent;
  }

  // === Variables ===

  /**
   * Returns the value of the variable, looked up in this frame and then its parents, or null if
   * none binds it.
   */
  public final Object get(String name) {
    for (Frame frame = this; frame != null; frame = frame.parent) {
      // A missing name and a null value look the same, so either way the search goes on to the
      // parent.
      Object value = frame.variables.get(name);
      if (value != null) {
        return value;
      }
    }
    return null;
  }

  /**
   * Binds the variable in this frame, retaining the new value and releasing the old one.
   */
  public final void bind(String name, Object value) {
    // Retaining first means rebinding a variable to its own value never drops the count in
    // between.
    retain(value);
    // Put returns the old value, or null on first binding, which release ignores.
    release(variables.put(name, value));
  }

  /**
   * Releases the frame's variables when its call returns.
   */
  public final void exitFrame() {
    for (Object value : variables.values()) {
      release(value);
    }
    variables.clear();
  }

  // === Temporary roots ===

  public final void addTempRoot(Object value) {
    // Ints and nil are never counted; only pairs are rooted.
    if (isPair(value)) {
      Long count = (Long)tempRoots.get(value);
      tempRoots.put(value, count == null ? 1L : count + 1);
      retain(value);
    }
  }

  /**
   * Drops one root of the value. A value rooted in another frame, such as a field of a cell, is
   * still released.
   */
  public final void removeTempRoot(Object value) {
    if (isPair(value)) {
      Long count = (Long)tempRoots.remove(value);
      // A count of 1 removes the entry; a higher count is put back one less.
      if (count != null && count > 1) {
        tempRoots.put(value, count - 1);
      }
      release(value);
    }
  }

  // === Private helper methods ===

  private static boolean isPair(Object value) {
    // Nil is not a pair, so it is never retained or released.
    return value instanceof HeapPointer && !value.equals(HeapPointer.NIL);
  }

  private static void retain(Object value) {
    if (isPair(value)) {
      Interpreter.current().memoryManager.retain(((HeapPointer)value).address);
    }
  }

  private static void release(Object value) {
    if (isPair(value)) {
      Interpreter.current().memoryManager.release(((HeapPointer)value).address);
    }
  }
}
