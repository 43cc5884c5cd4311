package org.dordanex.jsonrpc;

import org.dordanex.json.JSONObject;

/**
 * Answer of a JSON-RPC 2.0 call: a {@link JSONRPCResult} or a {@link JSONRPCError}.
 */
public abstract class JSONRPCResponse {

	/**
	 * Starts as NULL so that "id" is always written, as null when unknown.
	 */
	private Object id = JSONObject.NULL;

	public void setId(Object id) {
		this.id = id == null ? JSONObject.NULL : id;
	}

	/**
	 * Puts the "result" or "error" member of the response.
	 */
	protected abstract void fill(JSONObject response);

	/**
	 * Members come in the order jsonrpc, result or error, then id, since JSONObject keeps
	 * insertion order.
	 */
	public JSONObject toJSON() {
		JSONObject response = new JSONObject();
		response.put("jsonrpc", "2.0");
		fill(response);
		response.put("id", id);
		return response;
	}

	@Override
	public String toString() {
		return toJSON().toString();
	}
}
