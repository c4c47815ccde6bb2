/*
 * Shares one Vertx among the event bus transports, with the lock making counting, creation and
 * closing atomic.
 */
package uk.belverex.j2rpc.vertx;

import io.vertx.core.Vertx;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

// Reference-counted shared Vertx instance: created on the first get, closed when the last user releases it.
public class VertxHolder {

    private static Lock lock = new ReentrantLock();
    private static int referenceCount = 0;
    private static Vertx vertx;

    public static Vertx getVertx() {
        lock.lock();
        try {
            // Post-increment tests the old count: 0→1 creates the instance, 1→2 reuses it.
            if (referenceCount++ == 0) {
                vertx = Vertx.vertx();
            }
        } finally {
            lock.unlock();
        }
        return vertx;
    }

    public static void ungetVertx() {
        lock.lock();
        try {
            // Pre-decrement tests the new count: 2→1 keeps Vertx running, 1→0 closes it and clears
            // the field so a later get builds a fresh one.
            if (--referenceCount == 0) {
                vertx.close();
                vertx = null;
            }
        } finally {
            lock.unlock();
        }
    }
}
