/*
 * Runs the ./quandary command in the working directory, as a user would, and keeps its exit code
 * and its combined output. run writes the program text to a temporary .q file. It then passes the
 * options first, the file path next and the integer argument last. command starts the process,
 * waits for it and reads what it printed.
 */
package interpreter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the quandary command, as a user would, and keeps its exit code and output.
 */
final class Quandary {

  final int exitCode;

  final String output;

  private Quandary(int exitCode, String output) {
    this.exitCode = exitCode;
    this.output = output;
  }

  /** Runs the program with the options, separated by spaces, and the integer argument. */
  static Quandary run(String program, String options, long argument) throws Exception {
    Path file = Files.createTempFile("program", ".q");
    Files.writeString(file, program);
    List<String> arguments = new ArrayList<>();
    // Splitting an empty string would pass one empty argument, so no options means no extra
    // arguments.
    if (!options.isEmpty()) {
      arguments.addAll(Arrays.asList(options.split(" ")));
    }
    arguments.add(file.toString());
    arguments.add(Long.toString(argument));
    return command(arguments.toArray(new String[0]));
  }

  static Quandary command(String... arguments) throws Exception {
    List<String> command = new ArrayList<>(List.of("./quandary"));
    command.addAll(Arrays.asList(arguments));
    // Merging stderr into stdout puts error messages, such as out of memory or a data race, in the
    // same string as the result, in the order they were written.
    Process process = new ProcessBuilder(command).directory(new File("."))
        .redirectErrorStream(true).start();
    // A run that takes longer than 60 seconds is killed and then fails the test, so a hung
    // interpreter can't stall the suite.
    boolean finished = process.waitFor(60, TimeUnit.SECONDS);
    if (!finished) {
      process.destroyForcibly();
    }
    assertTrue(finished, "quandary did not finish");
    // The output is read only after the process has ended, so it holds everything the interpreter
    // printed.
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    return new Quandary(process.exitValue(), output);
  }
}
