/*
 * Handles startGraph: it starts one graph by uuid in the shared EventGraphManager and echoes that
 * uuid, which EventGraphClient.start returns.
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

public class StartGraphHandler implements RPCMethodHandler {

    private EventGraphManager manager;
    private final Logger logger = Logger.getLogger("belmeren.handler");
    
	public StartGraphHandler(EventGraphManager manager) {
		this.manager = manager;
	}
	
    @Override
    public String getMethodName() {
        return "startGraph";
    }

    @Override
    public JSONRPCResponse process(APIUser user, JSONObject request, JSONObject params) {

		String uuidToStart = params.getString("uuid");
		try {
			// The reply is built only after start returns normally. Any exception, checked or
			// unchecked, is logged at SEVERE and answered with error -32500 carrying its message.
			manager.start(uuidToStart);
			
			JSONObject data = new JSONObject();
			data.put("uuid", uuidToStart);
			return new JSONRPCResult(request, data);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			return new JSONRPCError(-32500, e.getMessage());			
		}
    	
    }
    
    
}
