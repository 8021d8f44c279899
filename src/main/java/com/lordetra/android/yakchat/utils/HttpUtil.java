package com.lordetra.android.yakchat.utils;

import android.content.Context;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HTTP helpers with fixed timeouts. GET waits 10 s to connect and 20 s for data.
 */
public final class HttpUtil {
  
  /**
   * The params objects are static and shared by every client built from them.
   */
  private static HttpParams POST_PARAMS = new BasicHttpParams();
  private static HttpParams GET_PARAMS = new BasicHttpParams(); 
  // Set the timeout in milliseconds until a connection is established.
  // The default value is zero, that means the timeout is not used.
  private static final int POST_CONNECTION_TIMEOUT = 10000;
  private static final int GET_CONNECTION_TIMEOUT = 10000;
  
  // Set the default socket timeout (SO_TIMEOUT) in milliseconds
  // which is the timeout for waiting for data.
  private static final int POST_RESPONSE_TIMEOUT = 30000;
  private static final int GET_RESPONSE_TIMEOUT = 20000;

  /*specify the timeout on the HttpConnectionParams*/
  static {
    HttpConnectionParams.setConnectionTimeout(POST_PARAMS, POST_CONNECTION_TIMEOUT);
    HttpConnectionParams.setSoTimeout(POST_PARAMS, POST_RESPONSE_TIMEOUT);

    HttpConnectionParams.setConnectionTimeout(GET_PARAMS, GET_CONNECTION_TIMEOUT);
    HttpConnectionParams.setSoTimeout(GET_PARAMS, GET_RESPONSE_TIMEOUT);
  }
  
  public final static HttpResponse doGet(String url, Context context) throws HttpException {
    // A new client is created on every call, so connections are not reused across requests.
    DefaultHttpClient httpClient = new DefaultHttpClient(GET_PARAMS);
    HttpGet get = new HttpGet(url);
    HttpResponse response;
    try {
      response = httpClient.execute(get);
    } catch (IOException e) {     
      // I/O failures, including timeouts, are wrapped in HttpException.
      throw new HttpException(e);
    } 
    // The caller owns the response and must consume its entity.
    return response;
  }
}
