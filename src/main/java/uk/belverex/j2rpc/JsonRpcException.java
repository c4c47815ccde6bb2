/*
 * Error object of a JSON-RPC response, which Jackson writes and reads as message, code and data,
 * with data wrapping a Java cause. The constructors that take a Type copy its message and code.
 * getCause turns data back into a Throwable, and the localized message appends the code.
 */
package uk.belverex.j2rpc;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Null data is left out, and Throwable's own properties are ignored, so only message, code and
 * data reach the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties({ "cause", "localizedMessage", "stackTrace", "suppressed" })
public class JsonRpcException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public static class Type {

        /**
         * These codes are the errors predefined by JSON-RPC 2.0.
         */
        public static Type	PARSE_ERROR		= new Type( "Parse error", -32700 );
        public static Type	INVALID_REQUEST	= new Type( "Invalid Request", -32600 );
        public static Type	METHOD_NOT_FOUND	= new Type( "Method not found", -32601 );
        public static Type	INVALID_PARAMS	= new Type( "Invalid params", -32602 );
        public static Type	INTERNAL_ERROR	= new Type( "Internal error", -32603 );

        /**
         * Used by the Throwable-only constructor, which the server applies to exceptions thrown by
         * the target method.
         */
        public static Type	JAVA_EXCEPTION	= new Type( "Java exception", -31000 );

        private final String	message;
        private final int		code;

        private Type(final String message, final int code) {
            this.message = message;
            this.code = code;
        }

        public String getMessage() {
            return message;
        }

        public int getCode() {
            return code;
        }

    }

    private int				code;
    private WrappedThrowable	data;

    public JsonRpcException(final JsonRpcException.Type type) {
        this( type, null );
    }

    public JsonRpcException(final Throwable cause) {
        this( JsonRpcException.Type.JAVA_EXCEPTION, cause );
    }

    public JsonRpcException(final JsonRpcException.Type type, final Throwable cause) {
        // A null cause leaves data null, so the data field is omitted when written.
        this( type.getMessage(), type.getCode(), cause != null ? new WrappedThrowable( cause ) : null );
    }

    // Jackson's entry point when reading an error back, binding the message, code and data
    // properties.
    @JsonCreator
    private JsonRpcException(@JsonProperty(value = "message") final String message, @JsonProperty(value = "code") final int code,
            @JsonProperty(value = "data") final WrappedThrowable data) {
        super( message );
        this.code = code;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public WrappedThrowable getData() {
        return data;
    }

    @Override
    public synchronized Throwable getCause() {
        // super is given no cause, so the cause comes only from data; null data gives null.
        return data != null ? data.unwrap() : data;
    }

    @Override
    public String getLocalizedMessage() {
        // Example: INVALID_PARAMS gives "Invalid params (-32602)".
        return super.getLocalizedMessage() + " (" + code + ")";
    }

}
