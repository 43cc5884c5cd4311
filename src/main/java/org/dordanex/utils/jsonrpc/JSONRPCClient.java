/*
 * Sends JSON-RPC 2.0 requests over HTTP or HTTPS and returns the result member of the reply.
 * Setters store the URL, timeouts, a bearer token or login credentials and extra headers on the
 * instance, and each call reads them, so changes apply to later calls. Each call opens a new
 * connection and posts a UTF-8 JSON body with a random UUID id. HTTP 403 becomes a
 * JSONRPCAuthenticationException, and an error member becomes an IOException or a
 * JSONRPCException.
 */
package org.dordanex.utils.jsonrpc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.dordanex.json.JSON;
import org.dordanex.json.JSONObject;
import org.dordanex.jsonrpc.JSONRPCError;
import org.dordanex.utils.Base64;
import org.dordanex.utils.NetUtils;

public class JSONRPCClient {

	private boolean trustAllContext;
	private String token;
	private String login;
	private String encodedPassword;
	private String password;
	private String defaultUrl;
	/**
	 * Milliseconds, passed to URLConnection, where zero means no timeout.
	 */
	private int connectTimeout=60_000;
	private int readTimeout=60_000;
	/**
	 * LinkedHashMap keeps insertion order; these headers are applied after the auth headers, so
	 * one with the same name replaces it.
	 */
	private final Map<String, String> headers=new LinkedHashMap<>();

	/**
	 * create client; when trustAllContext is true, https certificate and hostname checks are disabled
	 */
	public JSONRPCClient(boolean trustAllContext) {
		this.trustAllContext=trustAllContext;
	}

	public void setDefaultUrl(String url) {
		this.defaultUrl=url;
	}

	public String getDefaultUrl() {
		return defaultUrl;
	}

	public void setAuthToken(String token) {
		this.token=token;
	}

	public void setTimeouts(int connectTimeout, int readTimeout) {
		if (connectTimeout<0||readTimeout<0)
			throw new IllegalArgumentException("timeouts must be >= 0");
		this.connectTimeout=connectTimeout;
		this.readTimeout=readTimeout;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	/**
	 * encodedPassword is sent exactly as given, unlike setRawCredentials, which base64-encodes; if
	 * both are set, both headers are sent.
	 */
	public void setCredentials(String login, String encodedPassword) {
		this.login=login;
		this.encodedPassword=encodedPassword;
	}

	public void setHeader(String name, String value) {
		// A null value removes the header instead of sending an empty one.
		if (value==null)
			headers.remove(name);
		else
			headers.put(name, value);
	}

	public void setRawCredentials(String login, String password) {
		this.login=login;
		this.password=password;
	}

	public Object rpcCall(String method, JSONObject params) throws IOException {
		if (defaultUrl==null)
			throw new IllegalStateException("defaut url not set, use setDefaultUrl first");
		return rpcCall(getDefaultUrl(), method, params);
	}

	@SuppressWarnings("resource")
	public Object rpcCall(String url, String method, JSONObject params) throws IOException {
		JSONObject request=new JSONObject();
		request.put("jsonrpc", "2.0");
		request.put("method", method);
		request.put("id", UUID.randomUUID().toString());
		request.put("params", params);

		final HttpURLConnection con;
		// The scheme test is a prefix match; an https URL opens an HttpsURLConnection so its
		// socket factory and hostname verifier can be replaced.
		if (url.startsWith("https")) {
			HttpsURLConnection httpsCon=(HttpsURLConnection)new URL(url).openConnection();
			if (trustAllContext) {
				try {
					httpsCon.setSSLSocketFactory(NetUtils.createTrustAllContext().getSocketFactory());
					httpsCon.setHostnameVerifier(NetUtils.HostnameNonVerifier);
				} catch (Exception ex) {
					throw new IOException(ex);
				}
			}
			con=httpsCon;
		} else {
			con=(HttpURLConnection)new URL(url).openConnection();
		}

		con.setConnectTimeout(connectTimeout);
		con.setReadTimeout(readTimeout);
		// Compressed replies are requested here and unwrapped below when Content-Encoding is gzip.
		con.setRequestProperty("Accept-Encoding", "gzip");
		con.setDoOutput(true);

		final String requestJson=request.toString();
		final byte[] bytes=requestJson.getBytes(StandardCharsets.UTF_8);
		con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		// A bearer token takes precedence: when it is set, no login or password header is sent.
		if (token!=null)
			con.setRequestProperty("Authorization", "Bearer " + token);
		else {
			if (login!=null)
				con.setRequestProperty("X_LOGIN", Base64.encodeBytes(login.getBytes(StandardCharsets.UTF_8)));
			if (encodedPassword!=null)
				con.setRequestProperty("X_PASSWORD_HASH", encodedPassword);
			if (password!=null)
				con.setRequestProperty("X_PASSWORD", Base64.encodeBytes(password.getBytes(StandardCharsets.UTF_8)));
		}
		for(Map.Entry<String, String> header : headers.entrySet()) {
			con.setRequestProperty(header.getKey(), header.getValue());
		}
		// Writing the body sends the request; getResponseCode below then waits for the reply.
		try (OutputStream out=con.getOutputStream()) {
			out.write(bytes);
		}
		// Only 403 is mapped here; for other error statuses HttpURLConnection.getInputStream
		// throws an IOException.
		if (con.getResponseCode()==HttpURLConnection.HTTP_FORBIDDEN) {
			throw new JSONRPCAuthenticationException("authentication refused by server for method " + method);
		}
		try (InputStream inputStream="gzip".equals(con.getContentEncoding())?new GZIPInputStream(con.getInputStream()):con.getInputStream()) {
			Object parse=JSON.parse(inputStream);
			// A reply that is not an object, such as a JSON array, is returned as its text.
			if (!(parse instanceof JSONObject))
				return parse.toString();
			JSONObject response=(JSONObject)parse;
			if (response.has("error")) {
				JSONObject jsonObject=(JSONObject)response.get("error");
				// METHOD_NOT_FOUND becomes a plain IOException naming the method; any other code
				// becomes a JSONRPCException carrying the server's code and message.
				if (jsonObject.getInt("code")==JSONRPCError.METHOD_NOT_FOUND)
					throw new IOException("method not found on server :" + method + " code : " + jsonObject.getInt("code") + " : " + jsonObject.getString("message"));
				throw new JSONRPCException(jsonObject.getInt("code"), jsonObject.getString("message"));
			}
			return response.get("result");
		}
	}

}
