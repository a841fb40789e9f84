/*
 * Runs source programs with Quandary.run, given an option string and an integer argument, and
 * checks the printed output and the exit code. Exit code 0 is a normal return, 1 a lexical or
 * syntax error, 2 a static checking error, and 3 a failed cast or a short-circuit exit.
 */
package interpreter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The command line, the parser, the static checks and the language's values.
 */
class LanguageTest {

  /**
   * With an argument of 10 this gives 3628800; the base case n <= 1 ends the recursion.
   */
  static final String FACTORIAL = "int fact(int n) {\n"
      + "  if (n <= 1) { return 1; }\n"
      + "  return n * fact(n - 1);\n"
      + "}\n"
      + "int main(int arg) { return fact(arg); }\n";

  @Test
  void runsRecursionAndPrintsPairs() throws Exception {
    Quandary run = Quandary.run(FACTORIAL, "", 10);
    assertEquals("Interpreter returned 3628800\n", run.output);
    assertEquals(0, run.exitCode);
    // The . operator groups to the right, so 3 . 2 . 1 . nil prints as nested pairs ending in nil.
    run = Quandary.run("Ref main(int arg) { return 3 . 2 . 1 . nil; }", "", 0);
    assertEquals("Interpreter returned (3 . (2 . (1 . nil)))\n", run.output);
  }

  @Test
  void badCommandLinesPrintTheUsage() throws Exception {
    // In order: no arguments, an unknown option, a missing file and argument, and a missing
    // argument.
    String[][] commandLines = {{}, {"-bogus", "x.q", "1"}, {"-gc"}, {"x.q"}};
    for (String[] arguments : commandLines) {
      Quandary run = Quandary.command(arguments);
      assertTrue(run.output.contains("Expected format: quandary [OPTIONS]"), run.output);
    }
    assertTrue(Quandary.command("-bogus", "x.q", "1").output.startsWith("Unexpected option: -bogus"));
  }

  @Test
  void shortCircuitLineEndsTheRunUnlessTurnedOff() throws Exception {
    // The exit(3) comment on the first line ends the run with code 3 and no result. With
    // -noShortCircuit the program returns 5 + 1.
    String program = "/* exit(3) */\nint main(int arg) { return arg + 1; }\n";
    Quandary run = Quandary.run(program, "", 5);
    assertEquals("Short-circuit exit\n", run.output);
    assertEquals(3, run.exitCode);
    assertEquals("Interpreter returned 6\n", Quandary.run(program, "-noShortCircuit", 5).output);
  }

  /**
   * A missing operand, an unknown character and an unclosed comment.
   */
  @ParameterizedTest
  @ValueSource(strings = {"int main(int arg) { return arg + ; }", "int main(int arg) { return arg @ 1; }",
      "int main(int arg) { return 1; } /* unclosed"})
  void lexicalAndSyntaxErrorsExitWithOne(String program) throws Exception {
    assertEquals(1, Quandary.run(program, "", 0).exitCode);
  }

  /**
   * In order: an undeclared name, an int stored in a Ref, nil assigned to an int, assignment to an
   * immutable variable, an int passed as Ref, nil in arithmetic, a nil condition, nil returned as
   * int, a variable used outside its block, an unknown function, a call through variable f with
   * undeclared y, too many arguments, a setLeft call in a main not declared mutable, and a
   * redeclared variable.
   */
  @ParameterizedTest
  @ValueSource(strings = {
      "int main(int arg) {\n return y; }",
      "int main(int arg) {\n Ref r = arg; return 0; }",
      "int main(int arg) {\n mutable int x = 1; x = nil; return x; }",
      "int main(int arg) {\n int x = 1; x = 2; return x; }",
      "int f(Ref r) { return 0; } int main(int arg) {\n return f(arg); }",
      "int main(int arg) {\n return arg + nil; }",
      "int main(int arg) {\n if (nil) { return 1; } return 0; }",
      "int main(int arg) {\n return nil; }",
      "int main(int arg) {\n { int x = 1; } return x; }",
      "int main(int arg) {\n return g(arg); }",
      "int main(int arg) { int f = 0;\n return (int) f(y); }",
      "int f(int a) { return a; } int main(int arg) {\n return f(arg, arg); }",
      "int main(int arg) {\n int x = setLeft(nil, 1); return x; }",
      "int main(int arg) { int x = 1;\n int x = 2; return x; }"})
  void staticErrorsNameThePlace(String program) throws Exception {
    Quandary run = Quandary.run(program, "", 0);
    assertTrue(run.output.startsWith("Static checking error: "), run.output);
    // Each fault sits on the second line, and the message names the line where the construct
    // starts.
    assertTrue(run.output.contains(" at line 2"), run.output);
    assertEquals(2, run.exitCode);
  }

