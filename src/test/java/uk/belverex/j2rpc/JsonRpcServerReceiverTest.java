/*
 * Drives JsonRpcServerReceiver alone, with no transport: answer() hands it a request string and a
 * reply consumer that completes a future, waits up to 10 seconds, then parses the reply as JSON.
 * The tests check a plain result and the standard JSON-RPC error codes: -32601 for an unknown name
 * or wrong parameter count, -32602 for named or mistyped parameters, and -32600 for a request that
 * does not parse.
 */
package uk.belverex.j2rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The receiver used alone: a request string in, a response string out.
 */
class JsonRpcServerReceiverTest {

    private final ObjectMapper								objectMapper	= new ObjectMapper();
    private final JsonRpcServerReceiver<Calculator>	receiver		= new JsonRpcServerReceiver<>( Calculator.class, objectMapper,
            new Calculator.Target() );

    private JsonNode answer(final String request) throws Exception {
        final CompletableFuture<String> response = new CompletableFuture<>();
        // The receiver may answer on another thread, so the future carries the reply back to the
        // test thread.
        receiver.accept( request, response::complete );
        return objectMapper.readTree( response.get( 10, TimeUnit.SECONDS ) );
    }

    @Test
    void requestStringGetsItsResponseString() throws Exception {
        final JsonNode response = answer( "{\"jsonrpc\":\"2.0\",\"id\":4,\"method\":\"add\",\"params\":[40,2]}" );

        assertEquals( "2.0", response.get( "jsonrpc" ).asText() );
        assertEquals( 4, response.get( "id" ).asInt() );
        assertEquals( 42, response.get( "result" ).asInt() );
        // A successful response carries only result, because null fields are left out of the JSON.
        assertFalse( response.has( "error" ) );
    }

    @Test
    void unknownMethodOrParameterCountIsMethodNotFound() throws Exception {
        final JsonNode unknown = answer( "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"subtract\",\"params\":[1,2]}" );
        assertEquals( -32601, unknown.get( "error" ).get( "code" ).asInt() );
        assertEquals( "Method not found", unknown.get( "error" ).get( "message" ).asText() );
        // The request's id is echoed in an error response too.
        assertEquals( 1, unknown.get( "id" ).asInt() );

        final JsonNode wrongCount = answer( "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"add\",\"params\":[1]}" );
        assertEquals( -32601, wrongCount.get( "error" ).get( "code" ).asInt() );
    }

    @Test
    void paramsByNameOrOfAnotherTypeAreInvalidParams() throws Exception {
        // Parameters given as an object are refused; only positional arrays are accepted.
        final JsonNode byName = answer( "{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"add\",\"params\":{\"a\":1,\"b\":2}}" );
        assertEquals( -32602, byName.get( "error" ).get( "code" ).asInt() );
        assertEquals( 3, byName.get( "id" ).asInt() );

        final JsonNode wrongType = answer( "{\"jsonrpc\":\"2.0\",\"id\":4,\"method\":\"add\",\"params\":[\"one\",2]}" );
        assertEquals( -32602, wrongType.get( "error" ).get( "code" ).asInt() );
    }

    @Test
    void unparseableRequestIsInvalidRequest() throws Exception {
        // Truncated JSON, so no id can be read and only the error code and message are checked.
        final JsonNode response = answer( "{\"jsonrpc\":\"2.0\",\"id\":" );

        assertEquals( -32600, response.get( "error" ).get( "code" ).asInt() );
        assertEquals( "Invalid Request", response.get( "error" ).get( "message" ).asText() );
    }

}
