/*
 * Creates a new HTTP server transport for each URI it is given and keeps no state of its own.
 */
package uk.belverex.j2rpc.http;

import java.net.URI;

import uk.belverex.j2rpc.JsonRpcServerTransport;
import uk.belverex.j2rpc.JsonRpcServerTransportFactory;

public class HttpJsonRpcServerTransportFactory implements JsonRpcServerTransportFactory {

  @Override
  public JsonRpcServerTransport newServerTransport(URI transportUri) {
    return new HttpJsonRpcServerTransport(transportUri);
  }

}
