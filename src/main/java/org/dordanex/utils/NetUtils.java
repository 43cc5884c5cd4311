package org.dordanex.utils;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Network helpers.
 */
public class NetUtils {

	/**
	 * Accepts every host name, whatever the certificate says.
	 */
	public static final HostnameVerifier HostnameNonVerifier=new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			// Returning true lets the connection proceed whatever host name the session presents.
			return true;
		}
	};

	private NetUtils() {
	}

	/**
	 * Create a TLS context that trusts every certificate (e.g. self-signed ones).
	 * 
	 * @return the initialized context.
	 * @throws GeneralSecurityException if TLS is not available.
	 */
	public static SSLContext createTrustAllContext() throws GeneralSecurityException {
		// The check methods never throw, so every certificate chain is accepted.
		final TrustManager trustAll=new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				// An empty array advertises no issuer to the peer.
				return new X509Certificate[0];
			}
		};
		final SSLContext context=SSLContext.getInstance("TLS");
		// Null key managers means no client certificate is offered. A null SecureRandom uses the
		// default source.
		context.init(null, new TrustManager[] { trustAll }, null);
		return context;
	}
}
