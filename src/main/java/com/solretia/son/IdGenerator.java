/*
 * A synchronized increment gives distinct ids across threads, starting at 1 in each process.
 */
package com.solretia.son;

/**
 * Hands out request codes, so that no two PendingIntents of the app match and share extras.
 */
final class IdGenerator {
    private static int lastId;

    private IdGenerator() {
    }

    static synchronized int next() {
        return ++lastId;
    }
}
