/*
 * Calls graph operations on a remote JSON-RPC server at one fixed URL, authenticating with the
 * given token. Each method sends a params object under the same method name that a server handler
 * registers, and reads the reply as a JSON object. Calls that change a graph return the reply's
 * "uuid" field, while the two queries rebuild EventGraphState objects from "state" or "states".
 */
package com.belmeren.server.client;

import com.belmeren.server.EventGraphState;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.dordanex.json.JSONArray;
import org.dordanex.json.JSONException;
import org.dordanex.json.JSONObject;
import org.dordanex.utils.jsonrpc.JSONRPCClient;

public class EventGraphClient {

	private final JSONRPCClient client;
	private final String url;
	
	public EventGraphClient(String url, String token) {
		this.url = url;
        this.client = new JSONRPCClient(true);
        client.setAuthToken(token);
	}

	public String add(JSONObject graph) throws IOException {
		JSONObject params = new JSONObject();
		params.put("graph", graph);
		JSONObject result = (JSONObject)client.rpcCall(url, "addGraph", params);
		return result.getString("uuid");
	}
	
	public String remove(String uuid) throws IOException {
		return call("removeGraph", uuid);		
	}

	public String start(String uuid) throws IOException {
		return call("startGraph", uuid);		
	}

	public String resume(String uuid) throws IOException {
		return call("resumeGraph", uuid);		
	}

	/**
	 * Shared by remove, start and resume. It sends {"uuid": uuid} to the named method and returns
	 * the uuid from the reply, which those handlers set to the uuid they were given.
	 */
	private String call(String method, String uuid) throws IOException {
		JSONObject params = new JSONObject();
		params.put("uuid", uuid);
		JSONObject result = (JSONObject)client.rpcCall(url, method, params);
		return result.getString("uuid");
	}

	public EventGraphState getState(String uuid) throws IOException {
		JSONObject params = new JSONObject();
		params.put("uuid", uuid);
		JSONObject result = (JSONObject)client.rpcCall(url, "getGraphState", params);
		JSONObject stateJson = result.getJSONObject("state");
		// A failure to build the state is rethrown as IOException, so callers handle one checked
		// exception type.
		try {
			return new EventGraphState(stateJson);
		} catch (JSONException | ParseException e) {
			throw new IOException(e);
		}
	}

	/**
	 * States are rebuilt in array order. If any element fails to parse, the call throws
	 * IOException and returns no partial list.
	 */
	public List<EventGraphState> getStates() throws IOException {
		JSONObject response = (JSONObject)client.rpcCall(url, "getGraphStates", new JSONObject());
		JSONArray array = response.getJSONArray("states");
		int size = array.size();		
		List<EventGraphState> result = new ArrayList<>(size);
		try {
			for (int i = 0; i < size; i++) {
				JSONObject stateJson = array.getJSONObject(i);
				EventGraphState s = new EventGraphState(stateJson);
				result.add(s);
			}
			return result;
		} catch (JSONException | ParseException e) {
			throw new IOException(e);
		}
		
		
	}

}
