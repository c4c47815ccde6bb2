/*
 * Server transport; its receiver takes each request string with a reply callback.
 */
package uk.belverex.j2rpc;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public interface JsonRpcServerTransport extends JsonRpcTransport {

    void receiver(BiConsumer<String, Consumer<String>> receiver);

}
