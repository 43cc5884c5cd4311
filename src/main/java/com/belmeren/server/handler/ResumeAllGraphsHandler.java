/*
 * Handles resumeAllGraphs: it asks the shared EventGraphManager to resume blocked graphs and
 * returns the uuids the manager reports under "uuids".
 */
package com.belmeren.server.handler;

import com.belmeren.server.EventGraphManager;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dordanex.json.JSONArray;
import org.dordanex.json.JSONObject;
import org.dordanex.jsonrpc.APIUser;
import org.dordanex.jsonrpc.JSONRPCError;
import org.dordanex.jsonrpc.JSONRPCResponse;
import org.dordanex.jsonrpc.JSONRPCResult;
import org.dordanex.jsonrpc.RPCMethodHandler;

public class ResumeAllGraphsHandler implements RPCMethodHandler {

    private EventGraphManager manager;
    private final Logger logger = Logger.getLogger("belmeren.handler");
    
	public ResumeAllGraphsHandler(EventGraphManager manager) {
		this.manager = manager;
	}
	
    @Override
    public String getMethodName() {
        return "resumeAllGraphs";
    }

    @Override
    public JSONRPCResponse process(APIUser user, JSONObject request, JSONObject params) {

		try {
			List<String> resumedUuids = manager.resumeAllBlocked();
			
			JSONObject data = new JSONObject();
			// The array is built straight from the returned list, so it keeps the manager's order.
			// An empty list gives an empty array, and any exception above becomes error -32500.
			JSONArray array = new JSONArray(resumedUuids);			
			data.put("uuids", array);
			return new JSONRPCResult(request, data);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			return new JSONRPCError(-32500, e.getMessage());			
		}
    	
    }
    
    
}
