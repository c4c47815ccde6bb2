package uk.belverex.j2rpc;

import java.net.URI;
import java.util.concurrent.CompletionStage;

/**
 * Enables JSON-RPC clients to send and receive data over an operating-specific transport.
 */
public interface JsonRpcClientTransport extends JsonRpcTransport {

    /**
     * Send a message to a JSON-RPC server.
     *
     * @param data the data being sent.
     */
    CompletionStage<String> send(String data);

    /**
     * Get a transport URI for this transport given client-specific scheme, host and port. This should enable a single routable transport
     * per, say, callback interface.
     *
     * @return a unique transport URI.
     */
    URI derivedUri();

}
