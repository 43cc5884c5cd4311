/*
 * Handles getGraphTemplate: it reads a template stored as "<uuid>.json" in a fixed storage
 * directory and returns it parsed under "graph". PutGraphTemplateHandler writes to the same file
 * name for the same uuid, so the two handlers share this directory layout.
 */
package com.belmeren.server.handler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dordanex.json.JSON;
import org.dordanex.json.JSONObject;
import org.dordanex.jsonrpc.APIUser;
import org.dordanex.jsonrpc.JSONRPCError;
import org.dordanex.jsonrpc.JSONRPCResponse;
import org.dordanex.jsonrpc.JSONRPCResult;
import org.dordanex.jsonrpc.RPCMethodHandler;

public class GetGraphTemplateHandler implements RPCMethodHandler {

	private final Logger logger = Logger.getLogger("belmeren.handler");

	private final File storageDir;
	/**
	 * Returned only when the uuid passes the format check but no matching file exists.
	 */
	public static final int UUID_NOT_FOUND = -33456;
	
	public GetGraphTemplateHandler(File storageDir) {
		this.storageDir = storageDir;		
	}
	
    @Override
    public String getMethodName() {
        return "getGraphTemplate";
    }

	/**
	 * JSONRPC call to get a graph template
	 * Error handling :
	 *   - missing file : UUID_NOT_FOUND
	 *   - storage problem or invalid uuid : internal error
	 */
    @Override
    public JSONRPCResponse process(APIUser user, JSONObject request, JSONObject params) {

    	String uuid = params.getString("uuid");
    	// An empty uuid, or one holding any dot, is refused before the file system is touched. For
    	// example, "a.b" gets error -32500 "invalid UUID : a.b", while "abc" maps to
    	// storageDir/abc.json.
    	if (!uuid.isEmpty() && !uuid.contains(".")) {
    		try {
    			File file = new File(storageDir, uuid + ".json");
    			if (file.exists()) {
	    			String jsonString = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	    	    	// The file content is parsed and sent as a JSON object, not as the raw string.
	    	    	JSONObject json = (JSONObject) JSON.parse(jsonString);
	    	        JSONObject data = new JSONObject();
	    	        data.put("graph", json);
	    	        logger.log(Level.INFO, "getGraphTemplate " + file.getAbsolutePath() + " " + jsonString);
	    	        return new JSONRPCResult(request, data);
    			} else {
    				logger.log(Level.WARNING, file.getAbsolutePath() + " missing");
    				return new JSONRPCError(UUID_NOT_FOUND, "uuid not found (" + uuid + ")");
    			}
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
