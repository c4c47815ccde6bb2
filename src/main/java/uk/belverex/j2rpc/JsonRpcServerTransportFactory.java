package uk.belverex.j2rpc;

import java.net.URI;

/**
 * Factory for creating {@link JsonRpcServerTransport}.
 */
public interface JsonRpcServerTransportFactory {

    /**
     * Create a {@code JsonRpcServerTransport} for the specified {@code transportUri}.
     *
     * @param transportUri the transport being used.
     *
     * @return server transport for the specified URI.
     */
    JsonRpcServerTransport newServerTransport(URI transportUri);

}
