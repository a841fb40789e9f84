package interpreter;

/**
 * A free-list manager that never collects: a cell goes back on the free list only when the program
 * frees it.
 */
final class ExplicitMemoryManager extends FreeListMemoryManager {

  ExplicitMemoryManager(Heap heap) {
    super(heap);
  }

  @Override
  final void free(long address) {
    // The cell goes straight back on the free list.
    putBack(address);
  }
}
