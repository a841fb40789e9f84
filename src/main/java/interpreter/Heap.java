package interpreter;

import java.util.concurrent.atomic.AtomicLongArray;

/**
 * The Quandary heap: 8-byte words at the addresses from start() up to end(). Every word can be read
 * and written atomically by any thread.
 */
final class Heap {

  private final long start;

  private final AtomicLongArray words;

  /**
   * @param start the address of the first word
   * @param size the size in bytes, a multiple of 8
   */
  Heap(long start, long size) {
    this.start = start;
    // The word count must fit an int.
    words = new AtomicLongArray((int)(size / 8));
  }

  long start() {
    return start;
  }

  /** The address just past the last word */
  long end() {
    // Exclusive, e.g. start 4096 with 3 words gives 4120.
    return start + 8L * words.length();
  }

  long read(long address) {
    return words.get(index(address));
  }

  void write(long address, long value) {
    words.set(index(address), value);
  }

  /** Writes the value only if the word still holds the expected one, and tells whether it did. */
  boolean compareAndSet(long address, long expected, long value) {
    return words.compareAndSet(index(address), expected, value);
  }

  private int index(long address) {
    // Example: with start 4096, address 4112 is index 2.
    return (int)((address - start) / 8);
  }
}
