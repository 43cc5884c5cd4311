package org.dordanex.utils.jsonrpc;

import java.io.IOException;

/**
 * An error returned by a JSON-RPC server.
 */
public class JSONRPCException extends IOException {

	private static final long serialVersionUID=1L;

	private final int code;

	public JSONRPCException(int code, String message) {
		// The code is appended to the message, e.g. "Invalid params (code -32602)".
		super(message + " (code " + code + ")");
		this.code=code;
	}

	public int getCode() {
		return code;
	}
}
