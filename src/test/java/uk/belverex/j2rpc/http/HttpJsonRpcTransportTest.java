/*
 * Tests the HTTP transports against a Calculator server on a free local port. The first test makes
 * one good call, then sends to a path with no server context and checks the failure both on the
 * raw send and through a synchronous proxy call. The second test has eight threads share one
 * client transport for 100 calls and checks that each call gets its own answer.
 */
package uk.belverex.j2rpc.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpException;
import org.junit.jupiter.api.Test;

import uk.belverex.j2rpc.Calculator;
import uk.belverex.j2rpc.JsonRpcException;
import uk.belverex.j2rpc.JsonRpcClientBuilder;
import uk.belverex.j2rpc.JsonRpcServerBuilder;

class HttpJsonRpcTransportTest {

  private static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  @Test
  void callOverHttpAndOnlyStatus200IsSuccess() throws Exception {
    int port = freePort();
    HttpJsonRpcServerTransport serverTransport = new HttpJsonRpcServerTransport(URI.create("http://localhost:" + port + "/calc"));
    new JsonRpcServerBuilder<>(Calculator.class, serverTransport, new Calculator.Target()).build();
    HttpJsonRpcClientTransport clientTransport = new HttpJsonRpcClientTransport(URI.create("http://localhost:" + port + "/calc"));
    // Same host and port but a path with no context, so the HTTP server answers 404.
    HttpJsonRpcClientTransport unserved = new HttpJsonRpcClientTransport(URI.create("http://localhost:" + port + "/nothing"));

    assertEquals(5, new JsonRpcClientBuilder<>(Calculator.class, clientTransport).build().add(2, 3));

    // The raw send fails its stage instead of returning the 404 body as a reply.
    ExecutionException e = assertThrows(ExecutionException.class, () -> unserved.send("{}").toCompletableFuture().get(10, TimeUnit.SECONDS));
    assertInstanceOf(HttpException.class, e.getCause());
    // The HttpException message includes the status code.
    assertTrue(e.getCause().getMessage().contains("404"), e.getCause().getMessage());

    // A synchronous call ends with the transport's failure as the cause.
    JsonRpcException failed = assertThrows(JsonRpcException.class, () -> new JsonRpcClientBuilder<>(Calculator.class, unserved).build().add(2, 3));
    assertInstanceOf(HttpException.class, failed.getCause());

    unserved.close();
    clientTransport.close();
    serverTransport.close();
  }

  @Test
  void concurrentCallsOnOneTransportEachGetTheirOwnAnswer() throws Exception {
    URI uri = URI.create("http://localhost:" + freePort() + "/calc");
    HttpJsonRpcServerTransport serverTransport = new HttpJsonRpcServerTransport(uri);
    new JsonRpcServerBuilder<>(Calculator.class, serverTransport, new Calculator.Target()).build();
    HttpJsonRpcClientTransport clientTransport = new HttpJsonRpcClientTransport(uri);
    Calculator calculator = new JsonRpcClientBuilder<>(Calculator.class, clientTransport).build();

    List<Callable<Integer>> calls = new ArrayList<>();
    for (int i = 0; i < 100; i++) {
      int value = i;
      // The loop index is copied into value because a lambda can only capture an effectively final
      // variable; call i is add(i, 1).
      calls.add(() -> calculator.add(value, 1));
    }
    // Eight threads share one proxy and one transport, so calls overlap in flight.
    ExecutorService threads = Executors.newFixedThreadPool(8);
    List<Future<Integer>> answers = threads.invokeAll(calls);
    threads.shutdown();
    for (int i = 0; i < answers.size(); i++) {
      // invokeAll returns futures in the order of the calls, so answer i must be i + 1; a reply
      // delivered to the wrong call would fail here.
      assertEquals(i + 1, answers.get(i).get());
    }

    clientTransport.close();
    serverTransport.close();
  }

}
