package org.dordanex.jsonrpc;

import org.dordanex.json.JSONObject;

/**
 * One JSON-RPC method, registered on a {@link JSONRPCHandler} under {@link #getMethodName()}.
 */
public interface RPCMethodHandler {

	public String getMethodName();

	/**
	 * @param user the authenticated caller
	 * @param request the whole JSON-RPC request
	 * @param params its "params" member, empty when absent
	 */
	public JSONRPCResponse process(APIUser user, JSONObject request, JSONObject params);
}
