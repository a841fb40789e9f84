/*
 * Checks whether a function and its list of Quandary values equal another such pair by value.
 * Equality requires the same FuncDef object and equal-length lists whose elements match through
 * valuesEqual, which compares Longs by value and heap pointers by structure on the current
 * interpreter's heap.
 */
package interpreter;

import funcs.FuncDef;
import java.util.Iterator;
import java.util.LinkedList;

/** A function together with a list of values, compared by value. */
final class StackState
{
    StackState(FuncDef func, LinkedList vals)
    {
        owner = func;
        values = vals;
    }

    /** Determines if two Quandary values are equal. */
    private static boolean valuesEqual(Object v1, Object v2)
    {
        assert (v1 instanceof Long || v1 instanceof HeapPointer);
        assert (v2 instanceof Long || v2 instanceof HeapPointer);
        if ((v1 instanceof Long) && (v2 instanceof Long))
            return v1.equals(v2);
        if ((v1 instanceof HeapPointer) && (v2 instanceof HeapPointer))
        {
            HeapPointer ptr1 = (HeapPointer)v1;
            HeapPointer ptr2 = (HeapPointer)v2;
            //Optimization for the common case of v1 and v2 being
            //pointers on the same heap address.
            if (ptr1.address == ptr2.address)
                return true;
            // Addresses differ here, and NIL has no car or cdr to read, so a NIL on either side
            // settles the result.
            if (ptr1.equals(HeapPointer.NIL) || ptr2.equals(HeapPointer.NIL))
                return ptr1.equals(ptr2);
            Interpreter interp = Interpreter.current();
            Heap heap = interp.heap;
            // Recurses car against car, then cdr against cdr, until each branch ends in a Long,
            // NIL or a shared address.
            return valuesEqual(
                Pairs.car(ptr1.address, heap, null),
                Pairs.car(ptr2.address, heap, null))
                && valuesEqual(
                Pairs.cdr(ptr1.address, heap, null),
                Pairs.cdr(ptr2.address, heap, null));
        }
        // A Long against a HeapPointer is never equal.
        return false;
    }

    @Override
    public final boolean equals(Object other)
    {
        StackState otherState = (StackState)other;
        // owner is compared by identity, not equals.
        if (owner != otherState.owner
            || values.size() != otherState.values.size())
            return false;
        // Sizes already match, so od cannot run out before id.
        Iterator id = values.iterator();
        Iterator od = otherState.values.iterator();
        while (id.hasNext())
            if (!valuesEqual(id.next(), od.next()))
                return false;
        return true;
    }

    @Override
    public final int hashCode()
    {
        int result = 0;
        Iterator id = values.iterator();
        while (id.hasNext())
            result += id.next().hashCode();
        return result + owner.hashCode();
    }

    private FuncDef owner;
    final LinkedList values;
}
