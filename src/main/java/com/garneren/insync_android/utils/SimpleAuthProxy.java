/*
 * A local HTTP relay that takes one connection at a time, reads the first request line, fetches
 * its path as a remote URL with GET, and writes the remote status line, headers and body back to
 * the client. Callers run initialize to open the socket and build the HTTP client, then start to
 * run the accept loop on its own thread, and stop to end it; getPort gives the port to connect to.
 * A token from setAuthToken is added only for certain Google hosts. The volatile isRunning flag is
 * shared between the loop thread and the thread calling stop.
 */
package com.garneren.insync_android.utils;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class SimpleAuthProxy implements Runnable {
	
	
	public void initialize () {

		try {
			
			InetAddress addr = InetAddress.getLocalHost();
			// port starts at 0, which lets the system choose a free port on the local host
			// address; getLocalPort then records the port actually bound.
			socket = new ServerSocket(port,0, addr);
			port = socket.getLocalPort();
			
		} catch (UnknownHostException e) {
			Log.e(TAG, "While initializing stream proxy server: ", e);
		} catch (IOException e) {
			Log.e(TAG, "While initializing stream proxy server: ", e);
		}
		
		SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
		sslFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("https", sslFactory, 443));
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		
		HttpParams params = new BasicHttpParams();
		// Every request through this client uses HTTP/1.1 with UTF-8 as the content charset.
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		
		httpClient = new DefaultHttpClient(params);
	}
	
	public void start() {
		
		isRunning = true;
		thread = new Thread(this);
		thread.start();
	}
	
	public void stop() {
		
		// Clearing the flag and closing the server socket together end the loop: close makes a
		// blocked accept throw, which is caught, and the false flag stops both the outer loop and
		// the copy loop.
		isRunning = false;
		try {
			if(socket != null)
				socket.close();
		} catch (IOException e) {
		}
		if(thread != null) {
			thread.interrupt();
			try {
				// Waits at most one second for the loop thread to finish; an interrupt during the
				// wait is ignored.
				thread.join(JOIN_WAIT_TIME);
			} catch (InterruptedException e) {
			}
		}
	}
	
	public int getPort() {
		return port;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}
	
	public void run() {
		while(isRunning) {
			
			Socket client = null;
			InputStream is = null;
			
			HttpResponse remoteStreamResponse = null;
			InputStream remoteStreamInputStream = null;
			
			//read request file path from client socket
			String clientRequest = null;
			try {
				client = socket.accept();
				is = client.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				clientRequest = br.readLine();
			} catch (IOException e) {
				Log.e(TAG, "While trying to connect with client: ", e);
			}
			
			if(client != null && is != null && clientRequest != null) {

				StringTokenizer st = new StringTokenizer(clientRequest);
				st.nextToken(); //request method. e.g. GET
				String remoteStreamUri = st.nextToken().substring(1);
				
				HttpUriRequest remoteStreamRequest = new HttpGet(remoteStreamUri);
				remoteStreamRequest.addHeader("GData-Version", "3.0");
				String remoteHost = Uri.parse(remoteStreamUri).getHost();
				// The token is sent only to docs.google.com and subdomains of
				// googleusercontent.com; other hosts get the request without an Authorization
				// header.
				if(remoteHost != null && (remoteHost.equals("docs.google.com") || remoteHost.endsWith(".googleusercontent.com")))
					remoteStreamRequest.addHeader("Authorization", "OAuth " + authToken);
				try {
					remoteStreamResponse = httpClient.execute(remoteStreamRequest);
					remoteStreamInputStream = remoteStreamResponse.getEntity().getContent();
				} catch (IOException e) {
					e.printStackTrace();
				}
								
				if(remoteStreamResponse != null && remoteStreamInputStream != null) {
					
					//We have to read the headers from the external server first
					StringBuilder string = new StringBuilder();
	    			// Status line and headers go out before any body bytes, each line ended by
	    			// "\n", and the extra blank line closes the header block.
	    			string.append(remoteStreamResponse.getStatusLine().toString());
	    			string.append("\n");
	    			
					for(Header header: remoteStreamResponse.getAllHeaders()) {
						string.append(header.getName());
						string.append(": ");
						string.append(header.getValue());
						string.append("\n");
					}
					
					string.append("\n");
					Log.i(TAG, "Header String: " + string);
					
					try {
						
						byte[] buffer = string.toString().getBytes();
						client.getOutputStream().write(buffer, 0, buffer.length);
						
						buffer = new byte[BUFFER_SIZE];
						// Copies the body in 32 KB chunks until the remote stream ends, stop
						// clears the flag, or a write to the client fails, as when the client
						// disconnects.
						while(isRunning) {
							
							int readBytes = remoteStreamInputStream.read(buffer, 0, buffer.length);
							
							if(readBytes == -1)
								break;
							
							try {
								client.getOutputStream().write(buffer, 0, readBytes);	
							} catch(Exception e) {
								Log.e(TAG, e.getMessage(), e);
								break;
							}
						} 
					} catch (Exception e) {
						Log.e(TAG, "While sending the response headers and data: ", e);
					} finally {
						try {
							// Closes the remote stream after copying; the client socket is closed
							// again below, which also covers requests that got no remote response.
							remoteStreamInputStream.close();
							client.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			if(client != null) {
				try {
					client.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	

	private ServerSocket socket;
	private int port;
	private DefaultHttpClient httpClient;
	
	private static final String TAG = SimpleAuthProxy.class.getName();
	private volatile boolean isRunning;
	private Thread thread;
	private String authToken;
	
	private static final int JOIN_WAIT_TIME = 1000;
	private static final int BUFFER_SIZE = 32768;
}
