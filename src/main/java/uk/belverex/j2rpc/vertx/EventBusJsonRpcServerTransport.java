/*
 * Registers a consumer on the event bus address from getTransportName() and hands each incoming
 * message body, as a string, to the receiver along with a callback that replies to that same
 * message. It holds one shared Vertx reference from construction until closeInternal.
 */
package uk.belverex.j2rpc.vertx;

import io.vertx.core.Vertx;

import java.net.URI;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import uk.belverex.j2rpc.AbstractJsonRpcServerTransport;

public class EventBusJsonRpcServerTransport extends AbstractJsonRpcServerTransport {
    private Vertx vertx;

    public EventBusJsonRpcServerTransport(URI transportUri) {
        super(transportUri);
        vertx = VertxHolder.getVertx();
    }

    @Override
    protected void closeInternal() throws Exception {
        VertxHolder.ungetVertx();
        vertx = null;
    }

    @Override
    public void receiver(BiConsumer<String, Consumer<String>> receiver) {
        vertx.eventBus().consumer(getTransportName(), message -> {
            receiver.accept(String.valueOf(message.body()), r -> message.reply(r));
        });
    }
}
