/*
 * Performs one HTTP exchange with the server's api endpoint. It appends the query string to
 * Global's server URL and can post a URL-encoded form or a multipart body with JPEG images. Every
 * overload goes through exchange, which stores the reply text in response. The int overloads
 * report 0 or -1 and leave the text to getResponse, while the image overload returns the text
 * itself. A non-200 status, an empty body or any exception counts as failure and leaves response
 * null.
 */
package com.meltetec;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * 与服务器的一次交换：executeAction返回0表示收到应答，-1表示交换失败
 */
public class DataRequest {
	private static final String BOUNDARY = "----DataRequestBoundary";
	/**
	 * Reset at the start of each exchange, so it holds only the latest reply; one instance should
	 * run one exchange at a time.
	 */
	private String response;

	public String getResponse() {
		return response;
	}

	public int executeAction(String query) {
		return exchange(query, null, null) ? 0 : -1;
	}

	public int executeAction(String query, Map<String, String> params) {
		try {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (sb.length() > 0)
					sb.append('&');
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
			}
			return exchange(query, "application/x-www-form-urlencoded; charset=UTF-8",
					sb.toString().getBytes("UTF-8")) ? 0 : -1;
		} catch (Exception ex) {
			return -1;
		}
	}

	/** 带图片的表单，返回应答内容，失败时返回null */
	public String executeAction(String query, Map<String, String> params, List<Bitmap> bmps) {
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (Map.Entry<String, String> e : params.entrySet()) {
				body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
						+ "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
			}
			for (int i = 0; i < bmps.size(); i++) {
				body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file" + i
						+ "\"; filename=\"image" + i + ".jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
				// Each bitmap becomes a part named file0, file1, ..., compressed to JPEG at
				// quality 90.
				bmps.get(i).compress(Bitmap.CompressFormat.JPEG, 90, body);
				body.write("\r\n".getBytes("UTF-8"));
			}
			body.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			return exchange(query, "multipart/form-data; boundary=" + BOUNDARY, body.toByteArray()) ? response : null;
		} catch (Exception ex) {
			return null;
		}
	}

	private boolean exchange(String query, String contentType, byte[] body) {
		response = null;
		HttpURLConnection conn = null;
		try {
			// "api?" is appended directly to the configured server URL, so that URL must end with
			// a slash.
			URL url = new URL(Global.getInstance().getServerUrl() + "api?" + query);
			conn = (HttpURLConnection) url.openConnection();
			// Connecting times out after 10 s and each read after 30 s; without a body the request
			// stays a GET.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", contentType);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) > 0)
				buf.write(b, 0, n);
			in.close();
			response = buf.toString("UTF-8");
			// A 200 reply with an empty body is also reported as failure.
			return response.length() > 0;
		} catch (Exception ex) {
			return false;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
