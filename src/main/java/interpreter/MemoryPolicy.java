package interpreter;

/** Memory management subsystem interface defining the core functions
 * {@link #allocate}, {@link #retain}, and {@link #release}. */
abstract class MemoryPolicy
{
    /** The heap structure that the allocator manipulates. */
    final Heap heap;

    /** Constructs a <code>MemoryPolicy</code> for the given {@link Heap}. */
    MemoryPolicy(Heap heap)
    {
        // The heap is fixed for the lifetime of the policy.
        this.heap = heap;
    }

    /** Allocates a block of memory on the heap.
     *
     * @param e The {@link Frame} requesting the memory.
     * @return The address of the allocated block. */
    abstract long allocate(Frame e);

    /** Returns true if the given memory space can be
     * garbage-collected. False by default. */
    boolean isFreeable(long address)
    {
        // Policies that never collect keep this default, so no address is reported freeable.
        return false;
    }

    /** Returns true if garbage collection is possible for the given
     * context. False by default. */
    boolean isCollectable(Frame e)
    {
        // Without an override, no context ever triggers collection.
        return false;
    }

    /** Increments the reference count. Is a no-op by default. */
    void retain(long address)
    {
    }

    /** Decrements the reference count. Is a no-op by default. */
    void release(long address)
    {
    }

    /** Collects garbage, tracing from the given frame, and returns
     * whether it collected. Collects nothing by default. */
    boolean collect(Frame frame)
    {
        return false;
    }

    /** Takes back a block that the program frees. Is a no-op by default. */
    void free(long address)
    {
    }
}
