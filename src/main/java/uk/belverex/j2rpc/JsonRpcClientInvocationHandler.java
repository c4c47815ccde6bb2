package uk.belverex.j2rpc;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The {@link InvocationHandler} for generating JSON-RPC client.
 */
class JsonRpcClientInvocationHandler implements InvocationHandler {

    private final AtomicInteger			    idCounter		= new AtomicInteger();

    private final Class<?>				    iface;
    private final JsonRpcClientTransport	clientTransport;
    private final ObjectMapper              objectMapper;
    private final long                      timeout;
    private final TimeUnit                  unit;

    /**
     * Create a new {@code JsonRpcClientInvocationHandler}.
     */
    public JsonRpcClientInvocationHandler(final Class<?> iface, final JsonRpcClientTransport clientTransport, final ObjectMapper objectMapper, final long timeout, final TimeUnit unit) {
        if (iface == null || !iface.isInterface() || clientTransport == null || objectMapper == null || timeout <= 0 || unit == null) {
            throw new IllegalArgumentException( "iface=" + iface + ", clientTransport=" + clientTransport + ", objectMapper=" + objectMapper + ", timeout=" + timeout + ", unit=" + unit );
        }

        this.iface = JsonRpcUtils.validateInterface( iface );
        this.clientTransport = clientTransport;
        this.objectMapper = objectMapper;
        this.timeout = timeout;
        this.unit = unit;
    }

    /**
     * Perform the method invocation.
     */
    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
        try {
            // Check that the invoked method is defined by the JSON-RPC interface.
            iface.getDeclaredMethod( method.getName(), method.getParameterTypes() );

            // Construct a JSON-RPC request and serialise it.
            final JsonRpcRequest request = new JsonRpcRequest( idCounter.getAndIncrement(), method.getName(), args );
            final Class<?> returnType = method.getReturnType();

            // Send the request and get a CompletionStage for the JSON-RPC response.
            final CompletionStage<?> completionStage = clientTransport.send( objectMapper.writeValueAsString( request ) ).thenApply( (final String s) -> {
                try {
                    return objectMapper.readValue(s, JsonRpcResponse.class).getResultAs(JsonRpcUtils.degenerify(method), objectMapper);
                }
                catch (Throwable e) {
                    throw new RuntimeException(e);
                }
            } );

            // If the return type is a CompletionStage then return it directly. If the return type is Future, then convert it. Otherwise wait
            // for the request to be complete and return the result.
            Object ret;

            if (JsonRpcUtils.isCompletionStage(returnType)) {
                ret = completionStage;
            }
            else {
                if (JsonRpcUtils.isFuture(returnType)) {
                    ret = completionStage.toCompletableFuture();
                }
                else {
                    ret = completionStage.toCompletableFuture().get(timeout, unit);
                }
            }

            return ret;
        }
        catch (final ExecutionException e) {
            // Unwrap the cause if this failed during execution: a response's error comes wrapped by the conversion above, while a failure of
            // the transport itself comes unwrapped and is reported like the other failures of the call.
            throw e.getCause().getClass() == RuntimeException.class ? e.getCause().getCause() : new JsonRpcException( e.getCause() );
        }
        catch (final Exception e) {
            throw new JsonRpcException(e);
        }
    }

}
