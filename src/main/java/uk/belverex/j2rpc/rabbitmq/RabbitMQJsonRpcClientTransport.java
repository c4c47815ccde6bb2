/*
 * Sends JSON-RPC requests over RabbitMQ and matches each reply to its request by correlation id.
 * The constructor opens a connection and channel, declares a private reply queue and the shared
 * request queue named after the URI path plus "/out", then starts consuming replies. send
 * registers a future under a fresh id before publishing, and the reply consumer removes and
 * completes it. The handlers map is the state both sides share across threads.
 */
package uk.belverex.j2rpc.rabbitmq;

import static uk.belverex.j2rpc.rabbitmq.RabbitMQUtils.EXCHANGE;
import static uk.belverex.j2rpc.rabbitmq.RabbitMQUtils.OUT_SUFFIX;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import uk.belverex.j2rpc.AbstractJsonRpcClientTransport;
import uk.belverex.j2rpc.JsonRpcClientTransport;

public class RabbitMQJsonRpcClientTransport extends AbstractJsonRpcClientTransport implements JsonRpcClientTransport {

  private final Connection                             connection;
  private final Channel                                channel;
  private final String                                 channelName;
  private final String                                 replyQueueName;
  /**
   * Ids start at 0 and rise by one per send; they are unique only within this transport, which is
   * enough because each transport has its own reply queue.
   */
  private final AtomicInteger                          correlationIdSequence = new AtomicInteger();
  /**
   * A concurrent map, because send runs on caller threads while handleDelivery runs on the
   * RabbitMQ client's consumer thread.
   */
  private final Map<String, CompletableFuture<String>> handlers              = new ConcurrentHashMap<>();

  public RabbitMQJsonRpcClientTransport(URI transportUri) {
    super(transportUri);

    try {
      ConnectionFactory connectionFactory = new ConnectionFactory();
      connectionFactory.setHost(transportUri.getHost());
      connectionFactory.setPort(transportUri.getPort());

      connection = connectionFactory.newConnection();
      channel = connection.createChannel();
      // For a URI whose path is /calc, requests go to the queue "/calc/out".
      channelName = transportUri.getPath();

      // The request queue is non-durable, non-exclusive and auto-delete. The server declares it with
      // the same arguments, because redeclaring a queue with different arguments fails. Replies come
      // to this transport's own exclusive queue, named in each request's reply-to, as transports of
      // one path would otherwise take each other's replies.
      replyQueueName = channel.queueDeclare().getQueue();
      channel.queueDeclare(channelName + OUT_SUFFIX, false, false, true, null);

      // Auto-acknowledge is on, so replies are acknowledged as they are delivered and are not
      // redelivered if handling fails.
      channel.basicConsume(replyQueueName, true, new DefaultConsumer(channel) {

        @Override
        public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
          String correlationId = properties.getCorrelationId();
          // Removing instead of reading means each future completes at most once and finished
          // calls don't pile up in the map.
          CompletableFuture<String> handler = handlers.remove(correlationId);

          if (handler != null) {
            handler.complete(new String(body));
          }
          else {
            // TODO Deal with no handler, which should never happen, issue is how do we handle this on the client side?
            throw new IllegalStateException("No handler for correlationId " + correlationId + " on queue " + replyQueueName);
          }
        }

      });
    }
    catch (IOException | TimeoutException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public CompletionStage<String> send(String value) {
    String correlationId = String.valueOf(correlationIdSequence.getAndIncrement());
    CompletableFuture<String> handler = new CompletableFuture<>();
    // The future is registered before publishing so that a reply arriving very quickly still finds
    // its handler.
    handlers.put(correlationId, handler);

    try {
      // The default exchange routes by queue name, so the routing key is the request queue itself;
      // reply-to carries this transport's own queue name.
      channel.basicPublish(EXCHANGE, channelName + OUT_SUFFIX, new AMQP.BasicProperties.Builder().correlationId(correlationId).replyTo(replyQueueName).build(), value.getBytes());
    }
    catch (IOException e) {
      // No reply will ever come to remove this entry, so a failed publish fails the future and
      // drops the entry here.
      handler.completeExceptionally(e);
      System.out.println("Removing handler " + this.hashCode() + " " + correlationId + " due to exception");
      handlers.remove(correlationId);
    }

    return handler;
  }

  @Override
  protected void closeInternal() throws Exception {
    // The channel is closed before the connection that owns it.
    channel.close();
    connection.close();
  }

}
