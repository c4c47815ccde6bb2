/*
 * Status code and header names and values for JSON over HTTP.
 */
package uk.belverex.j2rpc.http;

public interface HttpConstants {

  int STATUS_SUCCESS      = 200;
  String ACCEPT           = "Accept";
  String CONTENT_TYPE     = "Content-type";
  String APPLICATION_JSON = "application/json";

}
