/*
 * Tests the client and server builders over one EventBus address: serve() builds the server and a
 * shared client transport once for the class, each test builds its own client proxy on that
 * transport, and close() tears both down after all tests. The cases cover conversion of parameters
 * and results, asynchronous client return types, remote exceptions rebuilt with causes and stack
 * frames, a remote class that cannot be loaded, timeouts, and the arguments the builders refuse.
 */
package uk.belverex.j2rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uk.belverex.j2rpc.vertx.EventBusJsonRpcClientTransport;
import uk.belverex.j2rpc.vertx.EventBusJsonRpcServerTransport;

/**
 * A server and a client joined by the builders over the Vert.x EventBus transport.
 */
class JsonRpcBuildersTest {

    /** A client's view of the same server, with asynchronous return types. */
    interface AsyncCalculator {
        /**
         * Same method names and parameters as Calculator, so the server's methods answer these
         * calls; only the client's return types differ.
         */
        CompletionStage<Integer> addLater(int a, int b);

        /**
         * add is synchronous on the server but returns a Future here, so the client decides how it
         * waits.
         */
        Future<Integer> add(int a, int b);

        CompletableFuture<Integer> failLater(String message);
    }

    private static final URI				URI_	= URI.create( "eventbus://localhost/j2rpc/builders" );

    private static JsonRpcServerTransport	serverTransport;
    private static JsonRpcClientTransport	clientTransport;

    @BeforeAll
    static void serve() {
        // The server transport and its builder come before the client transport, so the address is
        // served before any call is made.
        serverTransport = new EventBusJsonRpcServerTransport( URI_ );
        new JsonRpcServerBuilder<>( Calculator.class, serverTransport, new Calculator.Target() ).build();
        clientTransport = new EventBusJsonRpcClientTransport( URI_ );
    }

    @AfterAll
    static void close() throws Exception {
        // The client transport is closed before the server transport it sends to.
        clientTransport.close();
        serverTransport.close();
    }

    @Test
    void synchronousCallsConvertParamsAndResults() {
        final Calculator calculator = new JsonRpcClientBuilder<>( Calculator.class, clientTransport ).build();

        assertEquals( 5, calculator.add( 2, 3 ) );

        final Calculator.Point point = new Calculator.Point();
        point.x = 1;
        point.y = 7;
        // moved is the point returned by the call; x changed and y kept shows the object went both
        // ways through JSON.
        final Calculator.Point moved = calculator.move( point, 10 );
        assertEquals( 11, moved.x );
        assertEquals( 7, moved.y );

        calculator.store( 42 );
        // store returns nothing, and the following stored call reads the value the same
        // server-side Target kept.
        assertEquals( 42, calculator.stored() );
    }

    @Test
    void asynchronousCallsCompleteWithTheResultOrTheError() throws Exception {
        final AsyncCalculator calculator = new JsonRpcClientBuilder<>( AsyncCalculator.class, clientTransport ).build();

        // Waits at most 10 seconds, so a lost reply fails the test instead of hanging it.
        assertEquals( 7, calculator.addLater( 3, 4 ).toCompletableFuture().get( 10, TimeUnit.SECONDS ) );
        assertEquals( 9, calculator.add( 4, 5 ).get( 10, TimeUnit.SECONDS ) );

        final ExecutionException e = assertThrows( ExecutionException.class, () -> calculator.failLater( "late" ).get( 10, TimeUnit.SECONDS ) );
        // The error sits two levels down: the future's failure wraps another exception, whose
        // cause is the JsonRpcException carrying the remote IllegalArgumentException and its
        // message.
        final JsonRpcException error = assertInstanceOf( JsonRpcException.class, e.getCause().getCause() );
        assertEquals( IllegalArgumentException.class, error.getCause().getClass() );
        assertEquals( "late", error.getCause().getMessage() );
    }

