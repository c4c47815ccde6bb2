/*
 * Builds a new event bus server transport for each URI, so every call takes its own reference on
 * the shared Vertx until closed.
 */
package uk.belverex.j2rpc.vertx;

import java.net.URI;

import uk.belverex.j2rpc.JsonRpcServerTransport;
import uk.belverex.j2rpc.JsonRpcServerTransportFactory;

public class EventBusJsonRpcServerTransportFactory implements JsonRpcServerTransportFactory {

    @Override
    public JsonRpcServerTransport newServerTransport(URI transportUri) {
        return new EventBusJsonRpcServerTransport(transportUri);
    }
}
