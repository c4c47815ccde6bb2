/*
 * Serves JSON-RPC requests that arrive on a RabbitMQ queue. The constructor only connects;
 * receiver declares the request queue, named after the path plus "/out", and consumes from it.
 * Each request body goes to the given callback together with a reply function that publishes the
 * result to the request's reply-to queue under the same correlation id.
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
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import uk.belverex.j2rpc.AbstractJsonRpcServerTransport;
import uk.belverex.j2rpc.JsonRpcServerTransport;

public class RabbitMQJsonRpcServerTransport extends AbstractJsonRpcServerTransport implements JsonRpcServerTransport {

  private final Connection connection;
  private final Channel    channel;

  public RabbitMQJsonRpcServerTransport(URI transportUri) {
    super(transportUri);

    try {
      ConnectionFactory connectionFactory = new ConnectionFactory();
      connectionFactory.setHost(transportUri.getHost());
      connectionFactory.setPort(transportUri.getPort());

      connection = connectionFactory.newConnection();
      channel = connection.createChannel();
    }
    catch (IOException | TimeoutException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void receiver(BiConsumer<String, Consumer<String>> receiver) {
    try {
      // The queue is declared with the same arguments the client uses. The server reads "/out" and
      // answers to the queue named in each request's reply-to.
      channel.queueDeclare(getTransportName() + OUT_SUFFIX, false, false, true, null);

      // Auto-acknowledge is on, so each request is acknowledged on delivery, before the receiver
      // has run.
      channel.basicConsume(getTransportName() + OUT_SUFFIX, true, new DefaultConsumer(channel) {

        @Override
        public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {

          // The reply function closes over this request's properties, so it still routes correctly
          // when the receiver calls it later or from another thread.
          receiver.accept(new String(body), (result) -> {
            try {
              // Copying the correlation id back is what lets the client find its waiting future; a
              // reply without it matches no handler.
              channel.basicPublish(EXCHANGE, properties.getReplyTo(), new AMQP.BasicProperties.Builder().correlationId(properties.getCorrelationId()).build(), result.getBytes());
            }
            catch (IOException e) {
              // Consumer can't throw checked exceptions, so a failed publish reaches whoever
              // called the reply function as an unchecked exception.
              throw new RuntimeException(e);
            }
          });
        }
      });
    }
    catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  protected void closeInternal() throws Exception {
    // The channel is closed before the connection that owns it.
    channel.close();
    connection.close();
  }

}
