package uk.belverex.j2rpc.rabbitmq;

public class RabbitMQUtils {

  /**
   * This is appended to the URI path. Clients publish to OUT and servers read it; servers answer to
   * the queue that each request names in its reply-to.
   */
  public static final String OUT_SUFFIX = "/out";
  public static final String EXCHANGE   = "";

  private RabbitMQUtils() {
    // Can't instantiate
  }

}
