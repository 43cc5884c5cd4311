/*
 * Handles addGraph: it builds an EventGraph from the "graph" parameter, registers it with the
 * shared EventGraphManager and replies with the graph's uuid.
 */
package com.belmeren.server.handler;

import com.belmeren.EventGraph;
import com.belmeren.server.EventGraphManager;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dordanex.json.JSONObject;
import org.dordanex.jsonrpc.APIUser;
import org.dordanex.jsonrpc.JSONRPCError;
import org.dordanex.jsonrpc.JSONRPCResponse;
import org.dordanex.jsonrpc.JSONRPCResult;
import org.dordanex.jsonrpc.RPCMethodHandler;

public class AddGraphHandler implements RPCMethodHandler {

	private EventGraphManager manager;
	private final Logger logger = Logger.getLogger("belmeren.handler");
	
	public AddGraphHandler(EventGraphManager manager) {
		this.manager = manager;
	}
	
    @Override
    public String getMethodName() {
        return "addGraph";
    }

    @Override
    public JSONRPCResponse process(APIUser user, JSONObject request, JSONObject params) {

    	JSONObject obj = params.getJSONObject("graph");
		EventGraph g = new EventGraph();
		try {
			// The graph is built with the manager's engine and registered only if that succeeds.
			// An IOException from either step is logged and answered with error -32500 carrying
			// its message.
			g.initFromJSON(obj, manager.getEngine());
			manager.add(g);
			
			JSONObject data = new JSONObject();
			data.put("uuid", g.getUUID());
			return new JSONRPCResult(request, data);
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			return new JSONRPCError(-32500, e.getMessage());
		}    	
    }
		
}
