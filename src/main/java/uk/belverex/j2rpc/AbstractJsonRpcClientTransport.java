/*
 * Base for client transports that gives each caller of derivedUri a new URI by appending a
 * sequence number to the transport URI's path; the client builder uses these URIs to name callback
 * endpoints.
 */
package uk.belverex.j2rpc;

import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractJsonRpcClientTransport extends AbstractJsonRpcTransport implements JsonRpcClientTransport {

    private static final String SLASH	= "/";
    private static final String COLON	= ":";

    /**
     * Starts at 0 and is shared by every derivedUri call on this transport, so concurrent callers
     * still get distinct numbers.
     */
    private final AtomicInteger		sequence	= new AtomicInteger();

    protected AbstractJsonRpcClientTransport(final URI transportUri) {
        super(transportUri);
    }

    @Override
    public URI derivedUri() {
        final URI uri = getTransportUri();
        // The port is written only when the transport URI gives one (-1 means none).
        final String port = uri.getPort() != -1 ? COLON + uri.getPort() : "";
        return URI.create( new StringBuilder().append( uri.getScheme() ).append( COLON ).append( SLASH ).append( SLASH ).append( uri.getHost()
        ).append( port ).append( uri.getPath() ).append( SLASH ).append( sequence.getAndIncrement() ).toString() );
    }

}
