/*
 * Runs a server and a client in one process over HTTP on localhost at /arithmetic, with Listener
 * registered as the callback type on both sides. main makes four calls: a plain multiply, an
 * asynchronous square, a divide by zero whose server-side failure comes back as the cause of a
 * JsonRpcException, and a countdown that calls back into the client. The client transport is
 * closed before the server transport.
 */
package uk.belverex.j2rpc.example;

import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import uk.belverex.j2rpc.JsonRpcClientBuilder;
import uk.belverex.j2rpc.JsonRpcException;
import uk.belverex.j2rpc.JsonRpcServerBuilder;
import uk.belverex.j2rpc.http.HttpJsonRpcClientTransport;
import uk.belverex.j2rpc.http.HttpJsonRpcServerTransport;

/**
 * A short example: serves {@link Arithmetic} over HTTP on localhost and calls it through a client.
 * Arguments: the port (8080 when none is given), then the two numbers to multiply (6 and 7).
 */
public class Example {

    /** The callback type. */
    public interface Listener {
        void tick(int value);
    }

    public interface Arithmetic {
        int multiply(int a, int b);

        CompletionStage<Integer> square(int a);

        int divide(int a, int b);

        void countdown(int from, Listener listener);
    }

    static class ArithmeticServer implements Arithmetic {

        @Override
        public int multiply(final int a, final int b) {
            return a * b;
        }

        @Override
        public CompletionStage<Integer> square(final int a) {
            return CompletableFuture.supplyAsync( () -> a * a );
        }

        @Override
        public int divide(final int a, final int b) {
            // A zero divisor throws ArithmeticException on the server.
            return a / b;
        }

        @Override
        public void countdown(final int from, final Listener listener) {
            // Ticks from down to 1; for from of 0 or less no tick is sent.
            for ( int value = from; value > 0; value-- ) {
                listener.tick( value );
            }
        }

    }

    public static void main(final String[] args) throws Exception {
        // The numbers are read only when three arguments are given; with two, the second is
        // ignored and 6 and 7 are used.
        final int port = args.length > 0 ? Integer.parseInt( args[0] ) : 8080;
        final int a = args.length > 2 ? Integer.parseInt( args[1] ) : 6;
        final int b = args.length > 2 ? Integer.parseInt( args[2] ) : 7;
        final URI uri = URI.create( "http://localhost:" + port + "/arithmetic" );

        final HttpJsonRpcServerTransport serverTransport = new HttpJsonRpcServerTransport( uri );
        new JsonRpcServerBuilder<>( Arithmetic.class, serverTransport, new ArithmeticServer() ).withCallbackType( Listener.class ).build();

        final HttpJsonRpcClientTransport clientTransport = new HttpJsonRpcClientTransport( uri );
        final Arithmetic arithmetic = new JsonRpcClientBuilder<>( Arithmetic.class, clientTransport ).withCallbackType( Listener.class ).build();

        System.out.println( a + " * " + b + " = " + arithmetic.multiply( a, b ) );
        // With the defaults this prints square(7) = 49.
        System.out.println( "square(" + b + ") = " + arithmetic.square( b ).toCompletableFuture().get() );
        try {
            // Always divides by zero, so the catch below runs.
            arithmetic.divide( a, 0 );
        }
        catch (final JsonRpcException e) {
            System.out.println( "divide(" + a + ", 0) threw " + e.getCause() );
        }
        // Prints callback got 3, then 2, then 1, each arriving through a call back to the client.
        arithmetic.countdown( 3, value -> System.out.println( "callback got " + value ) );

        clientTransport.close();
        serverTransport.close();
    }

}
