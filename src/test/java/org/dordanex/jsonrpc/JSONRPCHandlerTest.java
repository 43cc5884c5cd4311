/*
 * Runs a JSON-RPC handler in an embedded Jetty server on a loopback port and calls it through
 * JSONRPCClient with each credential scheme. The authenticator gives each scheme its own user id.
 * The whoami method echoes that id and the name parameter, so each test can see which scheme
 * authenticated the call. The server starts once before all tests and stops after them.
 */
package org.dordanex.jsonrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.dordanex.json.JSONObject;
import org.dordanex.utils.jsonrpc.JSONRPCAuthenticationException;
import org.dordanex.utils.jsonrpc.JSONRPCClient;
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
		// Each method returns null when the credentials don't match, and the refusal test expects
		// that to reach the client as JSONRPCAuthenticationException.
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
				// The name parameter is echoed back so that the caller can check the parameters
				// arrived intact.
				data.put("name", params.getString("name"));
				return new JSONRPCResult(request, data);
			}
		});
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		// Port 0 lets the system pick a free port, which is read back after the server has
		// started.
		connector.setPort(0);
		server.addConnector(connector);
		server.setHandler(handler);
		server.start();
		// getLocalPort is read after server.start, which is when the actual bound port is known.
		base = "http://127.0.0.1:" + connector.getLocalPort();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/**
	 * Calls whoami on the shared server, checks the echoed name, and returns the user id that the
	 * authenticator picked.
	 */
	private static int whoami(JSONRPCClient client) throws IOException {
		JSONObject params = new JSONObject();
		params.put("name", "x");
		JSONObject result = (JSONObject) client.rpcCall(base + "/jsonrpc", "whoami", params);
		assertEquals("x", result.getString("name"));
		return result.getInt("user");
	}

	@Test
	public void callDispatchedForEachCredentialScheme() throws IOException {
		// A new client is made for each scheme, so each call carries only one kind of credentials:
		// token gives 1, clear password gives 2, hash gives 3.
		JSONRPCClient client = new JSONRPCClient(false);
		client.setAuthToken("secret");
		assertEquals(1, whoami(client));
		client = new JSONRPCClient(false);
		client.setRawCredentials("bob", "pw");
		assertEquals(2, whoami(client));
		client = new JSONRPCClient(false);
		client.setCredentials("bob", "hash");
		assertEquals(3, whoami(client));
	}

	@Test
	public void refusedCredentials() throws IOException {
		JSONRPCClient token = new JSONRPCClient(false);
		token.setAuthToken("wrong");
		JSONRPCClient password = new JSONRPCClient(false);
		password.setRawCredentials("bob", "bad");
		// The third client has no credentials at all, so the anonymous case must be refused too.
		for (JSONRPCClient client : new JSONRPCClient[] { token, password, new JSONRPCClient(false) }) {
			try {
				whoami(client);
				fail();
			} catch (JSONRPCAuthenticationException e) {
				// 403
			}
		}
	}

	/**
	 * The handler is bound to /jsonrpc, so a call to /other is not served by it, and the client
	 * reports that as FileNotFoundException.
	 */
	@Test(expected = FileNotFoundException.class)
	public void otherPathIsLeftToOtherHandlers() throws IOException {
		JSONRPCClient client = new JSONRPCClient(false);
		client.setAuthToken("secret");
		client.rpcCall(base + "/other", "whoami", new JSONObject());
	}
}
