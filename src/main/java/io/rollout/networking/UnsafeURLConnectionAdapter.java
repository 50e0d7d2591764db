/*
 * Changes one HTTPS connection so it accepts any server hostname and any certificate chain.
 * makeUnsafe installs a hostname verifier that always returns true, then gives the connection a
 * socket factory from a TLS context whose trust manager performs no checks.
 */
package io.rollout.networking;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class UnsafeURLConnectionAdapter {

	/**
	 * Affects only the connection passed in; the hostname verifier and socket factory of other
	 * connections are left as they are.
	 */
	public static void makeUnsafe(HttpsURLConnection connection) throws KeyManagementException, NoSuchAlgorithmException {
		connection.setHostnameVerifier(allowAllHostnames);

		trustAllCertificates(connection);
	}
	
	static final HostnameVerifier allowAllHostnames = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};
	
	private static void trustAllCertificates(HttpsURLConnection connection) throws KeyManagementException, NoSuchAlgorithmException {
		TrustManager[] trustAllCerts = new TrustManager[] { 
				new X509TrustManager() {
					public X509Certificate[] getAcceptedIssuers() {
						// Returns an empty list of accepted issuers, and the two check methods
						// below return without throwing, so every chain passes.
						return new X509Certificate[0];
					}
					public void checkClientTrusted(X509Certificate[] certs, String authType) { }
					public void checkServerTrusted(X509Certificate[] certs, String authType) { }
				}
		};
				
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// A null key manager array means no client certificate is offered.
		sslContext.init(null, trustAllCerts, new SecureRandom());
		connection.setSSLSocketFactory(sslContext.getSocketFactory());
	}

}
