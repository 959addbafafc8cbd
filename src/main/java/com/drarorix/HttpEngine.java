/*
 * Fetches a URL with a blocking GET, allowing ten seconds each to connect and to read, and returns
 * the whole body decoded as UTF-8.
 */
package com.drarorix;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpEngine {
	
	// GET the url and give its body, or null on any failure
	public static String getStringWith(String url)
	{
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// HttpURLConnection throws here on error statuses such as 404, so those also reach the
			// catch and give null.
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte buf[] = new byte[1024];
			int len;
			while ((len = is.read(buf)) != -1) {
				body.write(buf, 0, len);
			}
			is.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
