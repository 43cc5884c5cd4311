/*
 * handle claims only the exact configured path, answers non-POST calls with 405 and refused
 * credentials with 403, then parses the body, builds a JSONRPCResponse through call and writes it
 * as a 200 JSON reply. The method table is read and written under the instance lock, so addMethod
 * can run while requests are served. An error answer takes the request id when one was read,
 * otherwise JSON null.
 */
package org.dordanex.jsonrpc;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dordanex.json.JSON;
import org.dordanex.json.JSONException;
import org.dordanex.json.JSONObject;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Jetty handler answering JSON-RPC 2.0 POSTs on one path. The caller is authenticated from the
 * headers sent by org.dordanex.utils.jsonrpc.JSONRPCClient (403 when refused), then the request is
 * dispatched to the {@link RPCMethodHandler} registered under its method name. Other paths are left
 * to the other handlers of the server.
 */
public class JSONRPCHandler extends AbstractHandler {

	private final Logger logger = Logger.getLogger("jsonrpc");

	private final String path;
	private final Authenticator authenticator;
	private final Map<String, RPCMethodHandler> methods = new HashMap<>();

	public JSONRPCHandler(String path, Authenticator authenticator) {
		this.path = path;
		this.authenticator = authenticator;
	}

	public synchronized void addMethod(RPCMethodHandler handler) {
		methods.put(handler.getMethodName(), handler);
	}

	private synchronized RPCMethodHandler getMethod(String name) {
		return methods.get(name);
	}

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The target must equal the path exactly, so path + "/x" is left to other handlers, as is
		// any request already handled.
		if (baseRequest.isHandled() || !path.equals(target))
			return;
		// Marked before the checks so the 405 and 403 replies aren't overwritten by later
		// handlers.
		baseRequest.setHandled(true);

		if (!"POST".equals(request.getMethod())) {
			response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			return;
		}
		APIUser user = authenticate(request);
		if (user == null) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		JSONRPCResponse answer;
		// Stays null on parse errors and invalid requests, so setId writes JSON null as the id.
		Object id = null;
		try {
			Object parsed = JSON.parse(request.getInputStream());
			// A body that isn't an object with a string method, e.g. an array of requests or
			// {"method":1}, gets INVALID_REQUEST.
			if (parsed instanceof JSONObject && ((JSONObject) parsed).opt("method") instanceof String) {
				JSONObject rpcRequest = (JSONObject) parsed;
				id = rpcRequest.opt("id");
				answer = call(user, rpcRequest);
			} else {
				answer = new JSONRPCError(JSONRPCError.INVALID_REQUEST, "Invalid Request");
			}
		} catch (JSONException e) {
			answer = new JSONRPCError(JSONRPCError.PARSE_ERROR, "Parse error : " + e.getMessage());
		}
		// Results already carry the id from the JSONRPCResult constructor; any error, including
		// one returned by a method handler, gets the request id here.
		if (answer instanceof JSONRPCError)
			answer.setId(id);

		// The length is taken from the encoded bytes, not the string, because non-ASCII characters
		// take several UTF-8 bytes.
		byte[] bytes = answer.toJSON().toString().getBytes(StandardCharsets.UTF_8);
		response.setStatus(HttpServletResponse.SC_OK);
		response.setContentType("application/json; charset=utf-8");
		response.setContentLength(bytes.length);
		try (OutputStream out = response.getOutputStream()) {
			out.write(bytes);
		}
	}

	private JSONRPCResponse call(APIUser user, JSONObject rpcRequest) {
		String methodName = rpcRequest.getString("method");
		RPCMethodHandler method = getMethod(methodName);
		if (method == null)
			return new JSONRPCError(JSONRPCError.METHOD_NOT_FOUND, "Method not found : " + methodName);
		// Absent params, or params given as an array, reach the method as an empty object.
		JSONObject params = rpcRequest.optJSONObject("params");
		if (params == null)
			params = new JSONObject();
		try {
			JSONRPCResponse answer = method.process(user, rpcRequest, params);
			if (answer == null)
				return new JSONRPCError(JSONRPCError.INTERNAL_ERROR, "no response from " + methodName);
			return answer;
		} catch (RuntimeException e) {
			logger.log(Level.SEVERE, "error in " + methodName, e);
			return new JSONRPCError(JSONRPCError.INTERNAL_ERROR, String.valueOf(e.getMessage()));
		}
	}

	/**
	 * @return the user, or null when the credentials are missing or refused
	 */
	private APIUser authenticate(HttpServletRequest request) {
		// A Bearer header wins even when login headers are present, and a refused token returns
		// null without trying them; a clear password is tried before a hash.
		String authorization = request.getHeader("Authorization");
		if (authorization != null && authorization.startsWith("Bearer ")) {
			// substring(7) drops the "Bearer " prefix.
			return authenticator.getAuthenticatedUserFromToken(authorization.substring(7).trim());
		}
		String login = decode(request.getHeader("X_LOGIN"));
		if (login == null)
			return null;
		String password = decode(request.getHeader("X_PASSWORD"));
		if (password != null)
			return authenticator.getAuthenticatedUserFromClearPassword(login, password);
		String passwordHash = request.getHeader("X_PASSWORD_HASH");
		if (passwordHash != null)
			return authenticator.getAuthenticatedUser(login, passwordHash);
		return null;
	}

	/**
	 * Invalid base64 gives null, so a malformed X_LOGIN counts as missing and leads to 403.
	 */
	private static String decode(String base64) {
		if (base64 == null)
			return null;
		try {
			return new String(Base64.getDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
