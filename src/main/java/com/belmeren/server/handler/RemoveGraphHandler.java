/*
 * Handles removeGraph: it removes the graph with the given uuid from the shared EventGraphManager
 * and echoes that uuid back.
 */
package com.belmeren.server.handler;

import com.belmeren.server.EventGraphManager;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.dordanex.json.JSONObject;
import org.dordanex.jsonrpc.APIUser;
import org.dordanex.jsonrpc.JSONRPCError;
import org.dordanex.jsonrpc.JSONRPCResponse;
import org.dordanex.jsonrpc.JSONRPCResult;
import org.dordanex.jsonrpc.RPCMethodHandler;

public class RemoveGraphHandler implements RPCMethodHandler {

    private EventGraphManager manager;
    private final Logger logger = Logger.getLogger("belmeren.handler");
    
	public RemoveGraphHandler(EventGraphManager manager) {
		this.manager = manager;
	}
	
    @Override
    public String getMethodName() {
        return "removeGraph";
    }

    @Override
    public JSONRPCResponse process(APIUser user, JSONObject request, JSONObject params) {
    	
		String uuidToRemove = params.getString("uuid");
		try {
			// Any exception from the manager, checked or unchecked, is logged and answered with
			// error -32500 carrying its message. On success the reply carries the uuid that was
			// sent, which EventGraphClient.remove returns.
			manager.remove(uuidToRemove);
			JSONObject data = new JSONObject();
			data.put("uuid", uuidToRemove);
			return new JSONRPCResult(request, data);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			return new JSONRPCError(-32500, e.getMessage());			
		}    	
    }
	
}
