/*
 * Builds a new event bus client transport for each URI, so every call takes its own reference on
 * the shared Vertx.
 */
package uk.belverex.j2rpc.vertx;

import java.net.URI;

import uk.belverex.j2rpc.JsonRpcClientTransport;
import uk.belverex.j2rpc.JsonRpcClientTransportFactory;

public class EventBusJsonRpcClientTransportFactory implements JsonRpcClientTransportFactory {

    @Override
    public JsonRpcClientTransport newClientTransport(URI transportUri) {
        return new EventBusJsonRpcClientTransport(transportUri);
    }
}
