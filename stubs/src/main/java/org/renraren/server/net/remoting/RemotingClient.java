// Stand-in for the media server's remoting client (the real one is not to be had).
package org.renraren.server.net.remoting;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Calls a method on a remote gateway: posts the method name and arguments to the gateway URL as
 * serialized Java objects and reads the answer back the same way.
 */
public class RemotingClient {
	private final String url;

	public RemotingClient(String url) {
		this.url = url;
	}

	/** The gateway's answer, or null when the call fails. */
	public Object invokeMethod(String method, Object[] params) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			ObjectOutputStream out = new ObjectOutputStream(conn.getOutputStream());
			out.writeObject(method);
			out.writeObject(params);
			out.close();
			ObjectInputStream in = new ObjectInputStream(conn.getInputStream());
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
