/*
 * Handles getGraphStates: it serializes every state that the shared EventGraphManager returns into
 * a JSON array under "states".
 */
package com.belmeren.server.handler;

import com.belmeren.server.EventGraphManager;
import com.belmeren.server.EventGraphState;

import java.util.List;

import org.dordanex.json.JSONArray;
import org.dordanex.json.JSONObject;
import org.dordanex.jsonrpc.APIUser;
import org.dordanex.jsonrpc.JSONRPCResponse;
import org.dordanex.jsonrpc.JSONRPCResult;
import org.dordanex.jsonrpc.RPCMethodHandler;

public class GetGraphStatesHandler implements RPCMethodHandler {

    private EventGraphManager manager;

    public GetGraphStatesHandler(EventGraphManager manager) {
        this.manager = manager;
    }

    @Override
    public String getMethodName() {
        return "getGraphStates";
    }

    @Override
    public JSONRPCResponse process(APIUser user, JSONObject request, JSONObject params) {
    	
    	List<EventGraphState> states = manager.getStates();
    	
        JSONObject data = new JSONObject();
        // The array is sized to the list and filled in list order, so the client's getStates
        // rebuilds the states in the same order. An empty list gives an empty array, not an error.
        JSONArray array = new JSONArray(states.size());
        for (EventGraphState s : states) {
        	array.add(s.toJSON());
        }
        data.put("states", array);
    	
        return new JSONRPCResult(request, data);
    }
}
