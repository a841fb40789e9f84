/*
 * Runs Quandary programs through the command-line driver to check parallel operands in brackets,
 * acq/rel locks, data-race reports and the -ct reruns. WRITER supplies unlocked and locked readers
 * and writers of a pair's left field. The tests compare their printed results and exit codes.
 * Expected outputs are fixed, so a race message must appear exactly once, or not at all.
 */
package interpreter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Parallel operands, locks, race detection and -ct.
 */
class ThreadsTest {

  static final String WRITER = "mutable int w(Ref p, int v) { return setLeft(p, v); }\n"
      + "int r(Ref p) { return (int) left(p); }\n"
      + "mutable int lw(Ref p, int v) { int a = acq(p); int s = setLeft(p, v); int b = rel(p); return s; }\n"
      + "mutable int lr(Ref p) { int a = acq(p); int v = (int) left(p); int b = rel(p); return v; }\n";

  @Test
  void parallelOperandsGiveTheirOperationUnderEveryCollector() throws Exception {
    // With argument 5 the expected 840 is 5! + 6!, and endsWith lets MarkSweepVerbose print its GC
    // lines first.
    String program = LanguageTest.FACTORIAL.replace("fact(arg)", "[ fact(arg) + fact(arg + 1) ] . nil");
    program = program.replace("int main", "Ref main");
    for (String collector : new String[] {"MarkSweep", "MarkSweepVerbose", "RefCount", "Explicit", "NoGC"}) {
      Quandary run = Quandary.run(program, "-gc " + collector, 5);
      assertTrue(run.output.endsWith("Interpreter returned (840 . nil)\n"), run.output);
    }
  }

  @Test
  void unorderedAccessesAreReportedOnce() throws Exception {
    String race = "Data race detected (at line 1)\n";
    String program = WRITER + "mutable Ref main(int arg) {\n"
        + "  Ref p = 0 . 0;\n"
        + "  int x = [ w(p, 1) + w(p, 2) ];\n"
        + "  int y = [ w(p, 1) + r(p) ];\n"
        + "  return 7 . right(p);\n"
        + "}\n";
    // The statements for x and y each race on p, yet only one report is expected.
    assertEquals(race + "Interpreter returned (7 . 0)\n", Quandary.run(program, "", 0).output);
    // w and r share line 1, since either of them may be the second access
    program = program.replace("int x = [ w(p, 1) + w(p, 2) ];", "").replace("}\nint r(", "} int r(");
    assertEquals(race + "Interpreter returned (7 . 0)\n", Quandary.run(program, "", 0).output);
  }

  @Test
  void lockedOrSeparateAccessesAreNotRaces() throws Exception {
    String program = WRITER + "mutable Ref main(int arg) {\n"
        + "  Ref p = 0 . 0;\n"
        + "  Ref q = 0 . 0;\n"
        + "  int x = [ lw(p, 1) + lw(p, 2) ] + [ lw(p, 1) + lr(p) ] + [ w(p, 1) + w(q, 2) ];\n"
        + "  return right(p) . right(q);\n"
        + "}\n";
    // Locked accesses to one pair and unlocked writes to two different pairs give no race message,
    // and the right fields stay 0.
    assertEquals("Interpreter returned (0 . 0)\n", Quandary.run(program, "", 0).output);
  }

  @Test
  void rerunsCatchResultsThatDiffer() throws Exception {
    long start = System.currentTimeMillis();
    String program = LanguageTest.FACTORIAL.replace("fact(arg)", "[ fact(arg) + fact(arg + 1) ]");
    // With -ct 2 the run must take at least two seconds and still give the single result.
    assertEquals("Interpreter returned 840\n", Quandary.run(program, "-ct 2", 5).output);
    assertTrue(System.currentTimeMillis() - start >= 2000);
    // randomInt(2) can differ across the three runs, which is reported as a nondeterminism error
    // with exit code 7.
    Quandary run = Quandary.run("int main(int arg) { return randomInt(2); }", "-ct 3", 0);
    assertTrue(run.output.startsWith("Nondeterminism error: "), run.output);
    assertEquals(7, run.exitCode);
    // A rerun's subtask that throws must hand its turn on; Quandary.run fails if the run hangs.
    String failing = WRITER + "mutable int n(Ref p, int k) { if (k == 0) { return 0; } return lr(p) + n(p, k - 1); }\n"
        + "mutable int main(int arg) { Ref p = 0 . 0; return [ n(p, 30) + lr(p) * randomInt(randomInt(arg)) ] + n(p, 2); }\n";
    // The expected exit code is 1, and the run must finish instead of hanging.
    assertEquals(1, Quandary.run(failing, "-ct 2", 20).exitCode);
  }

  @Test
  void tracingCollectorWaitsForASingleThread() throws Exception {
    String program = "Ref mk(int i) { return i . nil; }\n"
        + "int churn(int n) {\n"
        + "  if (n == 0) { return 0; }\n"
        + "  return isAtom(mk(n)) + churn(n - 1);\n"
        + "}\n"
        + "int main(int arg) { return [ churn(arg) + churn(arg) ]; }\n";
    // Two churns run at once, so the tracing collector refuses to run, prints its message and the
    // heap of 2400 then overflows. With the default heap size the same program fits, and each
    // isAtom of a pair adds 0.
    Quandary run = Quandary.run(program, "-heapsize 2400", 300);
    assertTrue(run.output.startsWith("Unable to perform trace-based GC because multiple Quandary threads"
        + " are running\n"), run.output);
    assertTrue(run.output.endsWith(MemoryTest.OUT_OF_MEMORY), run.output);
    assertEquals(5, run.exitCode);
    assertEquals("Interpreter returned 0\n", Quandary.run(program, "", 300).output);
  }

  @Test
  void nestedLocksTakenInOrderDoNotDeadlock() throws Exception {
    String program = "mutable int add(Ref p, Ref q, int v) {\n"
        + "  int a = acq(p);\n"
        + "  int b = acq(q);\n"
        + "  int s = setLeft(p, (int) left(p) + v) + setLeft(q, (int) left(q) + v);\n"
        + "  int c = rel(q);\n"
        + "  int d = rel(p);\n"
        + "  return s;\n"
        + "}\n"
        + "mutable Ref main(int arg) {\n"
        + "  Ref p = 0 . 0;\n"
        + "  Ref q = 0 . 0;\n"
        + "  int x = [ add(p, q, 1) + add(p, q, 2) ];\n"
        + "  return p . q;\n"
        + "}\n";
    // Both threads take p's lock before q's, so neither can hold one lock while waiting for the
    // other. The left fields get 1 + 2 = 3 on every one of the -ct 3 runs.
    assertEquals("Interpreter returned ((3 . 0) . (3 . 0))\n", Quandary.run(program, "-ct 3", 0).output);
  }
}
