/*
 * Base for server transports; it only hands the URI to the shared base.
 */
package uk.belverex.j2rpc;

import java.net.URI;

public abstract class AbstractJsonRpcServerTransport extends AbstractJsonRpcTransport implements JsonRpcServerTransport {

    protected AbstractJsonRpcServerTransport(final URI transportUri) {
        super(transportUri);
    }

}
