/*
 * Handles getGraphState: it looks up one graph's state in the shared EventGraphManager by the
 * "uuid" parameter and returns it as JSON.
 */
package com.belmeren.server.handler;

import com.belmeren.server.EventGraphManager;
import com.belmeren.server.EventGraphState;

import org.dordanex.json.JSONObject;
import org.dordanex.jsonrpc.APIUser;
import org.dordanex.jsonrpc.JSONRPCResponse;
import org.dordanex.jsonrpc.JSONRPCResult;
import org.dordanex.jsonrpc.RPCMethodHandler;

public class GetGraphStateHandler implements RPCMethodHandler {

    private EventGraphManager manager;

    public GetGraphStateHandler(EventGraphManager manager) {
        this.manager = manager;
    }

    @Override
    public String getMethodName() {
        return "getGraphState";
    }

    @Override
    public JSONRPCResponse process(APIUser user, JSONObject request, JSONObject params) {

        String uuid = params.getString("uuid");
        EventGraphState state = manager.getState(uuid);
        
        JSONObject data = new JSONObject();
        // The state is stored under "state", the key that EventGraphClient.getState reads back.
        // This handler builds no error response of its own.
        data.put("state", state.toJSON());
    	
        return new JSONRPCResult(request, data);
    }
}
