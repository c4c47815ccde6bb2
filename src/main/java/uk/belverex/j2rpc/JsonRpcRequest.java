package uk.belverex.j2rpc;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a JSON-RPC request.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
class JsonRpcRequest extends JsonRpcBase {

    private static final List<Object>			EMPTY_LIST	= Collections.emptyList();
    private static final Map<String, Object>	EMPTY_MAP	= Collections.emptyMap();

    private String	method;
    @JsonProperty
    private Object	params;

    /**
     * Construct a request object with JSON-RPC by-position arguments specified, instead of using a {@link List}, as an array of objects.
     * This is equivalent to constructing using a {@link List} containing the same parameter values.
     *
     * @param method the method identifier.
     * @param params the arguments for the method call.
     */
    public JsonRpcRequest(final String method, final Object... params) {
        this( (Integer) null, method, params );
    }

    /**
     * Construct a request object with JSON-RPC by-position arguments specified using a {@link List}.
     *
     * @param method the method identifier.
     * @param params the arguments for the method call.
     */
    public JsonRpcRequest(final String method, final List<?> params) {
        this( (Integer) null, method, params );
    }

    /**
     * Construct a request object with JSON-RPC by-name arguments specified using a {@link Map}.
     *
     * @param method the method identifier.
     * @param params the arguments for the method call.
     */
    public JsonRpcRequest(final String method, final Map<String, ?> params) {
        this( (Integer) null, method, params );
    }

    /**
     * Construct a request object with an associated request ID and JSON-RPC by-position arguments specified, instead of using a {@link List},
     * as an array of objects. This is equivalent to constructing using a {@link List} containing the same parameter values.
     *
     * @param id     the ID of the request and/or associated response.
     * @param method the method identifier.
     * @param params the arguments for the method call.
     */
    public JsonRpcRequest(final int id, final String method, final Object... params) {
        this( Integer.valueOf( id ), method, params );
    }

    /**
     * Construct a request object with an associated request ID and JSON-RPC by-position arguments specified using a {@link List}.
     *
     * @param id     the ID of the request and/or associated response.
     * @param method the method identifier.
     * @param params the arguments for the method call.
     */
    public JsonRpcRequest(final int id, final String method, final List<?> params) {
        this( Integer.valueOf( id ), method, params );
    }

    /**
     * Construct a request object with an associated request ID and JSON-RPC by-name arguments specified using a {@link Map}.
     *
     * @param id     the ID of the request and/or associated response.
     * @param method the method identifier.
     * @param params the arguments for the method call.
     */
    public JsonRpcRequest(final int id, final String method, final Map<String, ?> params) {
        this( Integer.valueOf( id ), method, params );
    }

    /**
     * Feeder constructor, called by Jackson.
     *
     * @param id     the ID of the request and/or associated response (can be {@code null}).
     * @param method the method identifier.
     * @param params the arguments for the method call.
     */
    @JsonCreator
    private JsonRpcRequest(
            @JsonProperty(value = "id") final Integer id,
            @JsonProperty(value = "method", required = true) final String method,
            @JsonProperty(value = "params") final Object params) {
        super(id);

        this.method = method;
        this.params = normalise(params);
    }

    public String getMethod() {
        return method;
    }

    /**
     * Does this {@code JsonRpcRequest} contain by-position arguments?
     *
     * @return {@code true} if this {@code JsonRpcRequest} was created with by-position arguments; {@code false} otherwise.
     */
    @JsonIgnore
    public boolean hasParamsByPosition() {
        return params == null || params instanceof List;
    }

    /**
     * Does this {@code JsonRpcRequest} contain by-name arguments?
     *
     * @return {@code true} if this {@code JsonRpcRequest} was created with by-name arguments; {@code false} otherwise.
     */
    @JsonIgnore
    public boolean hasParamsByName() {
        return params == null || params instanceof Map;
    }

    /**
     * Retrieve the by-position arguments.
     *
     * @return a {@link List} of arguments associated with this JSON-RPC request.
     *
     * @throws IllegalStateException if this JSON-RPC request doesn't contain by-position arguments.
     */
    @SuppressWarnings("unchecked")
    @JsonIgnore
    public List<Object> getParamsByPosition() {
        if (!hasParamsByPosition()) {
            throw new IllegalStateException( "request is by-name" );
        }
        return params != null ? (List<Object>) params : EMPTY_LIST;
    }

    /**
     * Retrieve the by-name arguments.
     *
     * @return a {@link Map} of arguments associated with this JSON-RPC request.
     *
     * @throws IllegalStateException if this JSON-RPC request doesn't contain by-name arguments.
     */
    @SuppressWarnings("unchecked")
    @JsonIgnore
    public Map<String, Object> getParamsByName() {
        if (!hasParamsByName()) {
            throw new IllegalStateException( "request is by-position" );
        }
        return params != null ? (Map<String, Object>) params : EMPTY_MAP;
    }

    private static Object normalise(final Object params) {
        Object result = params;

        if (result instanceof Object[]) {
            result = Collections.unmodifiableList( new ArrayList<Object>( Arrays.asList( (Object[]) result ) ) );
        }
        else {
            if (result instanceof List) {
                result = Collections.unmodifiableList( new ArrayList<>( (List<?>) result ) );
            }
            else {
                if (result instanceof Map) {
                    result = Collections.unmodifiableMap( new LinkedHashMap<>( (Map<?, ?>) result ) );
                }
            }
        }

        return result;
    }

}
