/*
 * Captures everything written to System.out for the rest of the run and exposes the lines that
 * start with "[engine] " as call strings. Tests clear it, trigger activity work, then read the
 * calls in print order.
 */
package com.galnetra.gb_jp;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/** What reaches the engine stand-in: the "[engine] " lines it prints through System.out. */
final class EngineCalls {
    private static final ByteArrayOutputStream seen = new ByteArrayOutputStream();

    static {
        // The capture is installed when the class is first used, so output printed before that is
        // never captured. Every byte is still passed on to the previous stream.
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                // Locked because request threads print while the test thread reads or resets the
                // buffer.
                synchronized (seen) {
                    seen.write(b);
                }
            }
        }, true));
    }

    static void clear() {
        synchronized (seen) {
            seen.reset();
        }
    }

    /** The calls so far, without the prefix, e.g. "notifyEvent(ActivityGesture, 2, 10.0, 20.0, 1, 0, 0)". */
    static List<String> all() {
        List<String> calls = new ArrayList<>();
        String text;
        synchronized (seen) {
            text = seen.toString();
        }
        for (String line : text.split("\n")) {
            if (line.startsWith("[engine] ")) {
                // Nine characters is the length of "[engine] ".
                calls.add(line.substring(9));
            }
        }
        return calls;
    }

    /** The calls that start with the given text. */
    static List<String> of(String start) {
        List<String> calls = new ArrayList<>();
        for (String call : all()) {
            if (call.startsWith(start)) {
                calls.add(call);
            }
        }
        return calls;
    }
}
