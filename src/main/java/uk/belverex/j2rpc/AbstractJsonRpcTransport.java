/*
 * Holds the non-null transport URI and the transports derived from it, so that closing this
 * transport also closes them. close shuts the derived transports first, then calls closeInternal
 * for the subclass's own teardown.
 */
package uk.belverex.j2rpc;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractJsonRpcTransport implements JsonRpcTransport {

    private static final Logger LOGGER = LoggerFactory.getLogger( AbstractJsonRpcTransport.class );

    private final URI						transportUri;
    /**
     * Duplicates are kept, and the transport is closed once for each time it was attached.
     */
    private final List<JsonRpcTransport>	derivedTransports	= new ArrayList<>();

    protected AbstractJsonRpcTransport(final URI transportUri) {
        if (transportUri == null) {
            throw new IllegalArgumentException( "transportUri=" + transportUri );
        }
        this.transportUri = transportUri;
    }

    @Override
    public void attachDerivedTransport(final JsonRpcTransport transport) {
        derivedTransports.add( transport );
    }

    @Override
    public void close() throws Exception {
        // A failing derived transport is logged at warn and skipped, so the rest and closeInternal
        // still run; the list is not cleared afterwards.
        for ( final JsonRpcTransport derivedTransport : derivedTransports ) {
            try {
                derivedTransport.close();
            }
            catch ( final Exception e ) {
                LOGGER.warn( e.toString() );
            }
        }

        closeInternal();
    }

    protected abstract void closeInternal() throws Exception;

    protected String getTransportName() {
        return transportUri.getPath();
    }

    protected URI getTransportUri() {
        return transportUri;
    }

}
