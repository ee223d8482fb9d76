/*
 * Tests MultiProcessor, which reads a list file of "source,target" lines and writes a JSON tree
 * for each Java source. Runs that must succeed or throw call main in-process. Runs whose exit
 * status or console output matters go through run, which starts a separate JVM and captures stdout
 * and stderr to files. Each test builds its sources with pair and its list with list, then checks
 * outputs with assertConverted, all inside one shared temporary directory.
 */
package com.dorsanex.astmetawerks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Applies to each test method, so a hung in-process parallel run fails instead of blocking the
 * build.
 */
@Timeout(120)
class MultiProcessorTest {

    /**
     * Marker for the root node's type in the JSON, showing the file holds a serialized compilation
     * unit.
     */
    private static final String COMPILATION_UNIT = "\"!\": \"com.github.javaparser.ast.CompilationUnit\"";

    @TempDir
    Path dir;

    @Test
    void serialConvertsEachPairAndSkipsBlankLines() throws IOException {
        Path list = list(pair("A", "class A { int a = 1; }"), "", pair("B", "class B extends A { }"));

        MultiProcessor.main(new String[] {"--mode", "serial", "--file", list.toString()});

        assertConverted("A");
        assertConverted("B");
    }

    @Test
    void parallelConvertsMorePairsThanTheQueueHolds() throws IOException {
        List<String> lines = new ArrayList<>();
        // Each class gets its own name, so every one of the 25 outputs can be checked by
        // identifier.
        for (int i = 0; i < 25; i++) {
            lines.add(pair("C" + i, "class C" + i + " { }"));
        }
        Path list = list(lines.toArray(new String[0]));

        MultiProcessor.main(new String[] {"--mode", "parallel", "--file", list.toString()});

        for (int i = 0; i < 25; i++) {
            assertConverted("C" + i);
        }
    }

    @Test
    void serialReportsAMissingSourceAndStopsAtAMalformedLine() throws Exception {
        // Missing.java is never written, so this line names an absent source. The run still exits
        // 0, reports the error on stderr and goes on to convert D.
        Path missing = list(dir.resolve("Missing.java") + "," + dir.resolve("Missing.json"),
                pair("D", "class D { }"));
        assertEquals(0, run("--mode", "serial", "--file", missing.toString()));
        assertTrue(read("err").contains("An error occurred: "), read("err"));
        assertConverted("D");

        // A semicolon instead of a comma makes the line malformed, and the in-process main throws.
        Path malformed = list(dir.resolve("D.java") + ";" + dir.resolve("D.json"));
        RuntimeException e = assertThrows(RuntimeException.class, () ->
                MultiProcessor.main(new String[] {"--mode", "serial", "--file", malformed.toString()}));
        assertTrue(e.getMessage().contains("Invalid file pair format"));
    }

    @Test
    void commandLineReportsUsageUnknownModeAndUnreadableList() throws Exception {
        String usage = "MultiProcessor --mode <serial|parallel> --file <filename>";
        Path list = list(pair("E", "class E { }"));

        // With the options in the other order, only the usage text appears and E.json is never
        // written, yet the status is 0.
        assertEquals(0, run("--file", list.toString(), "--mode", "serial"));
        assertTrue(read("err").contains(usage));
        assertFalse(Files.exists(dir.resolve("E.json")));

        // An unknown mode is reported on stdout, with usage on stderr and status 0.
        assertEquals(0, run("--mode", "fast", "--file", list.toString()));
        assertTrue(read("out").contains("Unknown mode: fast"));
        assertTrue(read("err").contains(usage));

        // A list file that does not exist gives exit status 1.
        assertEquals(1, run("--mode", "serial", "--file", dir.resolve("absent.txt").toString()));
    }

    @Test
    void parallelEndsAtAMalformedLine() throws Exception {
        // The malformed middle line stops the run: F, before it, is converted and H, after it, is
        // not.
        Path list = list(pair("F", "class F { }"), "F.java;G.json", pair("H", "class H { }"));

        assertEquals(0, run("--mode", "parallel", "--file", list.toString()));
        assertTrue(read("err").contains("Invalid file pair format"), read("err"));
        assertConverted("F");
        assertFalse(Files.exists(dir.resolve("H.json")));
    }

    @Test
    void parallelReportsASourceThatDoesNotParse() throws Exception {
        // The source for Broken is cut off mid-declaration, so parsing fails and no JSON is
        // written. J and K still convert.
        Path list = list(pair("Broken", "class Broken { int "), pair("J", "class J { }"),
                pair("K", "class K { }"));

        assertEquals(0, run("--mode", "parallel", "--file", list.toString()));
        assertTrue(read("err").contains("An error occurred: "), read("err"));
        assertFalse(Files.exists(dir.resolve("Broken.json")));
        assertConverted("J");
        assertConverted("K");
    }

    /** Writes the source NAME.java and returns its line for the list. */
    private String pair(String name, String source) throws IOException {
        Files.writeString(dir.resolve(name + ".java"), source);
        return dir.resolve(name + ".java") + "," + dir.resolve(name + ".json");
    }

    private Path list(String... lines) throws IOException {
        // Overwrites pairs.txt on each call, so one test can build successive lists.
        return Files.write(dir.resolve("pairs.txt"), List.of(lines));
    }

    private void assertConverted(String name) throws IOException {
        String json = Files.readString(dir.resolve(name + ".json"));
        assertTrue(json.contains(COMPILATION_UNIT), json);
        // The class name shows up as an identifier node, so the JSON came from this source.
        assertTrue(json.contains("\"identifier\": \"" + name + "\""), json);
    }

    /** Runs MultiProcessor in its own JVM, as a user does, and returns its exit status. */
    private int run(String... args) throws Exception {
        // Uses the test JVM's own java binary and class path, so the child loads the same classes.
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), MultiProcessor.class.getName()));
        command.addAll(List.of(args));
        // The out and err files are overwritten by each run and read back with read.
        Process process = new ProcessBuilder(command)
                .redirectOutput(dir.resolve("out").toFile())
                .redirectError(dir.resolve("err").toFile())
                .start();
        // Waits up to 60 seconds; on timeout the child is killed and the test fails with whatever
        // it printed.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("MultiProcessor did not end: " + read("out"));
        }
        return process.exitValue();
    }

    private String read(String output) throws IOException {
        return Files.readString(dir.resolve(output));
    }
}
