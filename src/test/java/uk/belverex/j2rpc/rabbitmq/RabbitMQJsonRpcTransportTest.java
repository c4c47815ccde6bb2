/*
 * Checks that two RabbitMQ client transports on the same path each get only their own replies.
 * Both send 20 requests with ids 0 to 19 before any reply is read, so the same id is in flight
 * from both clients at once and replies cannot be told apart by id alone. It expects a broker at
 * localhost:5672.
 */
package uk.belverex.j2rpc.rabbitmq;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import uk.belverex.j2rpc.Calculator;
import uk.belverex.j2rpc.JsonRpcServerBuilder;

class RabbitMQJsonRpcTransportTest {

  @Test
  void twoClientsOfOnePathEachGetTheirOwnReplies() throws Exception {
    URI uri = URI.create("rabbitmq://localhost:5672/j2rpc/two-clients");
    RabbitMQJsonRpcServerTransport serverTransport = new RabbitMQJsonRpcServerTransport(uri);
    new JsonRpcServerBuilder<>(Calculator.class, serverTransport, new Calculator.Target()).build();
    RabbitMQJsonRpcClientTransport first = new RabbitMQJsonRpcClientTransport(uri);
    RabbitMQJsonRpcClientTransport second = new RabbitMQJsonRpcClientTransport(uri);

    List<CompletableFuture<String>> firstReplies = new ArrayList<>();
    List<CompletableFuture<String>> secondReplies = new ArrayList<>();
    for (int i = 0; i < 20; i++) {
      // The first client adds 0 and the second adds 100, so every reply shows which client's
      // request it answers.
      firstReplies.add(first.send("{\"jsonrpc\":\"2.0\",\"id\":" + i + ",\"method\":\"add\",\"params\":[" + i + ",0]}").toCompletableFuture());
      secondReplies.add(second.send("{\"jsonrpc\":\"2.0\",\"id\":" + i + ",\"method\":\"add\",\"params\":[" + i + ",100]}").toCompletableFuture());
    }
    ObjectMapper objectMapper = new ObjectMapper();
    for (int i = 0; i < 20; i++) {
      assertEquals(i, objectMapper.readTree(firstReplies.get(i).get(10, TimeUnit.SECONDS)).get("result").asInt());
      // For id i, the first client must read i and the second i + 100.
      assertEquals(i + 100, objectMapper.readTree(secondReplies.get(i).get(10, TimeUnit.SECONDS)).get("result").asInt());
    }

    // Both clients are closed before the server transport.
    first.close();
    second.close();
    serverTransport.close();
  }

}
