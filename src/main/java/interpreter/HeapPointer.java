package interpreter;

/**
 * Wraps a reference into the dynamic heap so that such references are
 * distinguishable from integers.
 */
public final class HeapPointer {

  // ===========================================================================
  // == Representation =========================================================
  // ===========================================================================

  /**
   * Represents a pointer into the heap. An address of zero denotes the special
   * NIL value.
   */
  final long address;

  // ===========================================================================
  // == Construction ===========================================================
  // ===========================================================================

  /**
   * Constructs a new pointer to the given memory address. A value of 0
   * denotes the NIL pointer.
   *
   * @param address the pointer into Quandary's dynamic heap
   */
  HeapPointer(long address) {
    this.address = address;
  }

  /**
   * Constant representing the NIL pointer: a HeapPointer with memory address 0.
   */
  public static final Object NIL = new HeapPointer(0);

  // ===========================================================================
  // == Operations =============================================================
  // ===========================================================================

  /**
   * Two {@code HeapPointer} objects are equal if they bear the same address.
   *
   * @param other the object with which to compare
   * @return {@code true} if this object is the same as the obj argument;
   *      {@code false} otherwise.
   */
  @Override
  public final boolean equals(Object other) {
    if (other instanceof HeapPointer
        && this.address == ((HeapPointer)other).address) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * @return a hash code value for this object
   */
  @Override
  public final int hashCode() {
    // Truncates to the low 32 bits. Equal addresses always hash alike, which is what the tracker
    // maps keyed by HeapPointer need.
    return (int)address;
  }

  /**
   * Returns a string representation of the object: the word "nil" for the NIL
   * pointer, and "(car . cdr)" for any other pointer.
   *
   * @return a string representation of the object
   */
  @Override
  public final String toString() {
    // Reads the heap of the current interpreter, so it only works while that interpreter's heap is
    // live. Nested pairs print recursively through their own toString.
    if (this.equals(HeapPointer.NIL)) {
      return "nil";
    } else {
      // Just use a reasonable representation for pairs
      return "(" + Pairs.car(address, Interpreter.current().heap, null)
          + " . "
          + Pairs.cdr(address, Interpreter.current().heap, null)
          + ")";
    }
  }

}
