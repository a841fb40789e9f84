/*
 * Runs Quandary programs through the command-line driver to check the memory options: the
 * collectors chosen with -gc on a small -heapsize, the Explicit manager with free, nil
 * dereference, -memoize and -et. Most tests share the churn program, which keeps a five-pair list
 * live while it makes many pairs that die at once. A manager passes if it prints KEPT. It fails if
 * it prints the out-of-memory message and exits with code 5.
 */
package interpreter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The heap and the memory managers that -gc picks, with -heapsize, -memoize and -et.
 */
class MemoryTest {

  /** Keeps five pairs live while STEP makes ARG short-lived ones. */
  static String churn(String step) {
    // Recursion runs STEP once per level from n down to 1, so an argument of 300 runs it 300 times
    // while keep stays reachable from main until it is returned.
    return "Ref mk(int i) { return i . nil; }\n"
        + "int churn(int n) {\n"
        + "  if (n == 0) { return 0; }\n"
        + "  " + step + "\n"
        + "  return churn(n - 1);\n"
        + "}\n"
        + "Ref main(int arg) {\n"
        + "  Ref keep = 1 . 2 . 3 . 4 . 5 . nil;\n"
        + "  int c = churn(arg);\n"
        + "  return keep;\n"
        + "}\n";
  }

  /**
   * The new pair is used only as isAtom's operand, so nothing refers to it once the statement
   * ends.
   */
  static final String DROP = "int a = isAtom(mk(n));";

  /**
   * The printer nests pairs to the right, so the list 1 . 2 . 3 . 4 . 5 . nil prints as below.
   */
  static final String KEPT = "Interpreter returned (1 . (2 . (3 . (4 . (5 . nil)))))\n";

  static final String OUT_OF_MEMORY = "Quandary heap ran out of memory\n";

  @Test
  void collectorsReclaimShortLivedPairs() throws Exception {
    String program = churn(DROP);
    // With no -gc option, the default manager must also reclaim the 300 dropped pairs to fit in
    // 2400.
    assertEquals(KEPT, Quandary.run(program, "-heapsize 2400", 300).output);
    assertEquals(KEPT, Quandary.run(program, "-gc RefCount -heapsize 2400", 300).output);
    // The verbose collector writes its GC lines ahead of the result, so only the ends of the
    // output are fixed.
    Quandary verbose = Quandary.run(program, "-gc MarkSweepVerbose -heapsize 2400", 300);
    assertTrue(verbose.output.startsWith("Starting GC\n"), verbose.output);
    assertTrue(verbose.output.endsWith("Finished GC\n" + KEPT), verbose.output);
    // NoGC never reclaims, so the same 300 pairs overflow the heap and the run exits with code 5.
    Quandary noGC = Quandary.run(program, "-gc NoGC -heapsize 2400", 300);
    assertEquals(OUT_OF_MEMORY, noGC.output);
    assertEquals(5, noGC.exitCode);
  }

  @Test
  void explicitManagerReusesOnlyFreedPairs() throws Exception {
    String freeing = churn("Ref p = mk(n); free p;");
    // Freeing each pair lets the Explicit manager hand the space back out, so 300 levels fit.
    assertEquals(KEPT, Quandary.run(freeing, "-gc Explicit -heapsize 2400", 300).output);
    // DROP never frees, so Explicit runs out exactly as NoGC does.
    Quandary run = Quandary.run(churn(DROP), "-gc Explicit -heapsize 2400", 300);
    assertEquals(OUT_OF_MEMORY, run.output);
    assertEquals(5, run.exitCode);
  }

  @Test
  void liveSetLargerThanTheHeapRunsOut() throws Exception {
    String program = "Ref build(int n) {\n"
        + "  if (n == 0) { return nil; }\n"
        + "  return n . build(n - 1);\n"
        + "}\n"
        + "int main(int arg) { Ref l = build(arg); return 0; }\n";
    // Every pair of the list stays live until main returns, so no collector can help: 100 pairs
    // fit in 2400 and 101 do not, for both collectors alike.
    for (String collector : new String[] {"MarkSweep", "RefCount"}) {
      assertEquals("Interpreter returned 0\n",
          Quandary.run(program, "-gc " + collector + " -heapsize 2400", 100).output);
      assertEquals(5, Quandary.run(program, "-gc " + collector + " -heapsize 2400", 101).exitCode);
    }
  }

  @Test
  void nilHasNoFields() throws Exception {
    Quandary run = Quandary.run("Q main(int arg) {\n  Ref r = nil;\n  return left(r);\n}\n", "", 0);
    assertEquals("Nil dereference at line 3\n", run.output);
    assertEquals(4, run.exitCode);
  }

  @Test
  void memoizedCallsRepeatTheirFirstResult() throws Exception {
    String program = "int f(int x) { return randomInt(1000000); }\n"
        + "Ref main(int arg) { return f(arg) . f(arg); }\n";
    // Splitting "Interpreter returned (a . b)" on parentheses and dots gives the prefix, "a ", "
    // b" and the newline, so indexes 1 and 2 hold the two numbers.
    String[] memoized = Quandary.run(program, "-memoize f", 5).output.split("[(.)]");
    assertEquals(memoized[1].trim(), memoized[2].trim());
    String[] plain = Quandary.run(program, "", 5).output.split("[(.)]");
    assertNotEquals(plain[1].trim(), plain[2].trim());
    // A memoized function that returns a pair must give back an equal pair on the repeated call,
    // here also under -ct 1.
    String pairs = "Ref g(int x) { return x . x + 1; }\n"
        + "Ref main(int arg) { return g(arg) . g(arg); }\n";
    assertEquals("Interpreter returned ((5 . 6) . (5 . 6))\n",
        Quandary.run(pairs, "-memoize g -ct 1", 5).output);
    // The driver rejects -memoize with RefCount and follows the message with its usage text.
    assertTrue(Quandary.run(pairs, "-memoize g -gc RefCount", 5).output
        .startsWith("Memoization is incompatible with RefCount\nExpected format"));
  }

  @Test
  void eagerTracingGivesTheSameResults() throws Exception {
    // Values move between Q and Ref through casts, and nil and a pair sit in the same list.
    String program = "Ref main(int arg) {\n"
        + "  Ref l = 1 . 2 . nil;\n"
        + "  Q q = 3 . l;\n"
        + "  return (Ref) q . (Ref) nil . (Ref) (1 . 2);\n"
        + "}\n";
    String expected = "Interpreter returned ((3 . (1 . (2 . nil))) . (nil . (1 . 2)))\n";
    assertEquals(expected, Quandary.run(program, "", 0).output);
    // -et must not change the printed result, either here or under churn's heap pressure.
    assertEquals(expected, Quandary.run(program, "-et", 0).output);
    assertEquals(KEPT, Quandary.run(churn(DROP), "-et -heapsize 2400", 300).output);
  }
}