  /**
   * No main, a main taking Ref, and a main with no return.
   */
  @ParameterizedTest
  @ValueSource(strings = {"int f(int arg) { return arg; }", "int main(Ref arg) { return 1; }",
      "int main(int arg) { int x = 1; }"})
  void programsWithoutAProperMainOrReturnAreRejected(String program) throws Exception {
    assertEquals(2, Quandary.run(program, "", 0).exitCode);
  }

  @Test
  void castsAreCheckedWhenTheyRun() throws Exception {
    String program = "int main(int arg) {\n"
        + "  Q q = arg;\n"
        + "  if (arg > 5) { Ref r = (Ref) q; }\n"
        + "  return (int) q;\n"
        + "}\n";
    assertEquals("Interpreter returned 5\n", Quandary.run(program, "", 5).output);
    Quandary run = Quandary.run(program, "", 6);
    assertTrue(run.output.contains("line 3"), run.output);
    assertEquals(3, run.exitCode);
  }

  @Test
  void functionNamesAreValuesThatCanBeCalled() throws Exception {
    // inc's name evaluates to its id, an int, and apply calls through that int, so 5 + 1 gives 6.
    String program = "int inc(int x) { return x + 1; }\n"
        + "int apply(int f, int v) { return (int) f(v); }\n"
        + "int main(int arg) { return apply(inc, 5); }\n";
    assertEquals("Interpreter returned 6\n", Quandary.run(program, "", 0).output);
  }

  @Test
  void builtInsAndOperatorsComputeTheirValues() throws Exception {
    String program = "mutable Ref main(int arg) {\n"
        + "  Ref l = 1 . 2 . 3 . nil;\n"
        + "  Ref p = 7 . 8;\n"
        + "  int s = setRight(p, 9) + setLeft(p, l);\n"
        + "  return isAtom(5) . isAtom(l) . isNil(nil) . isNil(l) . first(l) . rest(l) . right(p)\n"
        + "    . left(p) . randomInt(1) . isReferenceInterpreter()\n"
        + "    . -arg . !arg . !0 . 7 - 2 * 3 . (arg == 4) . (arg != 4) . (arg < 4) . (arg <= 4)\n"
        + "    . (arg > 4) . (arg >= 4) . (1 && 0) . (1 || 0) . nil;\n"
        + "}\n";
    // setRight(p, 9) and then setLeft(p, l) make p (l . 9), so right(p) is 9 and left(p) is the
    // whole list. With an argument of 4, -arg is -4 and !arg is 0, and 7 - 2 * 3 is 1, which shows
    // that . binds more loosely than arithmetic.
    assertEquals("Interpreter returned (1 . (0 . (1 . (0 . (1 . ((2 . (3 . nil)) . (9 . ((1 . (2 . (3 . nil)))"
        + " . (0 . (1 . (-4 . (0 . (1 . (1 . (1 . (0 . (0 . (1 . (0 . (1 . (0 . (1 . nil))))))))))))))))))))))\n",
        Quandary.run(program, "", 4).output);
  }
}
