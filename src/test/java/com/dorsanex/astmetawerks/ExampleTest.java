/*
 * Checks that Example.main prints the resolved type of each binary expression. It swaps System.out
 * for an in-memory UTF-8 stream during the call, then compares the captured text, which uses the
 * platform line separator.
 */
package com.dorsanex.astmetawerks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ExampleTest {

    @Test
    void printsTheResolvedTypeOfEachBinaryExpression() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            Example.main(new String[0]);
        } finally {
            // Restoring in finally keeps a throwing main from leaving System.out redirected for
            // later tests.
            System.setOut(out);
        }
        assertEquals("1 + 1.0 - 5 is a: PrimitiveTypeUsage{name='double'}" + System.lineSeparator()
                + "1 + 1.0 is a: PrimitiveTypeUsage{name='double'}" + System.lineSeparator(),
                buffer.toString(StandardCharsets.UTF_8));
    }
}
