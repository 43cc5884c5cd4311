package com.belmeren.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belmeren.Engine;
import com.belmeren.WaitForFile;
import com.belmeren.server.client.EventGraphClient;
import com.belmeren.server.handler.GetGraphTemplateHandler;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.dordanex.json.JSONObject;
import org.dordanex.jsonrpc.JSONRPCError;
import org.dordanex.utils.jsonrpc.JSONRPCAuthenticationException;
import org.dordanex.utils.jsonrpc.JSONRPCClient;
import org.dordanex.utils.jsonrpc.JSONRPCException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EventGraphServerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final Engine engine = new Engine();
	private static EventGraphServer server;
	private static String url;
	private static EventGraphClient client;

	@BeforeClass
	public static void startServer() throws Exception {
		engine.register("WaitForFile", WaitForFile.class);
		server = new EventGraphServer(EventGraphServer.readSettings(new String[] { "host=127.0.0.1", "port=0", "token=secret",
				"storage=" + tmp.newFolder("graphs") }), engine);
		server.start();
		url = "http://127.0.0.1:" + server.getPort() + "/jsonrpc";
		client = new EventGraphClient(url, "secret");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	private static JSONObject graph(File file) {
		return WaitForFile.graph(file).exportGraphAndState(engine);
	}

	private static EventGraphState findState(String uuid) throws IOException {
		for (EventGraphState state : client.getStates()) {
			if (state.getUuid().equals(uuid))
				return state;
		}
		return null;
	}

	/**
	 * Graphs run on the manager's thread: waits until the state of uuid is blocked, or gone.
	 */
	private static EventGraphState awaitState(String uuid, boolean blocked) throws Exception {
		for (int i = 0; i < 100; i++) {
			EventGraphState state = findState(uuid);
			if (blocked ? state != null && state.isBlocked() : state == null)
				return state;
			Thread.sleep(50);
		}
		throw new AssertionError("graph " + uuid + " not " + (blocked ? "blocked" : "ended"));
	}

	@Test
	public void addThenRemove() throws Exception {
		JSONObject graph = graph(new File(tmp.getRoot(), "never"));
		String uuid = client.add(graph);
		assertEquals(graph.getString("uuid"), uuid);
		assertFalse(client.getState(uuid).isBlocked());
		assertEquals(uuid, client.remove(uuid));
		assertEquals(null, findState(uuid));
	}

	@Test
	public void startBlocksThenResumeEnds() throws Exception {
		File file = new File(tmp.getRoot(), "go");
		String other = client.add(graph(new File(tmp.getRoot(), "never")));
		String uuid = client.add(graph(file));
		assertEquals(uuid, client.start(uuid));
		awaitState(uuid, true);
		// the states list the stored graphs, started or not
		assertTrue(client.getStates().stream().anyMatch(s -> s.getUuid().equals(other) && !s.isBlocked()));
		assertTrue(client.getState(uuid).isBlocked());
		assertTrue(Math.abs(client.getState(other).getLastModified().getTime() - System.currentTimeMillis()) < 60_000);
		assertTrue(file.createNewFile());
		assertEquals(uuid, client.resume(uuid));
		awaitState(uuid, false);
	}

	@Test
	public void templatesReadAndReplaceStoredGraph() throws Exception {
		JSONObject graph = graph(new File(tmp.getRoot(), "never"));
		String uuid = client.add(graph);
		JSONRPCClient rpc = new JSONRPCClient(false);
		rpc.setAuthToken("secret");
		JSONObject params = new JSONObject().put("uuid", uuid);
		JSONObject template = ((JSONObject) rpc.rpcCall(url, "getGraphTemplate", params)).getJSONObject("graph");
		assertEquals(graph.toString(), template.toString());

		template.getJSONObject("parameters").put("_schema_name_", "s2");
		JSONObject put = (JSONObject) rpc.rpcCall(url, "putGraphTemplate", new JSONObject().put("graph", template));
		assertEquals(uuid, put.getString("uuid"));
		template = ((JSONObject) rpc.rpcCall(url, "getGraphTemplate", params)).getJSONObject("graph");
		assertEquals("s2", template.getJSONObject("parameters").getString("_schema_name_"));
	}

	@Test
	public void refusedAndErrors() throws Exception {
		try {
			new EventGraphClient(url, "wrong").getStates();
			fail();
		} catch (JSONRPCAuthenticationException e) {
			// 403
		}
		try {
			client.getState("unknown");
			fail();
		} catch (JSONRPCException e) {
			assertEquals(JSONRPCError.INTERNAL_ERROR, e.getCode());
		}
		JSONRPCClient rpc = new JSONRPCClient(false);
		rpc.setAuthToken("secret");
		try {
			rpc.rpcCall(url, "getGraphTemplate", new JSONObject().put("uuid", "unknown"));
			fail();
		} catch (JSONRPCException e) {
			assertEquals(GetGraphTemplateHandler.UUID_NOT_FOUND, e.getCode());
		}
		try {
			rpc.rpcCall(url, "runGraph", new JSONObject());
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("code : -32601"));
		}
	}
}
