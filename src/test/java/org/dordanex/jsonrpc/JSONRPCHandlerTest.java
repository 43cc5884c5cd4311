package org.dordanex.jsonrpc;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.dordanex.json.JSON;
import org.dordanex.json.JSONObject;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class JSONRPCHandlerTest {

	private static Server server;
	private static String base;

	@BeforeClass
	public static void startServer() throws Exception {
		JSONRPCHandler handler = new JSONRPCHandler("/jsonrpc", new Authenticator() {
			@Override
			public APIUser getAuthenticatedUserFromToken(String token) {
				return "secret".equals(token) ? new APIUser(1, "Token", "User") : null;
			}

			@Override
			public APIUser getAuthenticatedUserFromClearPassword(String login, String password) {
				return "bob".equals(login) && "pw".equals(password) ? new APIUser(2, "Bob", "Clear") : null;
			}

			@Override
			public APIUser getAuthenticatedUser(String login, String passwordHash) {
				return "bob".equals(login) && "hash".equals(passwordHash) ? new APIUser(3, "Bob", "Hash") : null;
			}
		});
		handler.addMethod(new RPCMethodHandler() {
			@Override
			public String getMethodName() {
				return "whoami";
			}

			@Override
			public JSONRPCResponse process(APIUser user, JSONObject request, JSONObject params) {
				JSONObject data = new JSONObject();
				data.put("user", user.getId());
				data.put("name", params.getString("name"));
				return new JSONRPCResult(request, data);
			}
		});
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(0);
		server.addConnector(connector);
		server.setHandler(handler);
		server.start();
		base = "http://127.0.0.1:" + connector.getLocalPort();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	private static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @return the HTTP status, and for 200 the JSON answer under "body"
	 */
	private static JSONObject post(String path, String method, Map<String, String> headers) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
		con.setDoOutput(true);
		headers.forEach(con::setRequestProperty);
		String request = "{\"jsonrpc\":\"2.0\",\"id\":\"42\",\"method\":\"" + method + "\",\"params\":{\"name\":\"x\"}}";
		try (OutputStream out = con.getOutputStream()) {
			out.write(request.getBytes(StandardCharsets.UTF_8));
		}
		JSONObject result = new JSONObject();
		result.put("status", con.getResponseCode());
		if (con.getResponseCode() == 200) {
			try (InputStream in = con.getInputStream()) {
				result.put("body", JSON.parse(in));
			}
		}
		return result;
	}

	@Test
	public void callDispatchedForEachCredentialScheme() throws IOException {
		JSONObject answer = post("/jsonrpc", "whoami", Map.of("Authorization", "Bearer secret")).getJSONObject("body");
		assertEquals("42", answer.getString("id"));
		assertEquals(1, answer.getJSONObject("result").getInt("user"));
		assertEquals("x", answer.getJSONObject("result").getString("name"));
		answer = post("/jsonrpc", "whoami", Map.of("X_LOGIN", b64("bob"), "X_PASSWORD", b64("pw"))).getJSONObject("body");
		assertEquals(2, answer.getJSONObject("result").getInt("user"));
		answer = post("/jsonrpc", "whoami", Map.of("X_LOGIN", b64("bob"), "X_PASSWORD_HASH", "hash")).getJSONObject("body");
		assertEquals(3, answer.getJSONObject("result").getInt("user"));
	}

	@Test
	public void refusedCredentialsGive403() throws IOException {
		assertEquals(403, post("/jsonrpc", "whoami", Map.of("Authorization", "Bearer wrong")).getInt("status"));
		assertEquals(403, post("/jsonrpc", "whoami", Map.of("X_LOGIN", b64("bob"), "X_PASSWORD", b64("bad"))).getInt("status"));
		assertEquals(403, post("/jsonrpc", "whoami", Map.of()).getInt("status"));
	}

	@Test
	public void unknownMethodAndOtherPath() throws IOException {
		JSONObject answer = post("/jsonrpc", "nothing", Map.of("Authorization", "Bearer secret")).getJSONObject("body");
		assertEquals(-32601, answer.getJSONObject("error").getInt("code"));
		assertEquals("42", answer.getString("id"));
		assertEquals(404, post("/other", "whoami", Map.of("Authorization", "Bearer secret")).getInt("status"));
	}
}
