/*
 * Starts an HttpServer on a local port that answers every JSON-RPC request with an error object.
 * It checks that JSONRPCClient turns that answer into a JSONRPCException carrying the code. The
 * server is started before each test and stopped after it.
 */
package org.dordanex.utils.jsonrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.dordanex.json.JSON;
import org.dordanex.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class JSONRPCClientTest {
  private HttpServer server;
  private String url;

  @Before
  public void startServer() throws IOException {
    // Port 0 lets the system choose a free port. The URL is then built from the port actually
    // bound.
    this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    this.server.createContext("/jsonrpc", this::handle);
    this.server.start();
    this.url = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/jsonrpc";
  }

  @After
  public void stopServer() {
    // A delay of 0 stops the server without waiting for exchanges in progress.
    this.server.stop(0);
  }

  // every call is an error -33456
  private void handle(HttpExchange ex) throws IOException {
    // The request's id is echoed in the response, as JSON-RPC 2.0 requires.
    final JSONObject request = (JSONObject) JSON.parse(ex.getRequestBody());
    final JSONObject response = new JSONObject().put("jsonrpc", "2.0").put("id", request.get("id"));
    response.put("error", new JSONObject().put("code", -33456).put("message", "unknown"));
    final byte[] bytes = response.toString().getBytes(StandardCharsets.UTF_8);
    // The status is 200 with the exact body length. The error is only in the body, so the client
    // has to read the error member to get the code.
    ex.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }

  @Test
  public void errorCarriesItsCode() throws IOException {
    final JSONRPCClient client = new JSONRPCClient(true);
    client.setDefaultUrl(this.url);
    try {
      client.rpcCall("other", new JSONObject());
      // Reached only if rpcCall returns instead of throwing.
      fail();
    } catch (JSONRPCException e) {
      assertEquals(-33456, e.getCode());
    }
  }
}
