package interpreter;

import funcs.Location;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Performs race detection (using vector clocks) on all heap accesses.
 */
public final class AccessTracker {

  // === General race detection state ===

  /** Stores a VectorClock for each (cell, offset) for read accesses */
  ConcurrentHashMap readTimes = new ConcurrentHashMap();

  /** Stores a VectorClock for each (cell, offset) for write accesses */
  ConcurrentHashMap writeTimes = new ConcurrentHashMap();

  /**
   * Stores a VectorClock for each cell that is used as a lock.
   */
  ConcurrentHashMap lockTimes = new ConcurrentHashMap();

  // === Multithreading state ===

  private ConcurrentHashMap addressLocks = new ConcurrentHashMap();

  // === Singleton pattern ===

  private static AccessTracker instance = new AccessTracker();

  /**
   * Construct an AccessTracker. Do not allow access to the constructor
   * to ensure that only one AccessTracker is created.
   */
  private AccessTracker() {}

  public static AccessTracker getInstance() {
    return instance;
  }

  // === Public API ===

  /**
   * Clear all previous access and mutex records for the given cell address.
   *
   * @param cellAddress the cell address for which to clear all previous records
   */
  public final void forget(long cellAddress) {
    // Remove mutex records of this cell
    lockTimes.remove(new HeapPointer(cellAddress));
    // Remove access records of this cell
    readTimes.remove(cellAddress + 8L);
    // These keys are the field addresses at offsets 8 and 16 used by checkRead and checkWrite.
    readTimes.remove(cellAddress + 16L);
    writeTimes.remove(cellAddress + 8L);
    writeTimes.remove(cellAddress + 16L);
    return;
  }

  /**
   * Joins the running thread's vector clock into the given thread's vector
   * clock, then advances the running thread's own clock reading.
   *
   * @param thread the clock of this thread will be updated
   */
  public static void acquire(ManagedThread thread) {
    // Update the given thread's vector clock
    ManagedThread t = ManagedThread.getCurrent();
    // Joins the caller's clock into the given thread's clock, then ticks the caller so its later
    // accesses are not ordered before that thread.
    thread.clock.mergeMax(t.clock);
    // Update t's clock reading
    t.clock.increment(t);
    return;
  }

  /**
   * Joins the given thread's vector clock into the running thread's vector
   * clock. This method performs no access or race checking.
   *
   * @param thread the thread whose clock is joined
   */
  public static void release(ManagedThread thread) {
    // Update our clock
    ManagedThread t = ManagedThread.getCurrent();
    t.clock.mergeMax(thread.clock);
    return;
  }

  /**
   * Reports a race if the last write to this field is not ordered before the current thread's
   * clock. The per-cell lock keeps the check and the record update together.
   */
  final void checkRead(HeapPointer cellPointer, long fieldOffset, Location location) {
    ManagedThread t = ManagedThread.getCurrent();

    // Look for the lock associated with the given cell
    Lock l = (Lock) addressLocks.get(cellPointer);
    if (l == null) {
      // If there's no lock for this cell yet, create one
      addressLocks.putIfAbsent(cellPointer, new ReentrantLock());
      l = (Lock) addressLocks.get(cellPointer);
    }
    // Acquire the lock
    l.lock();

    // Check for a race involving the previous write (if any)
    long memoryAddress = cellPointer.address + fieldOffset;
    VectorClock wTime = (VectorClock) writeTimes.get(memoryAddress);
    // If there was a previous write and it was not ordered before our thread clock
    if (wTime != null && !wTime.isAtMost(t.clock)) {
      // Then report a data race
      reportRace("Data race detected (at " + location + ")");
    }
    // Get the read record for the given cell
    VectorClock rTime = (VectorClock) readTimes.get(memoryAddress);
    if (rTime == null) {
      // Create it if it hasn't been created yet
      readTimes.put(memoryAddress, rTime = new VectorClock());
    }
    // Record the access
    rTime.setCount(t, t.clock.getCount(t));
    // Unlock and continue
    l.unlock();
  }

  /**
   * A write conflicts with both earlier reads and earlier writes that are unordered with this
   * thread.
   */
  final void checkWrite(HeapPointer cellPointer, long fieldOffset, Location location) {
    ManagedThread t = ManagedThread.getCurrent();

    // Look for the lock associated with the given cell
    Lock l = (Lock) addressLocks.get(cellPointer);
    if (l == null) {
      // If there's no lock for this cell yet, create one
      addressLocks.putIfAbsent(cellPointer, new ReentrantLock());
      l = (Lock) addressLocks.get(cellPointer);
    }
    // Acquire the lock
    l.lock();

    // Check for races involving the previous read (if any)
    long memoryAddress = cellPointer.address + fieldOffset;
    VectorClock rTime = (VectorClock) readTimes.get(memoryAddress);
    // Check for races involving the previous write (if any)
    VectorClock wTime = (VectorClock) writeTimes.get(memoryAddress);
    // If there was a previous access that was not ordered before our thread clock
    if ((wTime != null && !wTime.isAtMost(t.clock))
        || (rTime != null && !rTime.isAtMost(t.clock))) {
      // Then report a data race
      reportRace("Data race detected (at " + location + ")");
    }
    if (wTime == null) {
      // Create the write record if it hasn't been created yet
      writeTimes.put(memoryAddress, wTime = new VectorClock());
    }
    // Record the access
    wTime.setCount(t, t.clock.getCount(t));
    // Unlock and continue
    l.unlock();
  }

  // === Private helper methods ===

  private boolean raceReported;

  /**
   * Only the first race is printed for the whole JVM; the flag is never reset across reruns.
   */
  private synchronized void reportRace(String message) {
    if (!raceReported) {
      System.out.println(message);
      raceReported = true;
    }
  }

}
