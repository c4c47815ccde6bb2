package uk.belverex.j2rpc.rabbitmq;

public class RabbitMQUtils {

  /**
   * These are appended to the URI path. Clients publish to OUT and read IN, and servers do the
   * reverse.
   */
  public static final String OUT_SUFFIX = "/out";
  public static final String IN_SUFFIX  = "/in";
  public static final String EXCHANGE   = "";

  private RabbitMQUtils() {
    // Can't instantiate
  }

}
