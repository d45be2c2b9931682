/*
 * Posts to the relay server. Its address is the system property messenger.server, by default this
 * machine's port 8080. A relay that can't be reached or answers with an error makes post throw.
 */
package org.calretro.messenger.web;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebHttp {
	
	public static byte[] post(String query, byte[] data) throws Exception {
		String server = System.getProperty("messenger.server", "http://localhost:8080/");
		HttpURLConnection connection = (HttpURLConnection)new URL(server + query).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(data);
			out.close();
			
			// Throws for an error status.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; )
				result.write(buffer, 0, n);
			in.close();
			return result.toByteArray();
		} finally {
			connection.disconnect();
		}
	}
}
