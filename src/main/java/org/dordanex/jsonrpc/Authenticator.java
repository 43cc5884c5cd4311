package org.dordanex.jsonrpc;

/**
 * Checks the credentials of a JSON-RPC call; each method returns null to refuse them.
 */
public interface Authenticator {

	/**
	 * From the header "Authorization: Bearer token".
	 */
	public APIUser getAuthenticatedUserFromToken(String token);

	/**
	 * From the headers X_LOGIN and X_PASSWORD (both sent base64 encoded, given here decoded).
	 */
	public APIUser getAuthenticatedUserFromClearPassword(String login, String password);

	/**
	 * From the headers X_LOGIN (base64 encoded, given here decoded) and X_PASSWORD_HASH (as sent).
	 */
	public APIUser getAuthenticatedUser(String login, String passwordHash);
}
