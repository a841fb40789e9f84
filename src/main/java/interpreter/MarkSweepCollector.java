package interpreter;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

/**
 * The free-list-based garbage collector.
 */
class MarkSweepCollector extends FreeListMemoryManager {

  // === Representation ===

  private boolean verbose;

  // === Construction ===

  /**
   * Constructs the garbage collector over the given heap.
   *
   * @param heap the heap to manage
   * @param verbose true if we should print info on gc progress
   */
  MarkSweepCollector(Heap heap, boolean verbose) {
    super(heap);
    this.verbose = verbose;
  }

  // === Public API ===

  /**
   * Not a Quandary-callable function. Collects the roots from the given frame
   * and its ancestors and from the memo table, marks every cell reachable from
   * them, and then sweeps the heap, rebuilding the free list from the
   * unmarked cells.
   * @return false if the collection could not run because multiple Quandary
   *     threads are running, true otherwise.
   */
  @Override
  final boolean collect(Frame frame) {
    // Mark and sweep is not yet designed for multiple threads.
    if (!ManagedThread.isRoot()) {
      System.out.println("Unable to perform trace-based GC because "
          + "multiple Quandary threads are running");
      return false;
    }

    if (verbose) {
      System.out.println("Starting GC");
    }

    // Trace phase to detect reachable cells, in breadth-first order
    Queue<Long> tracingQueue = new LinkedList<Long>();

    // Keep track of the total number of roots
    int numRoots = 0;

    // Keep track of the total number of temporary roots
    int numTempRoots = 0;

    // Keep track of the total number of memoization roots
    int numMemoryLocations = 0;

    // Walk the frame and its ancestors to find all cells directly
    // reachable from them
    for (Frame f = frame; f != null; f = f.parent) {
      // Trace the objects bound in this frame's variables
      for (Object obj : f.variables.values()) {
        if (obj instanceof HeapPointer
            && !obj.equals(HeapPointer.NIL)) {
          HeapPointer va = (HeapPointer)obj;
          tracingQueue.add(va.address);
          ++numRoots;
        }
      }

      // Trace the objects bound in this frame's temporary variables
      for (HeapPointer obj : (Set<HeapPointer>) f.tempRoots.keySet()) {
        // Temp roots are keyed by pointer, and the tracked objects are assumed to be non-nil
        // pointers.
        assert (!obj.equals(HeapPointer.NIL)) : "Expected non-nil temp root";
        tracingQueue.add(obj.address);
        ++numRoots;
        ++numTempRoots;
      }
    }

    // Trace the objects stored in the keys of the memo table
    HashMap table = Interpreter.current().memo.table;
    for (Object entry : table.keySet()) {
      StackState state = (StackState)entry;
      for (Object obj : state.values) {
        if (obj instanceof HeapPointer
            && !obj.equals(HeapPointer.NIL)) {
          HeapPointer va = (HeapPointer)obj;
          tracingQueue.add(va.address);
          ++numRoots;
          ++numMemoryLocations;
        }
      }
    }

    // Trace the objects stored in the values of the memo table
    for (Object obj : table.values()) {
      if (obj instanceof HeapPointer
          && !obj.equals(HeapPointer.NIL)) {
        HeapPointer va = (HeapPointer)obj;
        tracingQueue.add(va.address);
        ++numRoots;
        ++numMemoryLocations;
      }
    }

    if (verbose) {
      System.out.println("Roots traced = " + numRoots + " (temp root(s): "
                         + numTempRoots + ") (memoization root(s): "
                         + numMemoryLocations + ")");
    }

    int liveCount = 0;
    // Follow the chain of reachable objects and mark them along the way
    while (!tracingQueue.isEmpty()) {
      // Get the address to trace, and remove it from the worklist
      long nextAddress = tracingQueue.remove();
      long header = heap.read(nextAddress);

      // It is possible to add an address to the queue more than once
      if ((header & 1) == 0) {
        ++liveCount;
        // Mark the pair
        heap.write(nextAddress, header | 1);

        // Detect reachable objects in car when applicable
        // and add them to the worklist
        Object carObject = Pairs.car(nextAddress, heap, null);
        if (carObject instanceof HeapPointer) {
          long carAddress = ((HeapPointer)carObject).address;
          // Skip nil
          if (carAddress != 0) {
            tracingQueue.add(carAddress);
          }
        }

        // Detect reachable objects in cdr when applicable
        // and add them to the worklist
        Object cdrObject = Pairs.cdr(nextAddress, heap, null);
        if (cdrObject instanceof HeapPointer) {
          long cdrAddress = ((HeapPointer)cdrObject).address;
          // Skip nil
          if (cdrAddress != 0) {
            tracingQueue.add(cdrAddress);
          }
        }
      }
    }

    if (verbose) {
      System.out.println("Tracing done (live objects = " + liveCount + ")");
    }

    int totalCount = 0;
    int sweptCount = 0;
    // The start of the heap, located at the first byte of the first word
    long current = heap.start();

    // Set up free list
    freeList = 0L;

    // Rebuilds the whole free list from unmarked cells. The sweep walks the same cell grid as the
    // constructor, so cell addresses must stay 24-byte aligned.
    while (current + 24 <= heap.end()) {
      ++totalCount;
      // Check if the cell is marked
      long header = heap.read(current);
      if ((header & 1) == 0) {
        ++sweptCount;
        // Delete the dead cell and add it to the free list
        heap.write(current, 0L);
        heap.write(current + 8, freeList);
        freeList = current;
        // Race history is dropped so a reused cell does not inherit its old accesses.
        AccessTracker.getInstance().forget(current);
      } else {
        // Retain the live cell
        // Unmark the live cell
        heap.write(current, header & (~1L));
      }
      // Advance to the next cell
      current += 24;
    }

    if (verbose) {
      System.out.println("Sweeping done (live cells = " + (totalCount - sweptCount)
                         + ", dead cells = " + sweptCount + ")");
    }

    if (verbose) {
      System.out.println("Finished GC");
    }


    return true;
  }
}
