/*
 * IOException raised when the server answers an RPC call with HTTP 403.
 */
package org.dordanex.utils.jsonrpc;

import java.io.IOException;

public class JSONRPCAuthenticationException extends IOException {

	private static final long serialVersionUID=1L;

	public JSONRPCAuthenticationException(String message) {
		super(message);
	}
}
