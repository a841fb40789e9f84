package interpreter;

/** Reference-counting memory manager. The count of a pair is kept in the
 * low 4 bytes of its first word. When it reaches 0, the pairs pointed to by
 * its car and cdr are released too and the pair is put on the free list.
 * The special pointer 'NIL' is not counted. */
class RefCountManager extends FreeListMemoryManager
{
    /** Constructs a <code>RefCountManager</code> for the given heap. */
    RefCountManager(Heap heap) {super(heap);}

    /** Atomically increments the low 4 bytes of the given address by 1. */
    @Override
    final void retain(long address)
    {
        long oldCount, oldWord;
        do
        {
            // Only the low half changes; the high half is written back unchanged.
            oldWord=heap.read(address);
            oldCount=oldWord&0xFFFFFFFFL;
            assert(oldCount>=0) : "Expected rc>=0";
        }
        // The loop retries if another thread changed the word between read and write. For example,
        // high half H with count 3 becomes H with 4.
        while(!heap.compareAndSet(address, oldWord,
            oldWord&0xFFFFFFFF00000000L|(oldCount+1)));
    }

    /** Atomically decrements the low 4 bytes of the given address by 1. */
    @Override
    final void release(long address) {decRefAndFree(address);}

    /** Decrements the low 4 bytes of the given address by 1.  If it hits 0,
     * the car and cdr are released as well and the pair is put on the
     * free list.
     * @param pairRef The head of the pair whose reference count is being
     *                decremented. */
    private void decRefAndFree(long pairRef)
    {
        long oldCount, oldWord;
        do
        {
            oldWord=heap.read(pairRef);
            oldCount=oldWord&0xFFFFFFFFL;
            assert(oldCount>=1) : "Expected rc>=1";
        }
        while(!heap.compareAndSet(pairRef, oldWord,
            oldWord&0xFFFFFFFF00000000L|(oldCount-1)));
        // Only the thread that moved the count from 1 to 0 frees the pair, so each pair is freed
        // once.
        if(oldCount-1!=0)
            return;
        // Car and cdr are read before the pair joins the free list, which overwrites its second
        // word. Long lists recurse once per cell.
        Object car=Pairs.car(pairRef, heap, null);
        if((car instanceof HeapPointer)
            && !car.equals(HeapPointer.NIL))
            decRefAndFree(((HeapPointer)car).address);
        Object cdr=Pairs.cdr(pairRef, heap, null);
        if((cdr instanceof HeapPointer)
            && !cdr.equals(HeapPointer.NIL))
            decRefAndFree(((HeapPointer)cdr).address);
        putBack(pairRef);
    }
}
