/*
 * Keeps one shared, pooled HTTP client behind a lazily created singleton and offers blocking
 * helpers that issue GET or POST requests and return the body as text, as an HttpResult, or as a
 * decoded Bitmap. Each request helper first calls configureProxy, which rewrites the client's
 * default-proxy parameter from the current network state, so the client's parameters are state
 * shared by all calls. Caller headers are copied onto each request, and getText, getBitmap and
 * post add a fixed browser user agent when none is given. Cancellation is checked through the
 * thread's interrupt flag and an optional AsyncTask, and failures surface as null or as an
 * exception stored in an HttpResult.
 */
package com.calvinor.android.common.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.calvinor.android.common.utils.AppUtils;
import com.calvinor.android.common.utils.IOUtils;
import com.calvinor.android.httpclient.Header;
import com.calvinor.android.httpclient.HttpEntity;
import com.calvinor.android.httpclient.HttpHost;
import com.calvinor.android.httpclient.HttpRequest;
import com.calvinor.android.httpclient.HttpResponse;
import com.calvinor.android.httpclient.HttpVersion;
import com.calvinor.android.httpclient.ParseException;
import com.calvinor.android.httpclient.client.entity.UrlEncodedFormEntity;
import com.calvinor.android.httpclient.client.methods.HttpGet;
import com.calvinor.android.httpclient.client.methods.HttpPost;
import com.calvinor.android.httpclient.client.params.HttpClientParams;
import com.calvinor.android.httpclient.conn.params.ConnManagerParams;
import com.calvinor.android.httpclient.conn.params.ConnPerRouteBean;
import com.calvinor.android.httpclient.conn.scheme.PlainSocketFactory;
import com.calvinor.android.httpclient.conn.scheme.Scheme;
import com.calvinor.android.httpclient.conn.scheme.SchemeRegistry;
import com.calvinor.android.httpclient.conn.ssl.SSLSocketFactory;
import com.calvinor.android.httpclient.conn.ssl.TrustStrategy;
import com.calvinor.android.httpclient.entity.StringEntity;
import com.calvinor.android.httpclient.impl.client.ContentEncodingHttpClient;
import com.calvinor.android.httpclient.impl.client.DefaultHttpClient;
import com.calvinor.android.httpclient.impl.client.DefaultRedirectStrategy;
import com.calvinor.android.httpclient.impl.conn.PoolingClientConnectionManager;
import com.calvinor.android.httpclient.message.BasicNameValuePair;
import com.calvinor.android.httpclient.params.BasicHttpParams;
import com.calvinor.android.httpclient.params.HttpConnectionParams;
import com.calvinor.android.httpclient.params.HttpProtocolParams;
import com.calvinor.android.httpclient.protocol.HttpContext;
import com.calvinor.android.httpclient.util.CharArrayBuffer;
import com.calvinor.android.httpclient.util.EntityUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MyHttpClient {
	/**
	 * Mutable name/value holder; a List of these is one of the parameter shapes buildPost turns
	 * into a URL-encoded form body.
	 */
	public static class KeyValuePair {
		public String name;
		public String value;

		public KeyValuePair() {
		}

		public KeyValuePair(String key, String value) {
			this.name = key;
			this.value = value;
		}

		@Override
		public String toString() {
			return name + ":" + value;
		}
	}

	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully constructed client
	 * to other threads.
	 */
	private static volatile MyHttpClient instance = null;
	/**
	 * Holds the application context taken from the constructor argument; configureProxy reads
	 * connectivity and proxy settings through it.
	 */
	private Context context;
	private DefaultHttpClient httpClient;

	/**
	 * Filled in the constructor with Device, App and Lang entries built from AppUtils.
	 */
	private Map<String, String> defaultHeaders;
	/**
	 * Only gates the building of message strings in the error paths.
	 */
	private boolean debug;

	private static final String USER_AGENT_MSIE = "Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 5.1; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30)";

	private MyHttpClient() {
	}

	/**
	 * Builds the parameter set, registers http on port 80 and, when the socket factory can be
	 * built, https on 443, wraps a pooling connection manager in a ContentEncodingHttpClient, then
	 * installs the redirect strategy, user agent, compatibility cookie policy and, when a
	 * preferences name is given, a PersistentCookieStore.
	 */
	private MyHttpClient(Context context, String cookiePrefsName) {

		BasicHttpParams httpParams = new BasicHttpParams();

		HttpConnectionParams.k(httpParams);
		HttpConnectionParams.i(httpParams);
		HttpConnectionParams.a(httpParams, 20 * 1000);
		ConnManagerParams.a(httpParams);

		ConnPerRouteBean maxConnPerRoute = new ConnPerRouteBean(10);
		ConnManagerParams.a(httpParams, maxConnPerRoute);
		HttpConnectionParams.d(httpParams);
		HttpConnectionParams.f(httpParams);

		HttpProtocolParams.a(httpParams, HttpVersion.c);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.a(new Scheme("http", 80, PlainSocketFactory.a()));

		// If the factory constructor throws, the exception is swallowed, sslSocketFactory stays
		// null and the https scheme is left out of the registry.
		SSLSocketFactory sslSocketFactory = null;
		try {
			// Defer to the default certificate validation
			TrustStrategy trustStrategy = new TrustStrategy() {
				@Override
				public final boolean a() throws CertificateException {
					return false;
				}
			};
			sslSocketFactory = new SSLSocketFactory(trustStrategy);
		} catch (Exception e) {
		}

		if (sslSocketFactory != null) {
			schemeRegistry.a(new Scheme("https", 443, sslSocketFactory));
		}
		PoolingClientConnectionManager cm = new PoolingClientConnectionManager(
				schemeRegistry);

		cm.c();
		cm.b();
		this.httpClient = new ContentEncodingHttpClient(cm, httpParams);
		this.httpClient
				.a(new DefaultRedirectStrategy() {
					@Override
					public final boolean a(
							HttpRequest request, HttpResponse response,
							HttpContext httpContext) {
						boolean isRedirect = false;
						// An exception from the default strategy is treated as not a redirect and
						// falls through to the 301/302 check below.
						try {
							isRedirect = super.a(request, response,
									httpContext);
						} catch (Exception e) {
						}
						// Also follow 301/302 responses the default strategy rejects
						if (!isRedirect) {
							int responseCode = response.a().b();
							if (responseCode == 301
									|| responseCode == 302) {
								return true;
							}
						}
						return isRedirect;
					}
				});

		// Set as a client-wide parameter, so it applies to requests from get as well, which add no
		// User-Agent header of their own.
		this.httpClient.a().a(
				"http.useragent",
				USER_AGENT_MSIE);
		this.httpClient.a().a(
				"http.protocol.cookie-policy", "compatibility");
		// Applies the compatibility cookie policy to httpParams too, besides the client's own
		// parameters set just above.
		HttpClientParams.a(httpParams, "compatibility");
		// Without a name no persistent store is installed; with one, cookies go to preferences
		// named CookiePrefsFile_ plus that name.
		if (!TextUtils.isEmpty(cookiePrefsName)) {
			this.httpClient.a(new PersistentCookieStore(
					context, cookiePrefsName));
		}

		this.context = context.getApplicationContext();
		this.defaultHeaders = new HashMap<String, String>();
		this.defaultHeaders.put("Device", AppUtils.getDeviceInfo());
		this.defaultHeaders.put("App", AppUtils.getPackageAndVersion(this.context));
		this.defaultHeaders.put("Lang", AppUtils.getLocaleString(this.context));
	}

	/**
	 * Only the first call constructs, so the context and cookiePrefsName of later calls are
	 * ignored; the context must be non-null on that first call because the constructor calls
	 * getApplicationContext on it.
	 */
	public static MyHttpClient getInstance(Context context,
			String cookiePrefsName) {
		if (instance == null) {
			synchronized (MyHttpClient.class) {
				if (instance == null) {
					instance = new MyHttpClient(context, cookiePrefsName);
				}
			}
		}
		return instance;
	}
	
	public static String getUserAgent() {
		return USER_AGENT_MSIE;
	}

	public final void closeIdleConnections() {
		this.httpClient.d().a();
	}

	/**
	 * Throws IOException with message cancelled when the thread is interrupted or the task is
	 * cancelled; a null task only checks the interrupt flag, and the method never returns true, so
	 * callers use it only for the throw.
	 */
	private static boolean checkCancelled(AsyncTask asyncTask)
			throws IOException {
		if (Thread.currentThread().isInterrupted()
				|| (asyncTask != null && asyncTask.isCancelled())) {
			throw new IOException("cancelled");
		}
		return false;
	}

	/**
	 * Copies in 4096-byte chunks until read returns -1, checking cancellation before each read; it
	 * neither flushes nor closes either stream, which the caller must do.
	 */
	private static void copyStream(InputStream inputStream,
			OutputStream outputStream, AsyncTask asyncTask) throws Exception {
		byte[] buffer = new byte[4096];
		do {
			checkCancelled(asyncTask);
			int n = inputStream.read(buffer);
			if (n == -1) {
				break;
			}
			outputStream.write(buffer, 0, n);
		} while (true);
	}

	/**
	 * Decodes the entity's stream with the charset from EntityUtils.c, else defaultCharset, else
	 * ISO-8859-1; the buffer is presized from entity.c(), and a negative value such as -1 gives an
	 * initial capacity of 4096 instead.
	 */
	private static String readEntityString(HttpEntity entity,
			String defaultCharset, AsyncTask asyncTask) throws IOException,
			ParseException {
		if (entity == null) {
			throw new IllegalArgumentException("HTTP entity may not be null");
		}
		checkCancelled(asyncTask);
		InputStream inputStream = entity.f();
		if (inputStream == null) {
			// A null stream yields an empty string rather than an error.
			return "";
		}
		// Values of entity.c() above Integer.MAX_VALUE are rejected, so the int cast below cannot
		// overflow.
		if (entity.c() > Integer.MAX_VALUE) {
			throw new IllegalArgumentException(
					"HTTP entity too large to be buffered in memory");
		}
		int n = (int) entity.c();
		if (n < 0) {
			n = 4096;
		}
		String encoding = EntityUtils.c(entity);
		if (encoding == null) {
			encoding = defaultCharset;
		}
		if (encoding == null) {
			encoding = "ISO-8859-1";
		}
		Reader reader = new InputStreamReader(inputStream, encoding);
		CharArrayBuffer buffer = new CharArrayBuffer(n);
		char[] temp = new char[1024];
		long total = entity.c();
		// Cancellation is checked before every 1024-char read, so a cancelled task stops mid-body
		// with IOException, and the reader is closed on every path.
		try {
			do {
				checkCancelled(asyncTask);
				int l = reader.read(temp);
				if (l == -1) {
					break;
				}
				buffer.a(temp, 0, l);
			} while (true);
		} catch (EOFException ex) {
			// ignore if this is a known problem, otherwise rethrow
			if (total < 0)
				;
			else
				throw ex;
		} finally {
			reader.close();
		}
		return buffer.toString();
	}

	/**
	 * Unlike getText and post, returns an HttpResult for any status code, and any exception,
	 * including cancellation, is stored in the result instead of a null return.
	 */
	public final HttpResult get(String url,
			Map<String, String> requestHeaders, String defaultCharset,
			AsyncTask asyncTask) {
		HttpGet httpRequest = null;
		HttpResponse httpResponse = null;

		configureProxy();

		HttpResult httpResult = new HttpResult(url);

		try {

			// 构造一个GET方法

			httpRequest = new HttpGet(url);

			// 设置自定义请求头
			if (null != requestHeaders) {
				for (String key : requestHeaders.keySet()) {
					httpRequest.b(key, requestHeaders.get(key));
				}
			}

			// 发送GET请求

			httpResponse = httpClient.a(httpRequest);

			// A cancellation thrown here lands in the catch, so the result carries the exception
			// and no headers, body or status.
			checkCancelled(asyncTask);

			if (httpResponse != null) {
				int responseCode = httpResponse.a().b();

				// 获取响应实体
				HttpEntity resEntity = httpResponse.b();

				// Headers go into a HashMap, so when a name repeats only its last value is kept.
				Map<String, String> headers = new HashMap<String, String>();
				Header[] arrayHeaders = httpResponse.d();
				if (arrayHeaders != null) {
					for (Header header : arrayHeaders) {
						headers.put(header.c(), header.d());
					}
				}

				httpResult.setHeaders(headers);
				if (null != resEntity) {
					// 读取返回内容
					String text = readEntityString(resEntity, defaultCharset,
							asyncTask);
					consumeQuietly(resEntity);
					httpResult.setBody(text);
				}
				// Set after the body is read, so if reading fails the result keeps the headers but
				// no status code.
				httpResult.setStatusCode(responseCode);
			}
		} catch (Exception e) {
			if (debug) {
				String message = "get : " + url;
			}
			httpResult.setException(e);
			if (httpRequest != null)
				httpRequest.i();
		}
		return httpResult;
	}

	/**
	 * Returns the decoded body only for status 200; any other status or any exception yields null,
	 * and for non-200 responses the entity is still handed to consumeQuietly first.
	 */
	public final String getText(String url,
			Map<String, String> requestHeaders, String defaultCharset,
			AsyncTask asyncTask) {
		String result = null;
		HttpGet httpRequest = null;
		HttpResponse httpResponse = null;

		configureProxy();

		try {

			// 构造一个GET方法

			httpRequest = new HttpGet(url);

			// 设置自定义请求头
			if (null != requestHeaders) {
				for (String key : requestHeaders.keySet()) {
					httpRequest.b(key, requestHeaders.get(key));
				}
			}

			// A non-empty caller-supplied User-Agent is kept; a missing or empty one is replaced
			// by the fixed browser string.
			Header ua = httpRequest.c("User-Agent");
			if (ua == null || TextUtils.isEmpty(ua.d())) {
				httpRequest.b("User-Agent", USER_AGENT_MSIE);
			}
			// 发送GET请求

			httpResponse = httpClient.a(httpRequest);

			checkCancelled(asyncTask);

			// 判断返回状态码为200时，读取内容
			if (httpResponse.a().b() == 200) {

				// 获取响应实体
				HttpEntity resEntity = httpResponse.b();
				if (null != resEntity) {
					// 读取返回内容
					result = readEntityString(resEntity, defaultCharset,
							asyncTask);
					consumeQuietly(resEntity);
				}
			} else {
				if (debug) {
					String message = httpResponse.a().b() + " get : " + url;
				}
				consumeQuietly(httpResponse.b());
			}
		} catch (Exception e) {
			if (debug) {
				String message = "get : " + url;
			}
			if (httpRequest != null)
				httpRequest.i();
		}
		return result;
	}

	/**
	 * Recomputes the client-wide default-proxy parameter before each request: on Wi-Fi it is set
	 * to null, otherwise to the system proxy host and port when both are usable; because it is a
	 * client parameter, the value holds for every request on this client.
	 */
	private void configureProxy() {

		HttpHost proxyHost = null;
		// The system proxy is only used when not on Wi-Fi
		boolean isWIFI = false;
		if (context != null) {
			ConnectivityManager manager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = manager.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				isWIFI = true;
			}
		}
		if (!(isWIFI)) {
			String proxy = Proxy.getHost(context);
			int port = Proxy.getPort(context);
			// Example: Proxy.getPort returning -1 leaves proxyHost null, so the parameter is set
			// to null and any proxy from an earlier call is cleared.
			if (proxy != null && port >= 0) {
				proxyHost = new HttpHost(proxy, port);
				String message = "With proxy : " + proxyHost.d();
			}
		}
		httpClient
				.a()
				.a("http.route.default-proxy",
						proxyHost);
	}

	/**
	 * Chooses the body by the runtime type of params: a String becomes a StringEntity as is, a
	 * List of KeyValuePair or a Map of strings becomes a form entity in defaultCharset, and null
	 * or any other type leaves no body; an unsupported encoding is swallowed and the request is
	 * returned without that body.
	 */
	private static HttpPost buildPost(String url, Object params,
			String defaultCharset) {
		HttpPost httpRequest = new HttpPost(url);
		List<BasicNameValuePair> qparams = null;
		if (params != null) {
			if (params instanceof String) {
				try {
					httpRequest.a(new StringEntity((String) params));
				} catch (UnsupportedEncodingException e) {
				}
			} else if (params instanceof List) {
				// Elements must be KeyValuePair; any other element type throws ClassCastException
				// in the loop, which post's catch turns into a null result.
				List<KeyValuePair> kvParams = (List<KeyValuePair>) params;
				qparams = new ArrayList<BasicNameValuePair>();
				for (KeyValuePair keyValuePair : kvParams) {
					qparams.add(new BasicNameValuePair(keyValuePair.name,
							keyValuePair.value));
				}
			} else if (params instanceof Map) {
				Map<String, String> map = (Map<String, String>) params;
				qparams = new ArrayList<BasicNameValuePair>();
				Set<String> keys = map.keySet();
				for (String key : keys) {
					qparams.add(new BasicNameValuePair(key, map.get(key)));
				}
			}
		}
		if (qparams != null) {
			try {
				httpRequest.a(new UrlEncodedFormEntity(qparams,
						defaultCharset));
			} catch (UnsupportedEncodingException e) {
			}
		}
		return httpRequest;
	}

	/**
	 * Buffers the whole body of a 200 response in memory via copyStream, then decodes it with
	 * BitmapFactory; any other status, a missing body, cancellation or an exception returns null,
	 * and the finally block closes the streams and hands the entity to consumeQuietly on every
	 * path.
	 */
	public final Bitmap getBitmap(String url,
			Map<String, String> requestHeaders, AsyncTask asyncTask) {
		HttpGet httpRequest = null;
		HttpResponse httpResponse = null;
		HttpEntity entity = null;
		byte[] baImage = null;

		configureProxy();

		InputStream inputStream = null;
		BufferedOutputStream outputStream = null;

		try {
			httpRequest = new HttpGet(url);

			if (null != requestHeaders) {
				for (String key : requestHeaders.keySet()) {
					httpRequest.b(key, requestHeaders.get(key));
				}
			}

			Header ua = httpRequest.c("User-Agent");
			if (ua == null || TextUtils.isEmpty(ua.d())) {
				httpRequest.b("User-Agent", USER_AGENT_MSIE);
			}

			httpResponse = this.httpClient.a(httpRequest);
			checkCancelled(asyncTask);

			int responseCode = httpResponse.a().b();
			entity = httpResponse.b();

			if (responseCode == 200) {
				if (entity != null) {
					inputStream = entity.f();
					// 读取inputStream 转化为Bitmap对象
					if (inputStream != null) {
						ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
						outputStream = new BufferedOutputStream(
								byteArrayOutputStream, 4096);
						copyStream(inputStream, outputStream, asyncTask);
						// Needed before toByteArray because the BufferedOutputStream may still
						// hold up to 4096 bytes not yet passed to the byte array.
						outputStream.flush();
						baImage = byteArrayOutputStream.toByteArray();
					}
				}
			}
		} catch (Exception e) {
			// Abort only when the request failed before the body stream was opened
			if (httpRequest != null && inputStream == null) {
				httpRequest.i();
			}
		} finally {
			IOUtils.closeQuietly((Closeable) inputStream);
			IOUtils.closeQuietly(outputStream);
			if (entity != null) {
				try {
					consumeQuietly(entity);
				} catch (Exception e) {
				}
			}
		}

		if (baImage == null) {
			return null;
		}

		// decodeByteArray returns null when the bytes are not a decodable image, so a 200 response
		// can still give null.
		Bitmap bitmapImage = BitmapFactory.decodeByteArray(baImage, 0,
				baImage.length);

		return bitmapImage;
	}

	/**
	 * Form-encodes with UTF-8, so a space becomes +; on any exception the empty string from the
	 * initializer is returned.
	 */
	public static String urlEncode(String url) {
		String encodeURL = "";
		try {
			encodeURL = URLEncoder.encode(url, "UTF-8");
		} catch (Exception e) {
		}
		return encodeURL;
	}

	/**
	 * Skips null and swallows every exception, so cleanup in the request helpers cannot replace
	 * their result with an error.
	 */
	private static void consumeQuietly(final HttpEntity entity) {
		if (entity != null) {
			try {
				EntityUtils.a(entity);
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Same contract as getText for a request built by buildPost: body text for status 200, null
	 * for any other status or any exception.
	 */
	public final String post(String url, Object params,
			Map<String, String> requestHeaders,
			String defaultCharset, AsyncTask asyncTask) {

		configureProxy();

		String result = null;

		HttpPost httpRequest = null;
		HttpResponse httpResponse = null;
		try {

			// 设置传递参数
			httpRequest = buildPost(url, params, defaultCharset);

			if (null != requestHeaders) {
				for (String key : requestHeaders.keySet()) {
					httpRequest.b(key, requestHeaders.get(key));
				}
			}

			Header ua = httpRequest.c("User-Agent");
			if (ua == null || TextUtils.isEmpty(ua.d())) {
				httpRequest.b("User-Agent", USER_AGENT_MSIE);
			}

			// 发送POST请求
			httpResponse = httpClient.a(httpRequest);

			checkCancelled(asyncTask);

			int responseCode = httpResponse.a().b();

			// 判断返回状态码为200时，读取内容
			if (responseCode == 200) {
				// 获取响应实体
				HttpEntity resEntity = httpResponse.b();
				if (null != resEntity) {
					// 读取返回内容
					result = readEntityString(resEntity, defaultCharset,
							asyncTask);
					consumeQuietly(resEntity);
				}
			} else {
				HttpEntity entity = httpResponse.b();
				if (debug) {
					String message = "post " + responseCode + "  " + url + "  ： "
							+ readEntityString(entity, defaultCharset, asyncTask);
				}
				consumeQuietly(entity);
			}
		} catch (Exception e) {
			if (debug) {
				String message = "post : " + url;
			}
			if (httpRequest != null)
				httpRequest.i();
		}
		return result;
	}

	/**
	 * Form-encodes with UTF-8 and then restores the characters form encoding changes: a b!~ first
	 * becomes a+b%21%7E, then a%20b!~; a literal + in the source is already %2B, so the first
	 * replacement only hits encoded spaces.
	 */
	public static String encodeUriComponent(String source) {
		String result = source;
		try {
			result = URLEncoder.encode(source, "utf-8").replaceAll("\\+", "%20")
					.replaceAll("\\%21", "!").replaceAll("\\%27", "'")
					.replaceAll("\\%28", "(").replaceAll("\\%29", ")")
					.replaceAll("\\%7E", "~");
		} catch (UnsupportedEncodingException e) {
			result = source;
		}
		return result;
	}
}
