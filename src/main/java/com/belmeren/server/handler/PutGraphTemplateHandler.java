/*
 * Handles putGraphTemplate: it writes the "graph" parameter as UTF-8 JSON to "<uuid>.json" in the
 * storage directory, where GetGraphTemplateHandler reads it, and replies with the uuid.
 */
package com.belmeren.server.handler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dordanex.json.JSONObject;
import org.dordanex.jsonrpc.APIUser;
import org.dordanex.jsonrpc.JSONRPCError;
import org.dordanex.jsonrpc.JSONRPCResponse;
import org.dordanex.jsonrpc.JSONRPCResult;
import org.dordanex.jsonrpc.RPCMethodHandler;

public class PutGraphTemplateHandler implements RPCMethodHandler {

	private File storageDir;
	private final Logger logger = Logger.getLogger("belmeren.handler");
	
	public PutGraphTemplateHandler(File storageDir) {
		this.storageDir = storageDir;		
	}
	
    @Override
    public String getMethodName() {
        return "putGraphTemplate";
    }

	/**
	 * JSONRPC call to add a graph template
	 * An existing template with the same uuid is replaced.
	 */
    @Override
    public JSONRPCResponse process(APIUser user, JSONObject request, JSONObject params) {

    	JSONObject graph = params.getJSONObject("graph");
    	// The uuid comes from inside the graph object, not from the call parameters. It gets the
    	// same empty-or-dot check as the get handler.
    	String uuid = graph.getString("uuid");
    	if (!uuid.isEmpty() && !uuid.contains(".")) {
    		try {
    			File file = new File(storageDir, uuid + ".json");
    			
    			// The old file is removed first, so a replaced template keeps none of its earlier
    			// content. If the write then fails, the old file is already gone and error -32500
    			// is returned.
    			Files.deleteIfExists(file.toPath());
    			logger.log(Level.INFO, "storing template UUID : {0} {1}" , new String[] {uuid, file.getAbsolutePath()});
		    	Files.write(file.toPath(), graph.toString().getBytes(StandardCharsets.UTF_8));
		        JSONObject data = new JSONObject();
		        data.put("uuid", uuid);
		        return new JSONRPCResult(request, data);
    		} catch (IOException e) {
    	    	logger.log(Level.SEVERE, e.getMessage(), e);
    	    	return new JSONRPCError(-32500, e.getMessage());
    		}
    	} else {
	    	logger.log(Level.SEVERE, "invalid UUID : {0}" , uuid);    			
	    	return new JSONRPCError(-32500, "invalid UUID : " + uuid);
    	}
    }
}
