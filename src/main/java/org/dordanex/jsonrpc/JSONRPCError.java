/*
 * Writes the "error" member as an object with the code and the message, turning a null message
 * into JSON null.
 */
package org.dordanex.jsonrpc;

import org.dordanex.json.JSONObject;

/**
 * Error answer; {@link JSONRPCHandler} sets the id of the request it answers.
 */
public class JSONRPCError extends JSONRPCResponse {

	/**
	 * Codes from JSON-RPC 2.0, used by JSONRPCHandler for bodies that can't be parsed, bodies that
	 * aren't requests, unknown methods and failing methods.
	 */
	public static final int PARSE_ERROR = -32700;
	public static final int INVALID_REQUEST = -32600;
	public static final int METHOD_NOT_FOUND = -32601;
	public static final int INTERNAL_ERROR = -32603;

	private final int code;
	private final String message;

	public JSONRPCError(int code, String message) {
		this.code = code;
		this.message = message;
	}

	@Override
	protected void fill(JSONObject response) {
		JSONObject error = new JSONObject();
		error.put("code", code);
		error.put("message", message == null ? JSONObject.NULL : message);
		response.put("error", error);
	}
}
