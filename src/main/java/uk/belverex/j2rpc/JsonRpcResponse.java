package uk.belverex.j2rpc;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Represents a JSON-RPC response: either a result or an error.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
class JsonRpcResponse extends JsonRpcBase {

    @JsonProperty
    private Object				result;
    @JsonProperty
    private JsonRpcException	error;

    /**
     * Construct a response, also called by Jackson.
     *
     * @param id     the ID of the request being answered.
     * @param result the result of the call (can be {@code null}).
     * @param error  the error of the call, if any.
     */
    @JsonCreator
    JsonRpcResponse(
            @JsonProperty(value = "id") final Integer id,
            @JsonProperty(value = "result") final Object result,
            @JsonProperty(value = "error") final JsonRpcException error) {
        super( id );

        this.result = result;
        this.error = error;
    }

    /**
     * Retrieve the result converted to the specified type.
     *
     * @param type         the type to convert the result to.
     * @param objectMapper the mapper used for the conversion.
     *
     * @return the converted result; {@code null} for a {@code void} type or a {@code null} result.
     *
     * @throws JsonRpcException the error of this response, if any.
     */
    public Object getResultAs(final Class<?> type, final ObjectMapper objectMapper) {
        if (error != null) {
            throw error;
        }
        return result == null || type == void.class || type == Void.class ? null : objectMapper.convertValue( result, type );
    }

}
