/*
 * Converts Java source files into JSON dumps of their JavaParser syntax trees, driven by a list
 * file of "source,destination" lines. main validates the arguments, loads the non-blank lines and
 * runs either a serial loop or a producer/consumer pipeline. In parallel mode one producer thread
 * turns lines into FilePair objects on a bounded queue while poolSize worker loops take and
 * process them. A CountDownLatch sized to the line count signals completion, and each line is
 * counted down once, either in process or in the producer's error path. The static counter tracks
 * pairs queued but not yet finished, so workers know when to stop.
 */
package com.dorsanex.astmetawerks;

import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.serialization.JavaParserJsonSerializer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.stream.JsonGenerator;
import javax.json.stream.JsonGeneratorFactory;

public class MultiProcessor {

    /**
     * Capacity of the bounded queue; once this many pairs are waiting, the producer blocks in put,
     * so it stays at most ten pairs ahead of the workers.
     */
    private static final int MAX_QUEUED_PAIRS = 10;
    /**
     * Evaluated once at class initialization, giving one worker per available processor.
     */
    private static final int THREAD_POOL_SIZE = Runtime.getRuntime().availableProcessors();
    /**
     * Shared by the producer and all workers: incremented after each queued pair and decremented
     * when a worker finishes one, whether it succeeded or threw.
     */
    private static AtomicInteger counter = new AtomicInteger(0);

    public static void main(String[] args) {
        System.out.println("AST Multi Processor - Version 0.2.1");

        System.out.println("Arguments: " + String.join(",", args) + " (" + args.length + ")");

        String command = "MultiProcessor --mode <serial|parallel> --file <filename>";
        String[] lines = new String[0];
        String filePath = null;
        String mode = null;

        // Accepts only the exact form "--mode X --file Y"; any other shape prints the usage and
        // exits with status 0.
        if (args.length != 4 || !"--mode".equals(args[0])
                || !"--file".equals(args[2])) {
            System.err.println(command);
            System.exit(0);
        } else {
            mode = args[1];
            filePath = args[3];
            try {
                // getFileContent prints the trace and wraps read failures in a RuntimeException,
                // which becomes exit status 1 here.
                lines = getFileContent(filePath);
            } catch (RuntimeException e) {
                System.exit(1);
            }
        }

        // Modes are matched case-sensitively, so "Parallel" falls through to the unknown-mode
        // branch.
        if ("parallel".equals(mode)) {
            executeParallel(filePath, lines, THREAD_POOL_SIZE, MAX_QUEUED_PAIRS);
        } else if ("serial".equals(mode)) {
            executeSerial(filePath, lines);
        } else {
            System.out.println("Unknown mode: " + mode);
            System.err.println(command);
            System.exit(0);
        }
    }

    static void executeParallel(String filePath, String[] lines, int poolSize, int queueSize) {
        System.out.println("Thread pool size: " + poolSize);
        System.out.println("Queue size: " + queueSize);

        long startTime = System.currentTimeMillis();
        System.out.println("Process files (Parallel), file: " + lines.length);

        // Create a thread pool/executor with poolSize threads
        ExecutorService executorService = Executors.newFixedThreadPool(poolSize);
        // Create a blocking queue limited to queueSize entries
        BlockingQueue<FilePair> queue = new LinkedBlockingQueue<>(queueSize);

        // Counts one per non-blank line: one process call per queued pair, and the producer
        // counts down the lines it never queues.
        CountDownLatch latch = new CountDownLatch(lines.length);

        try {
            // Start the producer thread that reads pairs of file names
            // from the lines and puts them to the queue
            Thread producerThread = new Thread(() -> produceFilePairs(lines, queue, latch));
            producerThread.start();

            for (int i = 0; i < poolSize; i++) {
                // Each submitted task is a long-running worker loop rather than one task per pair,
                // so exactly poolSize workers compete for the queue.
                executorService.submit(() -> {
                    // The producer-alive check keeps workers looping before the first pair is
                    // counted; once the producer has exited and counter reaches zero, the loop
                    // ends.
                    while (counter.get() > 0 || producerThread.isAlive()) {
                        try {
                            // Take a pair of files from the queue
                            FilePair pair = queue.take();
                            // Process the pair of files using javaparser functionality
                            process(pair.inFile, pair.outFile, latch);
                            // The decrement comes after process, so counter also covers pairs
                            // still being converted, not just those waiting in the queue.
                            counter.decrementAndGet();
                        } catch (RuntimeException e) {
                            // A source that does not parse; process has counted the latch down.
                            counter.decrementAndGet();
                            System.err.println("An error occurred: " + e.getMessage());
                        } catch (InterruptedException e) {
                            // Restores the interrupt status that take cleared when it threw.
                            Thread.currentThread().interrupt();
                        }
                    }
                });
            }

            // Wait for the producer thread to finish
            producerThread.join();
        } catch (Exception e) {
            // Reached if join is interrupted or a submission is rejected; System.exit does not
            // return, so the finally block is not reached on this path.
            e.printStackTrace();
            System.out.println("Execution failed: " + e.getMessage());
            System.exit(1);
        } finally {
            // Stop the executor
            executorService.shutdown();
            try {
                // Wait till all threads/tasks have finished
                System.out.println("Latch wait: " + latch.getCount());
                // Blocks until every non-blank line has been counted down; this, not thread
                // termination, marks the end of the run.
                latch.await();
                // Workers may still be parked in queue.take() after the last pair, so interrupting
                // them is what releases their threads.
                executorService.shutdownNow();
                System.out.println("Latch done: " + latch.getCount());
            } catch (InterruptedException e) {
                executorService.shutdownNow();
                Thread.currentThread().interrupt();
            }
            long endTime = System.currentTimeMillis();
            long elapsedTime = endTime - startTime;
            System.out.println("Elapsed Time (Parallel) is " + elapsedTime + " milliseconds");
        }
    }

