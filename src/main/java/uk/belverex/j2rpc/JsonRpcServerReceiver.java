package uk.belverex.j2rpc;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class JsonRpcServerReceiver<T> implements BiConsumer<String, Consumer<String>> {

    // Nothing shuts a receiver's pool down, so its threads are daemons that end when idle.
    private final ThreadPoolExecutor		executor			= new ThreadPoolExecutor( 5, 5, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
            (final Runnable runnable) -> {
                final Thread thread = new Thread( runnable );
                thread.setDaemon( true );
                return thread;
            } );

    private final Class<T>		            iface;
    private final ObjectMapper              objectMapper;
    private final T                         target;

    public JsonRpcServerReceiver(final Class<T> iface, final ObjectMapper objectMapper, final T target) {
        if (iface == null || !iface.isInterface() || objectMapper == null || target == null) {
            throw new IllegalArgumentException( "iface=" + iface + ", objectMapper=" + objectMapper + ", target=" + target );
        }

        this.iface = JsonRpcUtils.validateInterface( iface );
        this.objectMapper = objectMapper;
        this.target = target;
        executor.allowCoreThreadTimeOut( true );
    }

    @Override
    public void accept(final String requestString, final Consumer<String> responseHandler) {
        // Error to report in the response, if any.
        JsonRpcException error = null;

        // Defaults for the request ID, method and parameters. Note that a default request ID must be provided as Java primitives can't be
        // null.
        int id = -1;
        boolean matched = false;
        Method actualMethod = null;
        Object[] params = null;

        try {
            // Parse the request and firstly, match by method name.
            final JsonRpcRequest request = objectMapper.readValue( requestString, JsonRpcRequest.class );

            id = request.getId();

            for ( final Method method : iface.getMethods() ) {
                if (!matched && request.getMethod().equals( method.getName() ) && (method.getParameterCount() == request.getParamsByPosition().size()) ) {
                    // Here the "hard work" happens and the arguments are appropriately resolved.
                    params = convertParams( method, request.getParamsByPosition() );

                    matched = true;
                    actualMethod = method;
                }
            }
        }
        catch (final IOException e) {
            error = new JsonRpcException( JsonRpcException.Type.INVALID_REQUEST, e );
        }
        catch (final IllegalStateException | IllegalArgumentException e) {
            // By-name params, or params that don't convert to the method's parameter types.
            error = new JsonRpcException( JsonRpcException.Type.INVALID_PARAMS, e );
        }

        if (!matched && error == null) {
            error = new JsonRpcException( JsonRpcException.Type.METHOD_NOT_FOUND );
        }

        submit( responseHandler, target, actualMethod, params, id, error );
    }

    private Object[] convertParams(final Method method, final List<Object> params) {
        final Object[] array = new Object[params.size()];

        for ( int pIdx = 0; pIdx < array.length; pIdx++ ) {
            array[pIdx] = objectMapper.convertValue( params.get( pIdx ), method.getParameterTypes()[pIdx] );
        }

        return array;
    }

    private void submit(final Consumer<String> responseHandler, final T target, final Method method, final Object[] params, final int id,
            final JsonRpcException error) {
        executor.submit( () -> {

            try {
                Object result = null;

                // Submit the request to the target object.
                if (error == null) {
                    result = method.invoke( target, params );
                }

                // If the method represents an asynchronous computation handle it so that the response can be sent when the computation
                // completes.
                if (result != null && JsonRpcUtils.isCompletionStage( result.getClass() )) {
                    ((CompletionStage<?>) result).handle( (final Object r, final Throwable e1) -> {
                        if (e1 == null) {
                            reply( responseHandler, id, r, null );
                        }
                        else {
                            reply( responseHandler, id, null, new JsonRpcException( e1 ) );
                        }

                        return null;
                    } );
                }
                else {
                    // Result handled synchronously.
                    reply( responseHandler, id, result, error );
                }
            }
            catch (final InvocationTargetException e) {
                reply( responseHandler, id, null, new JsonRpcException( e.getTargetException() ) );
            }
            catch (final Exception e) {
                // The target could not be invoked or its result could not be sent: answer rather than leave the caller waiting.
                reply( responseHandler, id, null, new JsonRpcException( JsonRpcException.Type.INTERNAL_ERROR, e ) );
            }

            return null;
        } );
    }

    void reply(final Consumer<String> responseHandler, final int id, final Object ret, final JsonRpcException error) {
        try {
            // Build response and send to caller.
            responseHandler.accept( objectMapper.writeValueAsString( new JsonRpcResponse( id, ret, error ) ) );
        }
        catch (final JsonProcessingException e) {
            throw new IllegalArgumentException( e );
        }
    }

}
