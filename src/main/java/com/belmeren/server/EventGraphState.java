/*
 * Immutable snapshot of one stored graph's uuid, last modification date and blocked flag,
 * convertible to and from a JSON object.
 */
package com.belmeren.server;

import java.text.ParseException;
import java.util.Date;

import org.dordanex.json.JSONException;
import org.dordanex.json.JSONObject;
import org.dordanex.jsonrpc.JSONRPCUtil;

/**
 * State of a stored graph: its uuid, last modification date and whether it is blocked.
 */
public class EventGraphState {

	private final String uuid;
	private final Date lastModified;
	private final boolean blocked;

	public EventGraphState(String uuid, Date lastModified, boolean blocked) {
		super();
		this.uuid = uuid;
		this.lastModified = lastModified;
		this.blocked = blocked;
	}

	/**
	 * Reads the same three keys toJSON writes, so toJSON output parses back here; a missing key or
	 * badly formatted date throws instead of leaving a field unset.
	 */
	public EventGraphState(JSONObject obj) throws JSONException, ParseException {
		this.uuid = obj.getString("uuid");
		this.lastModified = JSONRPCUtil.stringToDate(obj.getString("date"));
		this.blocked = obj.getBoolean("blocked");
	}

	public String getUuid() {
		return uuid;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public boolean isBlocked() {
		return blocked;
	}

	@Override
	public String toString() {
		return "EventGraphState [uuid=" + uuid + ", lastModified=" + lastModified + ", blocked=" + blocked + "]";
	}

	public JSONObject toJSON() {
		JSONObject obj = new JSONObject();
		obj.put("uuid", uuid);
		// The date goes through the JSON-RPC helper's string form so the JSON constructor can
		// parse it back with stringToDate.
		obj.put("date", JSONRPCUtil.dateToString(lastModified));
		obj.put("blocked", blocked);
		return obj;
	}
}
