package uk.belverex.j2rpc;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.concurrent.TimeUnit;

/**
 * Builder for JSON-RPC clients.
 *
 * @param <T> JSON-RPC client interface type.
 */
public class JsonRpcClientBuilder<T> {

    private final Class<T>						iface;
    private final JsonRpcClientTransport		transport;
    private long								timeout		= JsonRpcUtils.DEFAULT_TIMEOUT;
    private TimeUnit							unit		= JsonRpcUtils.DEFAULT_UNIT;
    private final ObjectMapper                  objectMapper;

    /**
     * Create a new {@code JsonRpcClientBuilder}.
     *
     * @param iface     the JSON-RPC interface type being implemented by the client.
     * @param transport the transport used by the client.
     *
     * @throws IllegalArgumentException if either {@code iface} or {@code transport} are {@code null}.
     */
    public JsonRpcClientBuilder(final Class<T> iface, final JsonRpcClientTransport transport) {
        this( iface, transport, new ObjectMapper() );
    }

    JsonRpcClientBuilder(final Class<T> iface, final JsonRpcClientTransport transport, final ObjectMapper objectMapper) {
        if (iface == null || !iface.isInterface() || transport == null) {
            throw new IllegalArgumentException( "iface=" + iface + ", transport=" + transport + ", objectMapper=" + objectMapper );
        }
        this.iface = iface;
        this.transport = transport;
        this.objectMapper = objectMapper;
    }

    /**
     * Specify the callback type accepted by the client.
     *
     * @param <C>          the callback type.
     * @param callbackType callback class type.
     *
     * @return a reference to this builder (enabling method chaining).
     *
     * @throws IllegalArgumentException if {@code callbackType} is {@code null}.
     */
    @SuppressWarnings("serial")
    public <C> JsonRpcClientBuilder<T> withCallbackType(final Class<C> callbackType) {
        if (callbackType == null) {
            throw new IllegalArgumentException( "callbackType=" + callbackType );
        }

        final SimpleModule simpleModule = new SimpleModule();

        simpleModule.addSerializer( new StdSerializer<C>( callbackType ) {

            @Override
            public void serialize(final C value, final JsonGenerator gen, final SerializerProvider serializers) throws IOException {
                // Get a URI from the transport to uniquely identify this callback.
                final URI derivedUri = transport.derivedUri();

                // Build the server side aspect of the client's callback and attach the server transport to the client transport.
                final JsonRpcServerTransport transport = JsonRpcUtils.newServerTransport( derivedUri );
                JsonRpcClientBuilder.this.transport.attachDerivedTransport( transport );
                new JsonRpcServerBuilder<C>( callbackType, transport, value, objectMapper ).withTimeout( timeout, unit ).build();

                // Write-out the URI to identify the callback.
                gen.writeString( derivedUri.toString() );
            }

        } );

        objectMapper.registerModule( simpleModule );

        return this;
    }

    /**
     * Specify the timeout and {@link TimeUnit} for server method invocations. The default value is
     * 30 with a {@link TimeUnit} of {@link JsonRpcUtils#DEFAULT_UNIT}.
     *
     * @param timeout the maximum time to wait.
     * @param unit    the time unit of the timeout argument.
     *
     * @return a reference to this builder (enabling method chaining).
     *
     * @throws IllegalArgumentException if {@code timeout} is &le; 0 or if {@code unit} is {@code null}.
     */
    public JsonRpcClientBuilder<T> withTimeout(final long timeout, final TimeUnit unit) {
        if (timeout <= 0 || unit == null) {
            throw new IllegalArgumentException( "timeout=" + timeout + ", unit=" + unit );
        }

        this.timeout = timeout;
        this.unit = unit;

        return this;
    }

    /**
     * Build the JSON-RPC client using the configured options.
     *
     * @return a proxy implementing the JSON-RPC client.
     */
    public T build() {
        return iface.cast(
              Proxy.newProxyInstance(
                JsonRpcClientBuilder.class.getClassLoader(),
                new Class<?>[] { iface },
                new JsonRpcClientInvocationHandler( iface, transport, objectMapper, timeout, unit )
        ) );
    }

}
