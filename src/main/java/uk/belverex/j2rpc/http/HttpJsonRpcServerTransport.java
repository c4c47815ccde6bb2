package uk.belverex.j2rpc.http;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import uk.belverex.j2rpc.AbstractJsonRpcServerTransport;
import uk.belverex.j2rpc.JsonRpcServerTransport;

public class HttpJsonRpcServerTransport extends AbstractJsonRpcServerTransport implements JsonRpcServerTransport {

  /**
   * The transports of one process that name the same host and port share one listening server,
   * each serving its own path; the server stops when the last of them is closed.
   */
  private static final Map<InetSocketAddress, HttpServer> SERVERS = new HashMap<>();
  private static final Map<InetSocketAddress, Integer>    USERS   = new HashMap<>();

  private final InetSocketAddress address;
  private final HttpServer        server;
  private HttpContext             context;

  public HttpJsonRpcServerTransport(URI transportUri) {
    super(transportUri);
    address = new InetSocketAddress(transportUri.getHost(), transportUri.getPort());

    synchronized (SERVERS) {
      HttpServer httpServer = SERVERS.get(address);
      if (httpServer == null) {
        try {
          httpServer = HttpServer.create(address, 0);
        }
        catch (IOException e) {
          throw new IllegalStateException(e);
        }
        httpServer.start();
        SERVERS.put(address, httpServer);
      }
      USERS.merge(address, 1, Integer::sum);
      server = httpServer;
    }
  }

  @Override
  public void receiver(BiConsumer<String, Consumer<String>> receiver) {
    context = server.createContext(getTransportName(), exchange -> {
      // A context also gets the paths below its own that have none of their own: those are not
      // this transport's.
      if (!exchange.getRequestURI().getPath().equals(getTransportName())) {
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
        exchange.close();
        return;
      }

      // The receiver answers later from its own threads, so the server can go on dispatching
      // meanwhile (a callback made during a call comes back to this server).
      receiver.accept(read(exchange.getRequestBody()), reply -> respond(exchange, reply));
    });
  }

  private static String read(InputStream in) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int count; (count = in.read(buffer)) != -1;) {
      bytes.write(buffer, 0, count);
    }
    return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
  }

  private static void respond(HttpExchange exchange, String reply) {
    byte[] body = reply.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set(HttpConstants.CONTENT_TYPE, HttpConstants.APPLICATION_JSON);
    try (OutputStream out = exchange.getResponseBody()) {
      exchange.sendResponseHeaders(HttpConstants.STATUS_SUCCESS, body.length);
      out.write(body);
    }
    catch (IOException e) {
      // Wrapped because Consumer cannot throw checked exceptions.
      throw new UncheckedIOException(e);
    }
  }

  @Override
  protected void closeInternal() {
    synchronized (SERVERS) {
      if (context != null) {
        server.removeContext(context);
      }
      if (USERS.merge(address, -1, Integer::sum) == 0) {
        USERS.remove(address);
        SERVERS.remove(address).stop(0);
      }
    }
  }

}
