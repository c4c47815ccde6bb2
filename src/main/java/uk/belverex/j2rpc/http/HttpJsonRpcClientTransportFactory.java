/*
 * Creates a new HTTP client transport for each URI it is given and keeps no state of its own.
 */
package uk.belverex.j2rpc.http;

import java.net.URI;

import uk.belverex.j2rpc.JsonRpcClientTransport;
import uk.belverex.j2rpc.JsonRpcClientTransportFactory;

public class HttpJsonRpcClientTransportFactory implements JsonRpcClientTransportFactory {

  @Override
  public JsonRpcClientTransport newClientTransport(URI transportUri) {
    return new HttpJsonRpcClientTransport(transportUri);
  }

}