    @Test
    void remoteExceptionIsRebuiltWithItsCausesAndStackTrace() {
        final Calculator calculator = new JsonRpcClientBuilder<>( Calculator.class, clientTransport ).build();

        final JsonRpcException e = assertThrows( JsonRpcException.class, () -> calculator.fail( "boom" ) );

        // A thrown server exception is reported with the JAVA_EXCEPTION code and the fixed message
        // "Java exception"; the original exception becomes the cause.
        assertEquals( JsonRpcException.Type.JAVA_EXCEPTION.getCode(), e.getCode() );
        assertEquals( "Java exception", e.getMessage() );
        final Throwable cause = e.getCause();
        assertEquals( IllegalStateException.class, cause.getClass() );
        assertEquals( "boom", cause.getMessage() );
        // The top stack frame is Target.fail, so the remote stack trace is carried over rather
        // than one made on the client.
        assertEquals( "fail", cause.getStackTrace()[0].getMethodName() );
        assertEquals( Calculator.Target.class.getName(), cause.getStackTrace()[0].getClassName() );
        assertEquals( IOException.class, cause.getCause().getClass() );
        assertEquals( "cause of boom", cause.getCause().getMessage() );
    }

    @Test
    void remoteExceptionOfAnUnknownClassStaysWrapped() throws Exception {
        // A hand-written error response whose data names an exception class that does not exist on
        // the client.
        final String answer = "{\"jsonrpc\":\"2.0\",\"id\":1,\"error\":{\"message\":\"Java exception\",\"code\":-31000,"
                + "\"data\":{\"className\":\"org.example.NoSuchException\",\"message\":\"gone\",\"stackTrace\":[]}}}";
        final JsonRpcResponse response = new ObjectMapper().readValue( answer, JsonRpcResponse.class );

        // getResultAs throws the response's error before any conversion, because error is set.
        final JsonRpcException e = assertThrows( JsonRpcException.class, () -> response.getResultAs( int.class, new ObjectMapper() ) );

        assertInstanceOf( WrappedThrowable.class, e.getCause() );
        // The unloadable class is kept as a WrappedThrowable whose toString gives the class name
        // and message.
        assertEquals( "org.example.NoSuchException: gone", e.getCause().toString() );
    }

    @Test
    void slowCallEndsWithTimeout() {
        final Calculator calculator = new JsonRpcClientBuilder<>( Calculator.class, clientTransport ).withTimeout( 100, TimeUnit.MILLISECONDS ).build();

        // The 100 ms limit ends the call long before the 2000 ms sleep is over, with a
        // TimeoutException as the cause.
        final JsonRpcException e = assertThrows( JsonRpcException.class, () -> calculator.sleep( 2000 ) );

        assertInstanceOf( TimeoutException.class, e.getCause() );
    }

    @Test
    void badTimeoutsAreRefused() {
        final JsonRpcClientBuilder<Calculator> builder = new JsonRpcClientBuilder<>( Calculator.class, clientTransport );

        // Both a zero duration and a null unit are refused when withTimeout is called, not later
        // at build time.
        assertThrows( IllegalArgumentException.class, () -> builder.withTimeout( 0, TimeUnit.SECONDS ) );
        assertThrows( IllegalArgumentException.class, () -> builder.withTimeout( 1, null ) );
    }

    /**
     * Two methods named twice with one parameter each cannot be told apart by name and parameter
     * count.
     */
    interface Ambiguous {
        int twice(int value);

        String twice(String value);
    }

    @Test
    void invalidInterfacesAndArgumentsAreRefused() {
        final IllegalArgumentException e = assertThrows( IllegalArgumentException.class,
                () -> new JsonRpcClientBuilder<>( Ambiguous.class, clientTransport ).build() );
        // The check runs in build(), and the message starts with the clashing method's name.
        assertTrue( e.getMessage().startsWith( "Multiple methods [name=twice" ), e.getMessage() );

        // A class instead of an interface, a null transport and a null target are each refused by
        // the builder constructor.
        assertThrows( IllegalArgumentException.class, () -> new JsonRpcClientBuilder<>( Calculator.Target.class, clientTransport ) );
        assertThrows( IllegalArgumentException.class, () -> new JsonRpcClientBuilder<>( Calculator.class, null ) );
        assertThrows( IllegalArgumentException.class, () -> new JsonRpcServerBuilder<>( Calculator.class, serverTransport, null ) );
    }

}
