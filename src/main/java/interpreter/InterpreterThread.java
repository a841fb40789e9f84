package interpreter;

/**
 * A Quandary thread that runs the program's main function.
 */
final class InterpreterThread extends ManagedThread {

  // === Representation ===

  /** The interpreter of this thread */
  private Interpreter interpreter;

  /** The input argument */
  private long argument;

  // === Construction ===

  InterpreterThread(Interpreter interpreter, long inputArgument) {
    super();
    this.interpreter = interpreter;
    argument = inputArgument;
  }

  // === Abstract method implementations ===

  /**
   * Allocates a root frame, registers the thread,
   * calls the function main on the Quandary side, and then runs garbage collector.
   * Returns whatever main returns.
   *
   * @return the result of calling main
   */
  @Override
  public final Object compute() {
    // The root frame has no parent, which ends the collector's frame walk. The final collection
    // runs after main returns, using the root frame as its only roots.
    Frame top = new Frame(null);
    ManagedThread.initScheduling();
    Object result = interpreter.program.callMain(argument, top);
    interpreter.memoryManager.collect(top);
    return result;
  }
}
