package org.dordanex.jsonrpc;

/**
 * User on whose behalf a JSON-RPC method runs, as given by the {@link Authenticator}.
 */
public class APIUser {

	private final int id;
	private final String firstName;
	private final String lastName;

	public APIUser(int id, String firstName, String lastName) {
		this.id = id;
		this.firstName = firstName;
		this.lastName = lastName;
	}

	public int getId() {
		return id;
	}

	@Override
	public String toString() {
		// Shows the id and both names, e.g. APIUser [id=7, first last].
		return "APIUser [id=" + id + ", " + firstName + " " + lastName + "]";
	}
}
