/*
 * Tests callbacks over the EventBus, HTTP and RabbitMQ transports, each made by JsonRpcUtils from
 * the URI's scheme. countToThree builds a server and a client with Counter as the callback type,
 * calls countTo(3) with a callback that collects values, and returns the client transport still
 * open, so each test can inspect it or close it in its own order. Further tests check that closing
 * a client transport stops serving its callback path, that EventBus transports share one Vert.x
 * instance until the last is closed, and that an unknown scheme is refused. The RabbitMQ case
 * expects a broker at localhost:5672.
 */
package uk.belverex.j2rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.vertx.core.Vertx;

import java.net.ServerSocket;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import uk.belverex.j2rpc.vertx.VertxHolder;

/**
 * Callbacks over each transport, with the transports looked up by their URI's scheme.
 */
class CallbackTest {

    /**
     * Binding to port 0 lets the system pick a free port; the socket is closed again so a server
     * can bind that number.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket( 0 )) {
            return socket.getLocalPort();
        }
    }

    /** Serves a Calculator at the URI, calls countTo with a callback, and hands back the client transport still open. */
    private static JsonRpcClientTransport countToThree(final URI uri, final JsonRpcServerTransport serverTransport) {
        new JsonRpcServerBuilder<>( Calculator.class, serverTransport, new Calculator.Target() ).withCallbackType( Calculator.Counter.class )
                .build();

        final JsonRpcClientTransport clientTransport = JsonRpcUtils.newClientTransport( uri );
        final Calculator calculator = new JsonRpcClientBuilder<>( Calculator.class, clientTransport )
                .withCallbackType( Calculator.Counter.class ).build();

        // A thread-safe list, because the callback can run on a transport thread rather than the
        // test thread.
        final List<Integer> values = new CopyOnWriteArrayList<>();
        assertEquals( 3, calculator.countTo( 3, values::add ) );
        // All three callbacks must have arrived, in order, by the time countTo returns, since the
        // list is checked straight after.
        assertEquals( Arrays.asList( 1, 2, 3 ), values );

        return clientTransport;
    }

    @ParameterizedTest
    @ValueSource(strings = { "eventbus://localhost/j2rpc/callback", "http://localhost:%d/callback", "rabbitmq://localhost:5672/j2rpc/callback" })
    void callbackRoundTrip(final String uriFormat) throws Exception {
        // Only the HTTP format has a %d, so the free port is used there; String.format ignores the
        // extra argument for the other two.
        final URI uri = URI.create( String.format( uriFormat, freePort() ) );
        final JsonRpcServerTransport serverTransport = JsonRpcUtils.newServerTransport( uri );

        final JsonRpcClientTransport clientTransport = countToThree( uri, serverTransport );

        // The callback took ".../0"; the next derived URI is the transport's with "/1", with or without a port.
        assertEquals( URI.create( uri + "/1" ), clientTransport.derivedUri() );
        clientTransport.close();
        serverTransport.close();
    }

    @Test
    void closingTheClientTransportClosesItsCallbackTransport() throws Exception {
        final URI uri = URI.create( "http://localhost:" + freePort() + "/calc" );
        final JsonRpcServerTransport serverTransport = JsonRpcUtils.newServerTransport( uri );
        // The probe aims at the path the first callback was served on, the transport URI plus
        // "/0".
        final JsonRpcClientTransport probe = JsonRpcUtils.newClientTransport( URI.create( uri + "/0" ) );

        countToThree( uri, serverTransport ).close();

        // The callback's derived path is no longer served, though the server beside it still is.
        final ExecutionException e = assertThrows( ExecutionException.class,
                () -> probe.send( "{\"jsonrpc\":\"2.0\",\"id\":0,\"method\":\"count\",\"params\":[9]}" ).toCompletableFuture().get( 10,
                        TimeUnit.SECONDS ) );
        // With the callback's context removed, /calc/0 falls to the /calc context, whose handler
        // answers 404 for any path but its own, and the client fails with an HttpException.
        assertInstanceOf( HttpException.class, e.getCause() );

        probe.close();
        serverTransport.close();
    }

    @Test
    void eventBusTransportsShareOneVertxClosedWithTheLast() throws Exception {
        final URI uri = URI.create( "eventbus://localhost/j2rpc/shared" );
        final JsonRpcServerTransport serverTransport = JsonRpcUtils.newServerTransport( uri );
        // Each getVertx is released at once with ungetVertx, so the test's own lookups do not keep
        // the shared instance alive.
        final Vertx shared = VertxHolder.getVertx();
        VertxHolder.ungetVertx();

        // Closing one transport leaves the others' Vert.x running.
        countToThree( uri, serverTransport ).close();
        // While the server transport is still open, the instance handed out is the same one.
        assertSame( shared, VertxHolder.getVertx() );
        VertxHolder.ungetVertx();

        serverTransport.close();
        final Vertx next = VertxHolder.getVertx();
        VertxHolder.ungetVertx();
        // Once the last transport is closed, the next getVertx yields a new instance.
        assertNotSame( shared, next );
    }

    @Test
    void unknownSchemeIsRefused() {
        final IllegalArgumentException e = assertThrows( IllegalArgumentException.class,
                () -> JsonRpcUtils.newServerTransport( URI.create( "ftp://localhost/calc" ) ) );
        // The message must match exactly, scheme in brackets.
        assertEquals( "Unsupported scheme [ftp]", e.getMessage() );
    }

}
