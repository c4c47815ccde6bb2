package uk.belverex.j2rpc;

import java.net.URI;

/**
 * Factory for creating {@link JsonRpcClientTransport}.
 */
public interface JsonRpcClientTransportFactory {

    /**
     * Create a {@code JsonRpcClientTransport} for the specified {@code transportUri}.
     *
     * @param transportUri the transport being used.
     *
     * @return client transport for the specified URI
     */
    JsonRpcClientTransport newClientTransport(URI transportUri);

}
