package uk.belverex.j2rpc;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.TimeUnit;

/**
 * Builder for JSON-RPC servers.
 *
 * @param <T> JSON-RPC server interface type.
 */
public class JsonRpcServerBuilder<T> {

    private final Class<T>                      iface;
    private final JsonRpcServerTransport        transport;
    private final T                             target;
    private long                                timeout		= JsonRpcUtils.DEFAULT_TIMEOUT;
    private TimeUnit                            unit		= JsonRpcUtils.DEFAULT_UNIT;
    private final ObjectMapper                  objectMapper;

    /**
     * Create a new {@code JsonRpcServerBuilder}.
     *
     * @param iface     the JSON-RPC interface type being implemented by the server.
     * @param transport the transport used by the server.
     * @param target    the server target.
     *
     * @throws IllegalArgumentException if any of {@code iface}, {@code transport} and {@code target} are {@code null}.
     */
    public JsonRpcServerBuilder(final Class<T> iface, final JsonRpcServerTransport transport, final T target) {
        this( iface, transport, target, new ObjectMapper() );
    }

    JsonRpcServerBuilder(final Class<T> iface, final JsonRpcServerTransport transport, final T target, final ObjectMapper objectMapper) {
        if (iface == null || !iface.isInterface() || transport == null || target == null) {
            throw new IllegalArgumentException( "iface=" + iface + ", transport=" + transport + ", target=" + target + ", objectMapper=" + objectMapper );
        }

        this.iface = iface;
        this.transport = transport;
        this.target = target;
        this.objectMapper = objectMapper;
    }

    /**
     * Specify the callback type accepted by the server.
     *
     * @param <C>          the callback type.
     * @param callbackType callback class type.
     *
     * @return a reference to this builder (enabling method chaining).
     *
     * @throws IllegalArgumentException if {@code callbackType} is {@code null}.
     */
    @SuppressWarnings("serial")
    public <C> JsonRpcServerBuilder<T> withCallbackType(final Class<C> callbackType) {
        if (callbackType == null) {
            throw new IllegalArgumentException("callbackType=" + callbackType);
        }

        final SimpleModule simpleModule = new SimpleModule();

        simpleModule.addDeserializer(callbackType, new StdDeserializer<C>(callbackType) {

            @Override
            public C deserialize(final JsonParser p, final DeserializationContext ctxt) throws IOException, JsonProcessingException {
                final JsonRpcClientTransport transport = JsonRpcUtils.newClientTransport(URI.create(p.readValueAs(String.class)));

                JsonRpcServerBuilder.this.transport.attachDerivedTransport(transport);

                return new JsonRpcClientBuilder<>(callbackType, transport, objectMapper).withTimeout(timeout, unit).build();
            }

        });

        objectMapper.registerModule(simpleModule);

        return this;
    }

    /**
     * Specify the timeout and {@link TimeUnit} for callback method invocations. The default value is
     * 30 with a {@link TimeUnit} of {@link JsonRpcUtils#DEFAULT_UNIT}.
     *
     * @param timeout the maximum time to wait.
     * @param unit    the time unit of the timeout argument.
     *
     * @return a reference to this builder (enabling method chaining).
     *
     * @throws IllegalArgumentException if {@code timeout} is &le; 0 or if {@code unit} is {@code null}.
     */
    public JsonRpcServerBuilder<T> withTimeout(final long timeout, final TimeUnit unit) {
        if (timeout <= 0 || unit == null) {
            throw new IllegalArgumentException("timeout=" + timeout + ", unit=" + unit);
        }

        this.timeout = timeout;
        this.unit = unit;

        return this;
    }

    /**
     * Build the JSON-RPC server using the configured options.
     */
    public void build() {
        transport.receiver(new JsonRpcServerReceiver<>(iface, objectMapper, target));
    }

}
