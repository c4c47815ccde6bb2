/*
 * Fields shared by JSON-RPC messages such as the request: the version, written as jsonrpc and
 * fixed at 2.0, and an id that may be null.
 */
package uk.belverex.j2rpc;

import com.fasterxml.jackson.annotation.JsonProperty;

abstract class JsonRpcBase {

    public static final String JSON_RPC_DEFAULT_VALUE	= "2.0";

    private String	jsonRpc	= JSON_RPC_DEFAULT_VALUE;
    private Integer	id;

    public JsonRpcBase(final Integer id) {
        this.id = id;
    }

    @JsonProperty(value = "jsonrpc")
    public String getJsonRpc() {
        return jsonRpc;
    }

    public Integer getId() {
        return id;
    }

}
