package interpreter;

import java.util.HashMap;
import java.util.Iterator;

/** A vector clock, mapping from each thread to its associated clock
 * reading. */
final class VectorClock extends HashMap
{
    /** Returns the clock reading associated with the given thread. */
    final long getCount(ManagedThread thread)
    {
        // A thread with no entry counts as 0.
        return containsKey(thread)? (Long)get(thread): 0L;
    }
    
    /** Increments the clock reading associated with the given thread. */
    final void increment(ManagedThread thread)
    {
        // A thread seen for the first time goes from 0 to 1.
        setCount(thread, getCount(thread)+1);
    }
    
    /** Sets the clock reading associated with the given thread. */
    final void setCount(ManagedThread thread, long count)
    {
        // Values are stored boxed as Long, which the casts in the other methods depend on.
        put(thread, count);
    }
    
    /** Checks if the clock readings in this map are all less or equal to the
     * clock readings in the given map. */
    final boolean isAtMost(VectorClock that)
    {
        // A thread missing from that map counts as 0; threads only in that map are ignored. For
        // example, {A:2} is at most {A:3, B:1}, but {A:2, B:1} is not at most {A:3}.
        for(Iterator i=keySet().iterator(); i.hasNext();)
        {
            ManagedThread thread=(ManagedThread)i.next();
            long count=(Long)get(thread);
            long thatCount=0L;
            if(that.containsKey(thread))
                thatCount=(Long)that.get(thread);
            // One thread ahead here is enough to fail; an empty map is at most any map.
            if(thatCount<count)
                return false;
        }
        return true;
    }
    
    /** Raises each count in this map to at least the count in the given map. */
    final void mergeMax(VectorClock that)
    {
        // Takes the pointwise maximum and keeps threads found only in this map. For example, {A:1,
        // B:2} merged with {A:3} gives {A:3, B:2}.
        for(Iterator i=that.keySet().iterator(); i.hasNext();)
        {
            ManagedThread thread=(ManagedThread)i.next();
            long count=(Long)that.get(thread);
            // GetCount gives 0 for a thread new to this map, so it takes that map's count.
            put(thread, Math.max(getCount(thread), count));
        }
    }
    
    @Override
    public final String toString()
    {
        // Output looks like "< t1:1 t2:2 >".
        StringBuffer result=new StringBuffer("<");
        for(Iterator i=keySet().iterator(); i.hasNext();)
        {
            ManagedThread thread=(ManagedThread)i.next();
            // Order follows HashMap iteration, so it is unspecified.
            result.append(" "+thread+":"+((Long)get(thread)).longValue());
        }
        // An empty clock prints as "< >".
        result.append(" >");
        return result.toString();
    }
}
