package interpreter;

/** Naive allocator in which memory is allocated contiguously,
 * and no memory is ever reused. */
final class BumpAllocator extends MemoryPolicy
{
    /** Constructs a GC-less allocator for the given {@link Heap}. */
    BumpAllocator(Heap heap)
    {
        super(heap);
        // The first block starts at the heap's start address.
        nextAddress = heap.start();
    }

    @Override
    final long allocate(Frame e)
    {
        synchronized (lock)
        {
            // Reading, checking and bumping happen under one lock, so two threads never receive
            // the same block.
            long result = nextAddress; //atomic with 1) below
            //Check that 24 more bytes fit on the heap
            if (result + 24 > heap.end())
                Interpreter.exitWithMessage(
                    "Quandary heap ran out of memory",
                    5);
            // Blocks are 24 bytes, so addresses run start, start+24, start+48, and so on.
            nextAddress += 24L; //1)
            return result;
        }
    }

    private long nextAddress;
    private Object lock = new Object();
}
