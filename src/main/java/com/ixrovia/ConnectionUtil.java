/*
 * Fetches a URL with a plain HTTP GET, using 15-second connect and read timeouts, and returns the
 * whole body decoded as UTF-8. Every failure, including any status other than 200, reaches the
 * caller as one CustomException that names the url.
 */
package com.ixrovia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ConnectionUtil {

	/**
	 * Sends an HTTP GET to the url and returns the body of the answer as text.
	 */
	public static String getData(String url) throws CustomException {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// getResponseCode sends the request. Rejecting every status but 200 keeps an error
			// page from being returned as data.
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + status);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			// This also wraps the IOException thrown above, so a 404 arrives as CustomException
			// with "HTTP 404" as its cause.
			throw new CustomException("Request failed: " + url, e);
		} finally {
			// Runs after both a return and a throw, so the connection is released either way.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
