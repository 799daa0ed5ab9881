/*
 * Groups static error, info and warning logging calls, each taking a tag and a message.
 */
package com.galnetra.gb_jp;

// Logging hooks; all of them are no-ops.
class TraceLog {
    public static void logError(String tag, String msg) {
    }

    public static void logInfo(String tag, String msg) {
    }

    public static void logWarning(String tag, String msg) {
    }
}
