package uk.belverex.j2rpc;

/**
 * Common interface for JSON-RPC transports.
 */
public interface JsonRpcTransport extends AutoCloseable {

    /**
     * Attach a derived transport that will be closed when this transport is closed.
     *
     * @param transport a derived transport that is tied to this transport.
     */
    void attachDerivedTransport(JsonRpcTransport transport);

}
