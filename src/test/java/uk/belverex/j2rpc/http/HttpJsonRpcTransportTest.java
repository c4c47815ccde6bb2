package uk.belverex.j2rpc.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpException;
import org.junit.jupiter.api.Test;

import uk.belverex.j2rpc.Calculator;
import uk.belverex.j2rpc.JsonRpcClientBuilder;
import uk.belverex.j2rpc.JsonRpcServerBuilder;

class HttpJsonRpcTransportTest {

  @Test
  void callOverHttpAndOnlyStatus200IsSuccess() throws Exception {
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    HttpJsonRpcServerTransport serverTransport = new HttpJsonRpcServerTransport(URI.create("http://localhost:" + port + "/calc"));
    new JsonRpcServerBuilder<>(Calculator.class, serverTransport, new Calculator.Target()).build();
    HttpJsonRpcClientTransport clientTransport = new HttpJsonRpcClientTransport(URI.create("http://localhost:" + port + "/calc"));
    HttpJsonRpcClientTransport unserved = new HttpJsonRpcClientTransport(URI.create("http://localhost:" + port + "/nothing"));

    assertEquals(5, new JsonRpcClientBuilder<>(Calculator.class, clientTransport).build().add(2, 3));

    ExecutionException e = assertThrows(ExecutionException.class, () -> unserved.send("{}").toCompletableFuture().get(10, TimeUnit.SECONDS));
    assertInstanceOf(HttpException.class, e.getCause());
    assertTrue(e.getCause().getMessage().contains("404"), e.getCause().getMessage());

    unserved.close();
    clientTransport.close();
    serverTransport.close();
  }

}
