/*
 * Defines the interface the tests call remotely and Target, the implementation that serves it.
 * Between them the methods cover plain and object parameters, a void call, state kept between
 * calls, asynchronous results, thrown and asynchronous failures, a call that blocks, and a
 * callback parameter. Target keeps a single stored value in an AtomicInteger, so store and stored
 * see the same number even when calls arrive on different threads.
 */
package uk.belverex.j2rpc;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The interface that the tests serve, and the target that serves it.
 */
public interface Calculator {

    int add(int a, int b);

    Point move(Point point, int dx);

    void store(int value);

    int stored();

    CompletionStage<Integer> addLater(int a, int b);

    CompletionStage<Integer> failLater(String message);

    int fail(String message);

    String sleep(long millis);

    /**
     * The Counter is called once for each value from 1 to n, in order, and then n is returned; for
     * n of 0 or less nothing is called.
     */
    int countTo(int n, Counter counter);

    /** The callback type. */
    interface Counter {
        void count(int value);
    }

    class Point {
        public int	x;
        public int	y;
    }

    class Target implements Calculator {

        /**
         * Atomic, so a value written by store on one server thread is seen by stored on another.
         */
        private final AtomicInteger	stored	= new AtomicInteger();

        @Override
        public int add(final int a, final int b) {
            return a + b;
        }

        @Override
        public Point move(final Point point, final int dx) {
            // Only x changes, so a point (1, 7) moved by 10 comes back as (11, 7).
            point.x += dx;
            return point;
        }

        @Override
        public void store(final int value) {
            stored.set( value );
        }

        @Override
        public int stored() {
            return stored.get();
        }

        @Override
        public CompletionStage<Integer> addLater(final int a, final int b) {
            // The sum is computed on the common pool, so the stage may still be pending when it is
            // returned.
            return CompletableFuture.supplyAsync( () -> a + b );
        }

        @Override
        public CompletionStage<Integer> failLater(final String message) {
            final CompletableFuture<Integer> future = new CompletableFuture<>();
            // The stage is failed before it is returned; nothing is thrown from the call itself.
            future.completeExceptionally( new IllegalArgumentException( message ) );
            return future;
        }

        @Override
        public int fail(final String message) {
            // The IOException cause lets tests check that a nested cause survives the trip back to
            // the client.
            throw new IllegalStateException( message, new IOException( "cause of " + message ) );
        }

        @Override
        public String sleep(final long millis) {
            try {
                Thread.sleep( millis );
            }
            catch (final InterruptedException e) {
                // The interrupt flag is restored, and "awake" is still returned even when the
                // sleep ends early.
                Thread.currentThread().interrupt();
            }
            return "awake";
        }

        @Override
        public int countTo(final int n, final Counter counter) {
            for ( int value = 1; value <= n; value++ ) {
                counter.count( value );
            }
            return n;
        }

    }

}