    static void executeSerial(String filePath, String[] lines) {
        System.out.println("Process files (Serial), file: " + lines.length);
        long startTime = System.currentTimeMillis();
        try {
            // The whole list is split before any file is processed, so a malformed line anywhere
            // aborts the run with no output written; filePath only feeds the error message.
            List<FilePair> filePairs = createFilePairs(filePath, lines);
            //Using for loop to process pairs in serial
            for(int i = 0; i < filePairs.size(); i++) {
                FilePair pair = filePairs.get(i);
                //Process the pair of files using javaparser functionality
                process(pair.inFile, pair.outFile, null);
            }

            long endTime = System.currentTimeMillis();
            long elapsedTime = endTime - startTime;
            System.out.println("Elapsed Time (Serial) is " + elapsedTime + " milliseconds");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The destination is created or overwritten in UTF-8. I/O failures are printed and swallowed,
     * while a parse failure propagates unchecked. In both cases the finally block counts the latch
     * down once, so callers must not count it again.
     */
    static void process(String sourceFilename, String destinationFilename, CountDownLatch latch) {
        Path sourceFile = Paths.get(sourceFilename);
        Path destinationFile = Paths.get(destinationFilename);

        try {
            CompilationUnit cu = StaticJavaParser.parse(
                    Files.newInputStream(sourceFile));
            String serialized = serialize(cu, true);
            Files.write(destinationFile, serialized.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            System.err.println("An error occurred: " + e.getMessage());
        } finally {
            if (latch != null) {
                latch.countDown();
            }
        }
    }

    static String serialize(Node node, boolean prettyPrint) {
        Map<String, ?> config = new HashMap<>();
        if (prettyPrint) {
            // The wildcard value type admits only null, and JSON-P enables pretty printing by the
            // key's presence, so the value does not matter.
            config.put(JsonGenerator.PRETTY_PRINTING, null);
        }
        JsonGeneratorFactory generatorFactory = Json.createGeneratorFactory(config);
        JavaParserJsonSerializer serializer = new JavaParserJsonSerializer();
        StringWriter jsonWriter = new StringWriter();

        // Closing the generator flushes its buffered output into the StringWriter, so toString
        // must come after this block.
        try (JsonGenerator generator = generatorFactory.createGenerator(jsonWriter)) {
            serializer.serialize(node, generator);
        }
        return jsonWriter.toString();
    }

    private static String[] getFileContent(String filePath) {
        try {
            // readAllLines decodes as UTF-8; whitespace-only lines are dropped too, so the latch
            // in executeParallel matches the number of lines the producer will see.
            List<String> lines = Files.readAllLines(Paths.get(filePath));
            // Use java stream to filter empty lines away
            lines = lines.stream().filter(line -> !line.trim().isEmpty()).collect(
                    Collectors.toList());

            return lines.toArray(new String[0]);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    private static void produceFilePairs(String[] lines, BlockingQueue<FilePair> queue, CountDownLatch latch) {
        int i = 0;
        try {
            // Use a for loop to iterate over the lines
            for (; i < lines.length; i++) {
                String line = lines[i];
                // A line must split into exactly two fields: "a.java,a.json" gives inFile "a.java"
                // and outFile "a.json". Fields are not trimmed, so "a.java, a.json" yields outFile
                // " a.json". A third comma fails, and so does "a.java,", because split drops
                // trailing empty strings and leaves one token.
                String[] tokens = line.split(",");
                if (tokens.length != 2) {
                    // Thrown only to reach the catch below, which stops producing at line i.
                    throw new IOException("Invalid file pair format");
                }
                FilePair pair = new FilePair(tokens[0], tokens[1]);
                // Put the pair of files to the queue
                queue.put(pair);
                // Incremented only after put returns, so a pair blocked on a full queue is not yet
                // counted.
                counter.incrementAndGet();
            }
        } catch (IOException | InterruptedException e) {
            System.err.println("An error occurred: " + e.getMessage());
            // The lines from i on are never queued, so nothing else counts them down.
            for (; i < lines.length; i++) {
                latch.countDown();
            }
            // Sets the interrupt flag even for a format error; the thread ends right after, which
            // makes the workers' producer-alive check turn false.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Applies the same two-field rule as produceFilePairs, but fails with the list file's name
     * instead of counting anything down.
     */
    private static List<FilePair> createFilePairs(String filePath, String[] lines) throws IOException {
        List<FilePair> filePairs = new ArrayList<>();
        // iterate over the lines, similar to produceFilePairs
        for (String line : lines) {
            String[] tokens = line.split(",");
            if (tokens.length != 2) {
                throw new IOException("Invalid file pair format in " + filePath);
            }
            filePairs.add(new FilePair(tokens[0], tokens[1]));
        }

        return filePairs;
    }

    private static List<FilePair> readFilePairs(String filePath) throws IOException {
        List<FilePair> filePairs = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] tokens = line.split(",");
                if (tokens.length != 2) {
                    throw new IOException("Invalid file pair format in " + filePath);
                }
                filePairs.add(new FilePair(tokens[0], tokens[1]));
            }
        }
        return filePairs;
    }

    /**
     * Holder for one source path and its destination path; the fields are package-visible and read
     * directly by the workers and the serial loop.
     */
    private static class FilePair {
        String inFile;
        String outFile;

        public FilePair(String inFile, String outFile) {
            this.inFile = inFile;
            this.outFile = outFile;
        }
    }
}
