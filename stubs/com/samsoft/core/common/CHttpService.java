/*
 * Stand-in for the outside library's HTTP client: posts the fixed parameters (and the body, if
 * any, as "body") form-encoded from one background worker, one request at a time in the order
 * they were made, and answers on the main thread.
 */
package com.samsoft.core.common;

import android.os.Handler;
import android.os.Looper;

import com.samsoft.core.idl.IHttpService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class CHttpService implements IHttpService {
	private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "CHttpService");
			t.setDaemon(true);
			return t;
		}
	});

	public IHttpRequest createHttpRequest() {
		return new Request();
	}

	static class Request implements IHttpRequest {
		private final StringBuilder mForm = new StringBuilder();

		public void addFixedParam(String key, String value) {
			try {
				mForm.append(mForm.length() > 0 ? "&" : "").append(URLEncoder.encode(key, "UTF-8"))
						.append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
			} catch (java.io.UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}

		public void requestUrl(final String url, String body, int flags, final IHttpRequestEvent event) {
			if (body != null && body.length() > 0) {
				addFixedParam("body", body);
			}
			final Handler main = new Handler(Looper.getMainLooper());
			WORKER.execute(new Runnable() {
				public void run() {
					int code = -1;
					String content = null;
					try {
						HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
						conn.setConnectTimeout(5000);
						conn.setReadTimeout(10000);
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						OutputStream out = conn.getOutputStream();
						out.write(mForm.toString().getBytes("UTF-8"));
						out.close();
						code = conn.getResponseCode();
						if (code == 200) {
							InputStream in = conn.getInputStream();
							ByteArrayOutputStream buf = new ByteArrayOutputStream();
							byte[] b = new byte[4096];
							for (int n; (n = in.read(b)) > 0; ) {
								buf.write(b, 0, n);
							}
							in.close();
							content = buf.toString("UTF-8");
						}
					} catch (Exception e) {
						MyLog.e("CHttpService", url + ": " + e);
					}
					final int fCode = code;
					final String fContent = content;
					if (event != null) {
						main.post(new Runnable() {
							public void run() {
								if (fContent != null) {
									event.onHttpRequestSucc(fContent);
								} else {
									event.onHttpRequestFail(fCode);
								}
							}
						});
					}
				}
			});
		}
	}
}
