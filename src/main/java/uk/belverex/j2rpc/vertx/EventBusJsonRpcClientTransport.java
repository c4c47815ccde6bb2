/*
 * Sends a JSON-RPC request string to the event bus address from getTransportName() and exposes the
 * reply as a CompletionStage. It holds one reference on the shared Vertx from construction until
 * closeInternal.
 */
package uk.belverex.j2rpc.vertx;

import io.vertx.core.Vertx;

import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import uk.belverex.j2rpc.AbstractJsonRpcClientTransport;

public class EventBusJsonRpcClientTransport extends AbstractJsonRpcClientTransport {
    private Vertx vertx;

    public EventBusJsonRpcClientTransport(URI transportUri) {
        super(transportUri);
        vertx = VertxHolder.getVertx();
    }

    @Override
    public CompletionStage<String> send(String value) {
        CompletableFuture<String> result = new CompletableFuture<>();

        vertx.eventBus().send(getTransportName(), value, reply -> {
            if (reply.succeeded()) {
                // String.valueOf turns a null reply body into the text "null".
                result.complete(String.valueOf(reply.result().body()));
            } else {
                result.completeExceptionally(reply.cause());
            }
        });
        return result;
    }

    @Override
    protected void closeInternal() throws Exception {
        VertxHolder.ungetVertx();
        // After close the field is null, so no send may follow.
        vertx = null;
    }
}
