package interpreter;

import funcs.FuncDef;
import funcs.Location;
import funcs.Program;
import funcs.ScriptException;
import funcs.Type;
import parser.CupParser;
import parser.Lexer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

import java_cup.runtime.ComplexSymbolFactory;

/**
 * Executes an AST node by interpreting it.
 */
public class Interpreter {

  private static Interpreter instance;

  /**
   * Returns the interpreter built by main, or null before main has created it; heap pointers and
   * memory managers reach shared state through it.
   */
  public static Interpreter current() {
    return instance;
  }

  /**
   * Parses options, reads and checks the program, runs it once, and with -ct keeps rerunning it
   * until the timeout to catch differing results. Exit codes: 1 parse error, 2 static error, 5 out
   * of memory, 7 nondeterminism, 1 to 7 for a short-circuit line.
   */
  public static void main(String[] arguments) {
    int index = 0;
    String collectorName = "MarkSweep";
    long heapSize = 16384;
    long timeout = 0;
    boolean useShortCircuit = true;
    boolean eagerTrace = false;
    HashSet memoizedFunctions = new HashSet();
    String quandaryProgramFile;
    long quandaryFunctionArgument;
    try {
      // Options come first; the first argument without a leading dash must be the program file,
      // followed only by the integer argument.
      for (; index < arguments.length; ++index) {
        String arg = arguments[index];
        if (!arg.startsWith("-")) {
          // These asserts only fire when the JVM runs with assertions enabled; otherwise a bad
          // command line surfaces later as an exception caught below.
          assert (index == arguments.length - 2) : "Unexpected number of arguments";
          break;
        }
        if (arg.equals("-gc")) {
          // The pre-increment consumes the option's value, so an option given last throws
          // ArrayIndexOutOfBoundsException and falls into the usage message.
          collectorName = arguments[++index];
        } else if (arg.equals("-heapsize")) {
          heapSize = Long.valueOf(arguments[++index]);
        } else if (arg.equals("-ct")) {
          timeout = Long.valueOf(arguments[++index]);
          assert (timeout > 0) : "Timeout must be positive";
        } else if (arg.equals("-memoize")) {
          memoizedFunctions.add(arguments[++index]);
        } else if (arg.equals("-et")) {
          eagerTrace = true;
        } else if (arg.equals("-noShortCircuit")) {
          useShortCircuit = false;
        } else {
          assert (false) : "Unexpected option: " + arg;
        }
      }
      assert (index == arguments.length - 2) : "Unexpected number of arguments";
      // The memo table holds values as roots that only the tracing collectors scan, so memoization
      // is refused with RefCount and Explicit.
      assert (memoizedFunctions.isEmpty() || !collectorName.equals("RefCount"))
          : "Memoization is incompatible with RefCount";
      assert (memoizedFunctions.isEmpty() || !collectorName.equals("Explicit"))
          : "Memoization is incompatible with Explicit";
      quandaryProgramFile = arguments[index];
      quandaryFunctionArgument = Long.valueOf(arguments[index + 1]);
    } catch (Throwable t) {
      if (t instanceof AssertionError) {
        System.out.println(t.getMessage());
      }
      System.out.println("Expected format: quandary [OPTIONS] QUANDARY_PROGRAM_FILE INTEGER_ARGUMENT");
      System.out.println("Options:");
      System.out.println("  -gc (MarkSweep|MarkSweepVerbose|RefCount|Explicit|NoGC)");
      System.out.println("  -heapsize BYTES");
      System.out.println("  -memoize FUNCTION_NAME");
      System.out.println("  -et");
      System.out.println("  -ct TIMEOUT_IN_SECONDS");
      System.out.println("BYTES must be a multiple of the word size (8)");
      System.out.println("-memoize can be repeated");
      return;
    }

    Program quandaryProgram = null;
    BufferedReader reader;

    try {
      // Open the Quandary program
      reader = new BufferedReader(new FileReader(quandaryProgramFile));

      // If short-circuiting was enabled
      if (useShortCircuit) {
        // Read the first line
        String line = reader.readLine();
        // An empty file has no first line to check
        if (line != null) {
          // If the first line is a short-circuit line
          for (int i = 1; i <= 7; ++i) {
            if (line.equals("/* exit(" + i + ") */")) {
              // Then exit with the given exit code and message
              exitWithMessage("Short-circuit exit", i);
            }
          }
        }

        // The file is reopened so the lexer sees the first line again instead of starting after
        // it.
        reader.close();

        // Open the Quandary program to start over
        reader = new BufferedReader(new FileReader(quandaryProgramFile));
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    // Parse the Quandary program
    try {
      ComplexSymbolFactory symbolFactory = new ComplexSymbolFactory();
      Lexer lexer = new Lexer(reader, symbolFactory);
      CupParser parser = new CupParser(lexer, symbolFactory);
      // If parsing fails, exitWithMessage ends the JVM, so quandaryProgram is never null past this
      // point.
      quandaryProgram = (Program)parser.parse().value;
    } catch (Exception e) {
      // Report exit code 1 for parsing errors
      exitWithMessage("Uncaught parsing error: " + e, 1);
    }

    // The instance must exist before check() and run(), since later code reads it through
    // current().
    instance = new Interpreter(quandaryProgram, memoizedFunctions, eagerTrace);

    try {
      // Perform static checking
      quandaryProgram.check();
    } catch (ScriptException e) {
      // Report exit code 2 for compile-time errors (i.e., static checking errors)
      exitWithMessage("Static checking error: " + e.getMessage(), 2);
    }

    // Start time
    long startTime = System.currentTimeMillis();

    // Run the program
    String firstResult = instance.run(collectorName, heapSize, quandaryFunctionArgument).toString();

    if (timeout != 0) {
      // Reruns compare printed results only; any mismatch exits with code 7 without printing
      // either run as the final answer.
      ManagedThread.enableScheduling();

      // While we've been running for less than timeout seconds
      while (System.currentTimeMillis() - startTime < timeout * 1000) {
        // Run it again
        String result = instance.run(collectorName, heapSize, quandaryFunctionArgument).toString();
        // And if its result doesn't match the first result
        if (!result.equals(firstResult)) {
          // Then report a nondeterminism error
          exitWithMessage("Nondeterminism error: Interpreter returned both "
                          + firstResult + " and " + result, 7);
        }
      }
    }

    // Print the result
    System.out.println("Interpreter returned " + firstResult);
  }

  /**
   * The eagerTrace flag selects how precisely classify reports reference types.
   */
  private Interpreter(Program program, HashSet memoizedFunctions, boolean trace) {
    this.program = program;
    this.random = new Random();
    this.memo = new MemoTable(memoizedFunctions);
    eagerTrace = trace;
  }

  public final FuncDef findFunction(String name) {
    return program.findFunction(name);
  }

  public final FuncDef findFunctionAt(long index) {
    return program.findFunctionAt(index);
  }

  public final MemoTable getMemo() {
    return memo;
  }

  public final boolean isEagerTrace() {
    return eagerTrace;
  }

  /**
   * Every run gets a fresh heap and memory manager, so reruns start from an empty heap, and an empty
   * memo table, whose pairs would point into the old heap. The race-report flag is not reset and
   * carries over between runs.
   */
  private Object run(String collectorName, long heapSize, long quandaryFunctionArgument) {
    // Set up the heap with the specified memory manager
    heap = new Heap(0x12345000L, heapSize);
    if (collectorName.equals("Explicit")) {
      memoryManager = new ExplicitMemoryManager(heap);
    } else if (collectorName.equals("MarkSweep")) {
      memoryManager = new MarkSweepCollector(heap, false);
    } else if (collectorName.equals("MarkSweepVerbose")) {
      memoryManager = new MarkSweepCollector(heap, true);
    } else if (collectorName.equals("RefCount")) {
      memoryManager = new RefCountManager(heap);
    } else if (collectorName.equals("NoGC")) {
      memoryManager = new BumpAllocator(heap);
    } else {
      throw new RuntimeException("Unknown memory manager: " + collectorName);
    }
    memo.table.clear();

    // Clear the race detection records of any previous run
    AccessTracker tracker = AccessTracker.getInstance();
    // Race records are keyed by heap address, and each run reuses the same addresses, so stale
    // records would cause false race reports.
    tracker.readTimes.clear();
    tracker.writeTimes.clear();
    tracker.lockTimes.clear();
    // Create and spawn an interpreter thread
    ManagedThread interpreterThread = new InterpreterThread(this, quandaryFunctionArgument);
    interpreterThread.start();
    // Wait for the thread to finish
    try {
      interpreterThread.join();
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
    // Runs main on a separate thread and blocks until it finishes.
    return interpreterThread.result;
  }

  /**
   * A cell is three 8-byte words: header, car, cdr. Bit 32 of the header marks car as an integer,
   * bit 33 marks cdr as an integer, and bit 34 marks cdr as a non-empty list. Bit 0 is reserved
   * for the collector's mark.
   */
  public final HeapPointer cons(Object car, Object cdr, Frame frame) {
    // Allocate the data
    long freeAddress = memoryManager.allocate(frame);

    // Build the header word, which records the kinds of car and cdr
    long header = 0;
    long carValue;
    if (car instanceof Long) {
      // For example, an integer car with a pointer cdr to a non-empty list gives the header
      // 0x500000000.
      header |= 0x100000000L;
      carValue = (Long)car;
    } else {
      carValue = ((HeapPointer)car).address;
    }
    long cdrValue;
    if (cdr instanceof Long) {
      header |= 0x200000000L;
      cdrValue = (Long)cdr;
    } else {
      if (Pairs.isNonEmptyList((HeapPointer)cdr, heap)) {
        header |= 0x400000000L;
      }
      cdrValue = ((HeapPointer)cdr).address;
    }

    // Write the data
    heap.write(freeAddress, header);
    heap.write(freeAddress + 8, carValue);
    heap.write(freeAddress + 16, cdrValue);

    // Keep car and cdr alive as temporary roots
    frame.addTempRoot(car);
    // Roots the cell's contents in the caller's frame so later allocations keep them alive.
    frame.addTempRoot(cdr);

    // Return the pair
    return new HeapPointer(freeAddress);
  }

  public final void free(HeapPointer address) {
    memoryManager.free(address.address);
  }

  /**
   * Dispatches the built-in functions; booleans are returned as 1L or 0L.
   */
  public final Object callPrimitive(String primitiveName, LinkedList args, Frame frame, Location location) {
    Iterator argsIter = args.iterator();

    if (primitiveName.equals("left") || primitiveName.equals("first")) {
      // Get the argument
      HeapPointer arg1 = (HeapPointer)argsIter.next();
      // Offsets 8 and 16 name the car and cdr fields for race tracking and must match the cell
      // layout used in cons.
      AccessTracker.getInstance().checkRead(arg1, 8L, location);

      // Return car
      return Pairs.car(arg1.address, heap, location);
    } else if (primitiveName.equals("right") || primitiveName.equals("rest")) {
      // Get the argument
      HeapPointer arg1 = (HeapPointer)argsIter.next();
      AccessTracker.getInstance().checkRead(arg1, 16L, location);

      // Return cdr
      return Pairs.cdr(arg1.address, heap, location);
    } else if (primitiveName.equals("isAtom")) {
      // Get the argument
      Object arg1 = argsIter.next();

      // Match on the argument type
      if (arg1 instanceof HeapPointer && !arg1.equals(HeapPointer.NIL)) {
        // If it's a pair, then return false
        return 0L;
      } else {
        // Else it's an integer or nil and return true
        return 1L;
      }
    } else if (primitiveName.equals("isNil")) {
      // Get the argument
      Object arg1 = argsIter.next();

      // Match on the argument type
      if (arg1.equals(HeapPointer.NIL)) {
        // If it's nil, then return true
        return 1L;
      } else {
        // Else it's not nil and return false
        return 0L;
      }
    } else if (primitiveName.equals("setLeft")) {
      HeapPointer pair = (HeapPointer)argsIter.next();
      Object leftChild = argsIter.next();
      // The new child is rooted before the write, and the displaced child is unrooted afterwards.
      frame.addTempRoot(leftChild);
      Object oldCar = Pairs.car(pair.address, heap, location);

      AccessTracker.getInstance().checkWrite(pair, 8L, location);
      Pairs.setCar(pair.address, leftChild, heap, location);

      frame.removeTempRoot(oldCar);
      return 1L;
    } else if (primitiveName.equals("setRight")) {
      HeapPointer pair = (HeapPointer)argsIter.next();
      Object rightChild = argsIter.next();
      frame.addTempRoot(rightChild);
      Object oldCdr = Pairs.cdr(pair.address, heap, location);

      AccessTracker.getInstance().checkWrite(pair, 16L, location);
      Pairs.setCdr(pair.address, rightChild, heap, location);

      frame.removeTempRoot(oldCdr);
      return 1L;
    } else if (primitiveName.equals("acq")) {
      HeapPointer pointer = (HeapPointer)argsIter.next();

      // Enter a critical section
      ManagedThread.getCurrent().enterCritical();
      // Acquire the cell's lock
      Pairs.lockCell(pointer.address, heap, location);
      ++ManagedThread.getCurrent().lockDepth;
      // Exit the critical section
      ManagedThread.getCurrent().exitCritical();

      // Order this thread after the lock's previous releases
      AccessTracker tracker = AccessTracker.getInstance();
      ManagedThread t = ManagedThread.getCurrent();
      VectorClock lockRecord = (VectorClock)tracker.lockTimes.get(pointer);
      if (lockRecord == null) {
        tracker.lockTimes.put(pointer, lockRecord = new VectorClock());
      }
      // The acquiring thread now happens-after every earlier release of this lock, so accesses
      // protected by it are not reported as races.
      t.clock.mergeMax(lockRecord);
      return 1L;
    } else if (primitiveName.equals("rel")) {
      HeapPointer pointer = (HeapPointer)argsIter.next();

      // Record this thread's clock in the lock's record
      AccessTracker tracker = AccessTracker.getInstance();
      ManagedThread t = ManagedThread.getCurrent();
      VectorClock lockRecord = (VectorClock)tracker.lockTimes.get(pointer);
      if (lockRecord == null) {
        tracker.lockTimes.put(pointer, lockRecord = new VectorClock());
      }
      // Publishes this thread's clock to later acquirers, then advances the thread's own entry so
      // later accesses count as after the release.
      lockRecord.mergeMax(t.clock);
      t.clock.increment(t);
      --ManagedThread.getCurrent().lockDepth;
      Pairs.unlockCell(pointer.address, heap, location);
      return 1L;
    } else if (primitiveName.equals("randomInt")) {
      long upperBound = (Long)argsIter.next();
      // Java's % can be negative, so the result is shifted into the range 0 to upperBound-1. For
      // example, -7 % 5 gives -2, then 3. An upperBound of 0 throws ArithmeticException.
      long result = random.nextLong() % upperBound;
      if (result < 0) result += upperBound;
      return result;
    } else if (primitiveName.equals("isReferenceInterpreter")) {
      return 1L;
    }
    // Since Quandary is statically typed, if control reaches this point, then
    // there is an unexpected/unknown primitive call
    return null;
  }

  /**
   * Without eager tracing every non-integer is just REF. With it, a heap read gives a finer type.
   */
  public final Type classify(Object obj) {
    if (obj instanceof Long) {
      return Type.INT;
    } else if (!instance.eagerTrace) {
      return Type.REF;
    } else if (obj.equals(HeapPointer.NIL)) {
      return Type.LIST;
    } else if (Pairs.isNonEmptyList((HeapPointer)obj, heap)) {
      return Type.NON_EMPTY_LIST;
    } else {
      return Type.NON_NIL_REF;
    }
  }

  /**
   * Ends the JVM at once, including from interpreter threads.
   */
  public static void exitWithMessage(String message, int exitCode) {
    System.out.println(message);
    System.exit(exitCode);
  }

  final Program program;

  Heap heap;

  MemoryPolicy memoryManager;

  final Random random;

  final MemoTable memo;

  private boolean eagerTrace;
}
