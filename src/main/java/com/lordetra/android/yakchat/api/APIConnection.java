/*
 * Holds a single Apache HttpClient in a static field, built on first call from the static
 * connection manager and parameters.
 */
package com.lordetra.android.yakchat.api;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

public class APIConnection {

	private static ClientConnectionManager cm;
	private static HttpParams params;
	private static HttpClient httpClient;
	
	public static final HttpClient getHttpClient(){
		if(httpClient == null){			
			httpClient = new DefaultHttpClient(cm, params);
		}
		
		return null;
	}
	
}
