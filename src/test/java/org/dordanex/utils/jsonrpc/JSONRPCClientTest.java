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
    this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    this.server.createContext("/jsonrpc", this::handle);
    this.server.start();
    this.url = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/jsonrpc";
  }

  @After
  public void stopServer() {
    this.server.stop(0);
  }

  // "add" sums params a and b for the token "secret"; any other method is an error -33456
  private void handle(HttpExchange ex) throws IOException {
    final JSONObject request = (JSONObject) JSON.parse(ex.getRequestBody());
    final JSONObject response = new JSONObject().put("jsonrpc", "2.0").put("id", request.get("id"));
    if (!"Bearer secret".equals(ex.getRequestHeaders().getFirst("Authorization"))) {
      ex.sendResponseHeaders(403, -1);
      ex.close();
      return;
    }
    final JSONObject params = request.getJSONObject("params");
    if (request.getString("method").equals("add"))
      response.put("result", params.getInt("a") + params.getInt("b"));
    else
      response.put("error", new JSONObject().put("code", -33456).put("message", "unknown"));
    final byte[] bytes = response.toString().getBytes(StandardCharsets.UTF_8);
    ex.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }

  private JSONRPCClient client(String token) {
    final JSONRPCClient client = new JSONRPCClient(true);
    client.setDefaultUrl(this.url);
    client.setAuthToken(token);
    return client;
  }

  @Test
  public void callReturnsResult() throws IOException {
    assertEquals(5, client("secret").rpcCall("add", new JSONObject().put("a", 2).put("b", 3)));
  }

  @Test(expected = JSONRPCAuthenticationException.class)
  public void forbiddenIsAuthenticationError() throws IOException {
    client("wrong").rpcCall("add", new JSONObject().put("a", 2).put("b", 3));
  }

  @Test
  public void errorCarriesItsCode() throws IOException {
    try {
      client("secret").rpcCall("other", new JSONObject());
      fail();
    } catch (JSONRPCException e) {
      assertEquals(-33456, e.getCode());
    }
  }
}
