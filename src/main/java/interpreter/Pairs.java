package interpreter;

import funcs.Location;

/**
 * Reads and writes the cells that Interpreter.cons lays out: a header word, then car, then cdr.
 * The header's kind bits follow the fields; its bit 35 is the cell's lock.
 */
final class Pairs {

  /**
   * Set when car holds an int rather than an address.
   */
  private static final long CAR_INT = 0x100000000L;

  /**
   * Set when cdr holds an int rather than an address.
   */
  private static final long CDR_INT = 0x200000000L;

  /**
   * Set when cdr points to a non-empty list, so isNonEmptyList need not walk the chain.
   */
  private static final long CDR_LIST = 0x400000000L;

  private static final long LOCKED = 0x800000000L;

  private Pairs() {}

  static Object car(long address, Heap heap, Location location) {
    // Car is at offset 8 and cdr at 16 from the header.
    return field(address, 8, CAR_INT, heap, location);
  }

  static Object cdr(long address, Heap heap, Location location) {
    return field(address, 16, CDR_INT, heap, location);
  }

  static void setCar(long address, Object value, Heap heap, Location location) {
    // Sets CAR_INT for an int and clears it for a pointer.
    setField(address, 8, value, CAR_INT, value instanceof Long ? CAR_INT : 0, heap, location);
  }

  static void setCdr(long address, Object value, Heap heap, Location location) {
    long kind = value instanceof Long ? CDR_INT
        : isNonEmptyList((HeapPointer)value, heap) ? CDR_LIST : 0;
    // Both cdr bits are replaced together, so an int mark and a list mark never coexist.
    setField(address, 16, value, CDR_INT | CDR_LIST, kind, heap, location);
  }

  /**
   * A non-empty list is a pair whose cdr is nil or a non-empty list.
   */
  static boolean isNonEmptyList(HeapPointer pointer, Heap heap) {
    // Address 0 is nil.
    if (pointer.address == 0) {
      return false;
    }
    long header = heap.read(pointer.address);
    // E.g. (1 . nil) gives true through the zero cdr word; (1 . 2) has CDR_INT set, so false.
    return (header & CDR_INT) == 0
        && ((header & CDR_LIST) != 0 || heap.read(pointer.address + 16) == 0);
  }

  /**
   * Waits until the cell's lock is free and takes it. Called inside a critical section, it leaves the
   * section while it waits, so that the scheduler's turn can pass to the lock's holder.
   */
  static void lockCell(long address, Heap heap, Location location) {
    checkNotNil(address, location);
    ManagedThread thread = ManagedThread.getCurrent();
    long header;
    // A failed compareAndSet means another thread changed the header since the read, so it waits
    // and tries again.
    while (((header = heap.read(address)) & LOCKED) != 0
        || !heap.compareAndSet(address, header, header | LOCKED)) {
      thread.exitCritical();
      Thread.yield();
      thread.enterCritical();
    }
  }

  static void unlockCell(long address, Heap heap, Location location) {
    checkNotNil(address, location);
    // Only the lock bit is cleared; the kind bits stay.
    updateHeader(address, LOCKED, 0, heap);
  }

  // === Private helper methods ===

  private static Object field(long address, long offset, long intBit, Heap heap, Location location) {
    checkNotNil(address, location);
    long value = heap.read(address + offset);
    // The kind bit, not the stored word, decides int or pointer; a pointer word of 0 is nil.
    if ((heap.read(address) & intBit) != 0) {
      return value;
    } else {
      return new HeapPointer(value);
    }
  }

  private static void setField(long address, long offset, Object value, long kindMask, long kind,
      Heap heap, Location location) {
    checkNotNil(address, location);
    updateHeader(address, kindMask, kind, heap);
    heap.write(address + offset,
        value instanceof Long ? (Long)value : ((HeapPointer)value).address);
  }

  /** Replaces the masked bits of the header atomically, leaving the count and the others. */
  private static void updateHeader(long address, long mask, long bits, Heap heap) {
    long header;
    // Retries if another thread changed the header between the read and the compareAndSet.
    do {
      header = heap.read(address);
    } while (!heap.compareAndSet(address, header, header & ~mask | bits));
  }

  private static void checkNotNil(long address, Location location) {
    if (address == 0) {
      // A nil dereference ends the run with exit code 4.
      Interpreter.exitWithMessage("Nil dereference at " + location, 4);
    }
  }
}
