package org.dordanex.jsonrpc;

import org.dordanex.json.JSONObject;

/**
 * Successful answer to a request; it carries the id of that request.
 */
public class JSONRPCResult extends JSONRPCResponse {

	private final Object data;

	/**
	 * Copies the request's id. An absent id becomes NULL through setId.
	 */
	public JSONRPCResult(JSONObject request, Object data) {
		this.data = data;
		setId(request.opt("id"));
	}

	@Override
	protected void fill(JSONObject response) {
		// A null data is written as "result": null.
		response.put("result", data == null ? JSONObject.NULL : data);
	}
}
