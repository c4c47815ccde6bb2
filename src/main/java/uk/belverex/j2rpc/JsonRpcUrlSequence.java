package uk.belverex.j2rpc;

import java.net.URI;

/**
 * An entity to vend successive JSON-RPC URLs during a 'conversation' with a JSON-RPC server.
 */
public interface JsonRpcUrlSequence {

    /**
     * Derive the next URI in the sequence.
     *
     * @param idEntity id entity
     * @return JRPC URI
     */
    URI newDerivedUri(URI idEntity);

}
