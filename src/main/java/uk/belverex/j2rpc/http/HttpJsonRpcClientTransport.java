/*
 * Sends each JSON-RPC request string as a UTF-8 JSON POST to the transport URI through one shared
 * Apache HttpClient and hands back the response body. send blocks until the response arrives, so
 * the returned future is already complete: with the body on status 200, or exceptionally
 * otherwise. closeInternal closes the shared client.
 */
package uk.belverex.j2rpc.http;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.apache.commons.codec.Charsets;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

import uk.belverex.j2rpc.AbstractJsonRpcClientTransport;
import uk.belverex.j2rpc.JsonRpcClientTransport;

public class HttpJsonRpcClientTransport extends AbstractJsonRpcClientTransport implements JsonRpcClientTransport {

  /**
   * One client per transport, reused across every send until closeInternal closes it.
   */
  private final CloseableHttpClient httpClient = HttpClientBuilder.create().build();

  public HttpJsonRpcClientTransport(URI transportUri) {
    super(transportUri);
  }

  @Override
  public CompletionStage<String> send(String value) {
    // Each send has its own request object, so sends on other threads can't replace its entity.
    HttpPost request = new HttpPost(getTransportUri());
    request.setEntity(new StringEntity(value, Charsets.UTF_8));
    request.setHeader(HttpConstants.ACCEPT, HttpConstants.APPLICATION_JSON);
    request.setHeader(HttpConstants.CONTENT_TYPE, HttpConstants.APPLICATION_JSON);

    CompletableFuture<String> completableFuture = new CompletableFuture<>();

    try (CloseableHttpResponse response = httpClient.execute(request)) {

      StatusLine statusLine = response.getStatusLine();

      // Only an exact 200 counts as success; any other code, even 204, completes the future
      // exceptionally with the status line as its message.
      if (statusLine.getStatusCode() == HttpConstants.STATUS_SUCCESS) {
        HttpEntity entity = response.getEntity();
        completableFuture.complete(EntityUtils.toString(entity));
        // Consuming after reading makes sure the entity's stream is drained and closed before the
        // response itself is closed.
        EntityUtils.consume(entity);
      }
      else {
        completableFuture.completeExceptionally(new HttpException(statusLine.toString()));
      }
    }
    catch (IOException e) {
      // I/O failures never throw out of send; callers see them only through the returned future.
      completableFuture.completeExceptionally(e);
    }

    return completableFuture;
  }

  @Override
  protected void closeInternal() throws IOException {
    httpClient.close();
  }

}
