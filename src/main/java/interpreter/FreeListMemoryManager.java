package interpreter;

/**
 * Base class for memory managers that keep a free list of heap cells.
 * Collection adds freed cells to the free list, and allocation takes
 * cells from it.
 */
abstract class FreeListMemoryManager extends MemoryPolicy {

  // === Representation ===

  /** Guards the free list */
  final Object monitor = new Object();

  /** The start of the heap's free list */
  long freeList;

  // === Construction ===

  /**
   * Constructs a free-list-based manager over the given heap.
   *
   * @param heap the heap to manage
   */
  FreeListMemoryManager(Heap heap) {
    // Carves the heap into consecutive 24-byte cells chained through their car word. Cells end up
    // in descending address order, and trailing bytes that cannot hold a full cell are unused.
    super(heap);
    freeList = 0L;

    // The start of the space the memory manager controls
    long current = heap.start();

    // For example, a 16384-byte heap gives 682 cells, leaving 16 bytes unused.
    while (current + 24 <= heap.end()) {
      // Add the cell to the beginning of the free list
      heap.write(current + 8, freeList);
      // Advance the new start of the free list
      freeList = current;
      // Advance to the next candidate cell
      current += 24;
    }
  }

  // === Memory management ===

  /**
   * Allocates a heap cell by removing it from the free list. If the free list
   * is empty, a collection is performed; if it is still empty, the memo table
   * is cleared and another collection is performed. If no cell is available
   * after that, the interpreter exits.
   *
   * @param frame the current frame
   * @return a cell address
   */
  @Override
  final long allocate(Frame frame) {
    // Address 0 marks the end of the free list, which is why heap cells must never sit at 0. The
    // memo table is dropped only as a last resort, because it roots values.
    synchronized (monitor) {
      if (freeList == 0L) {
        collect(frame);
        if (freeList == 0L) {
          // If the memo table is already empty, a second collection could not free more, so it is
          // skipped.
          MemoTable memo = Interpreter.current().memo;
          if (!memo.table.isEmpty()) {
            memo.table.clear();
            collect(frame);
          }

          if (freeList == 0L) {
            Interpreter.exitWithMessage("Quandary heap ran out of memory", 5);
          }
        }
      }

      // Remove the first free location
      long freeLoc = freeList;
      // Advance the new start of the free list
      freeList = heap.read(freeLoc + 8);
      return freeLoc;
    }
  }

  /**
   * Puts a cell back at the start of the free list, and has the race detector forget its accesses.
   *
   * @param address the cell's address
   */
  final void putBack(long address) {
    synchronized (monitor) {
      heap.write(address + 8, freeList);
      freeList = address;
    }
    AccessTracker.getInstance().forget(address);
  }
}
