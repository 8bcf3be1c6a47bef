/*
 * Supplies TLS sockets for the Apache HTTP client from its own SSLContext. That context's only
 * trust manager checks that the server's leaf certificate is within its validity dates, then hands
 * the whole chain to the platform's standard X509 trust manager built from the given trust store.
 * Both createSocket overrides take their sockets from that context rather than from the parent.
 */
package com.valtavo.lyricpad;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class MySSLSocketFactory extends SSLSocketFactory  { 
	/**
	 * Initialised after super(truststore) and before the constructor body runs. getInstance may
	 * throw NoSuchAlgorithmException, which the constructor declares.
	 */
	SSLContext sslContext = SSLContext.getInstance("TLS");

	public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException 
	{ 
		super(truststore);

		// chain verification against the given trust store (system default when null)
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(truststore);
		X509TrustManager found = null;
		for (TrustManager candidate : tmf.getTrustManagers())
		{
			if (candidate instanceof X509TrustManager)
			{
				found = (X509TrustManager) candidate;
				break;
			}
		}
		// The first X509 manager from the default factory is used. If none is found, this is null
		// and every server check below fails.
		final X509TrustManager defaultTrustManager = found;

		TrustManager tm = new X509TrustManager() 
		{
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException 
			{
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException 
			{	
					try
					{
							chain[0].checkValidity();
							defaultTrustManager.checkServerTrusted(chain, authType);
					}
					catch(Exception e)
					{
						// An expired certificate, an untrusted or empty chain, or a missing
						// delegate all surface as this one CertificateException, without the
						// original cause.
						throw new CertificateException("Certificate not valid or trusted."); 
					}
			}

			public X509Certificate[] getAcceptedIssuers() 
			{
				return null;
			}
		};

		sslContext.init(null, new TrustManager[] { tm }, null);
	} 

	@Override 

	public Socket createSocket(Socket socket, String host , int port, boolean autoClose) throws IOException, UnknownHostException 
	{ 
		// Layers TLS over an already connected plain socket to the given host and port.
		return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose); 
	} 

	@Override
	public Socket createSocket() throws IOException 
	{
		return sslContext.getSocketFactory().createSocket(); 
	} 
}
