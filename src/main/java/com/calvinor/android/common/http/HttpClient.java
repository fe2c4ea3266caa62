/*
 * Wraps one shared OkHttpClient that runs GET requests described by CacheRequest and returns their
 * bodies as strings. fetch calls request, which builds the OkHttp request from the options,
 * chooses cache control from connectivity and the flags, executes it and hands back the body only
 * on success; fetch then reads that body into a string. The thread's interrupt flag is checked
 * between steps, and every failure ends in null rather than an exception. A network interceptor
 * turns the per-request maxAge into a Cache-Control header on the response, so the disk cache
 * keeps it for that long.
 */
package com.calvinor.android.common.http;

import android.content.Context;
import android.content.SharedPreferences;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.calvinor.android.common.AbsApplication;
import com.calvinor.android.common.cache.CacheDirs;
import com.calvinor.android.common.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

@SuppressWarnings( {
        "deprecation",
        "JavaDoc"
})
public class HttpClient {
    // Sent as User-Agent only for requests with sendUserAgent set; being public and static, a
    // change applies to every later request of every caller.
    public static String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.52 Safari/537.36";

    // Built once in the constructor with the interceptors, timeouts, disk cache and cookie jar,
    // and shared by all requests.
    private OkHttpClient client;
    private Context appContext;

    // Applied separately to connect, write and read, so one request can take longer than 20
    // seconds in total.
    private static final int TIMEOUT_SECONDS = 20;
    // 10 * 1024 * 1024 = 10485760 bytes, the size limit of the disk cache.
    private static final long CACHE_SIZE_BYTES = 10L * 1024 * 1024;

    // volatile so that a thread passing the unlocked check in getInstance sees a fully built
    // instance.
    private static volatile HttpClient instance = null;

    private HttpClient() {
    }

    private HttpClient(Context context, String cookieService) {
        // Kept because request casts it to AbsApplication for the connectivity check.
        appContext = context.getApplicationContext();

        // The logging interceptor is configured but never added to the client.
        final HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {

            }
        });
        final HttpLoggingInterceptor.Level level = HttpLoggingInterceptor.Level.BASIC;
        if (level == null) {
            throw new NullPointerException("level == null. Use Level.NONE instead.");
        }
        logging.setLevel(level);

        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        builder.writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        builder.readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        builder.retryOnConnectionFailure(true);
        final Interceptor networkInterceptor = customHeaderInterceptor;
        if (networkInterceptor == null) {
            throw new IllegalArgumentException("interceptor == null");
        }
        // As a network interceptor it runs only when a request actually goes to the server, so
        // responses served straight from the cache are not rewritten.
        builder.addNetworkInterceptor(networkInterceptor);
        final Interceptor appInterceptor = loggingInterceptor;
        if (appInterceptor == null) {
            throw new IllegalArgumentException("interceptor == null");
        }
        builder.addInterceptor(appInterceptor);

        // Disk cache
        String cacheDir = CacheDirs.getDiskCacheDir(context, "__okhttp");
        // Without a usable cache directory the client has no disk cache, and FORCE_CACHE requests
        // then can't be answered from it.
        if (!StringUtils.isBlank(cacheDir)) {
            builder.cache(new Cache(new File(cacheDir), CACHE_SIZE_BYTES));
        }
        // Cookies
        if (!StringUtils.isBlank(cookieService)) {
            // Each cookie service gets its own preferences file, e.g. "news" uses "ck_news", so
            // its cookies survive app restarts.
            SharedPreferences prefs = context.getSharedPreferences("ck_" + cookieService, Context.MODE_PRIVATE);
            SharedPrefsCookiePersistor cookiePersistor = new SharedPrefsCookiePersistor(prefs);
            builder.cookieJar(new PersistentCookieJar(new SetCookieCache(), cookiePersistor));
        } else {
            // Cookies are kept in memory only, every cookie is accepted, and all are lost when the
            // process ends.
            CookieManager cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            builder.cookieJar(new JavaNetCookieJar(cookieManager));
        }

        client = builder.build();
    }

    // Only the first call's context and cookieService are used; later calls get the same client
    // whatever they pass. The locked second check keeps creation to one thread.
    public static HttpClient getInstance(Context context, String cookieService) {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient(context, cookieService);
                }
            }
        }
        return instance;
    }

    // Throws when the current thread's interrupt flag is set, otherwise returns false.
    // isInterrupted leaves the flag set, so every later check on that thread throws too.
    private static boolean checkCancelled() throws CancelledException {
        if (Thread.currentThread().isInterrupted()) {
            throw new CancelledException();
        }
        return false;
    }

    /**
     * Encodes the string.
     *
     * @param text The String
     * @return String
     */
    public static String urlEncode(final String text) {
        // Starts as the input so that any exception returns the text unchanged.
        String retval = text;
        try {
            // URLEncoder writes spaces as '+' and escapes ! ' ( ) ~; these become %20 and the
            // literal characters again, e.g. "a b(1)" gives "a+b%281%29" and then "a%20b(1)".
            retval = URLEncoder.encode(text, "UTF-8").replaceAll("\\+", "%20").replaceAll("\\%21", "!")
                    .replaceAll("\\%27", "'").replaceAll("\\%28", "(").replaceAll("\\%29", ")")
                    .replaceAll("\\%7E", "~");
        } catch (final Exception ignored) {
        }
        return retval;
    }

    /**
     * @param request, HttpRequest.
     * @return String, the result.
     */
    public final String fetch(final CacheRequest request) {
        final long startAt = System.currentTimeMillis();

        // null when the request failed, was cancelled or got a non-success status.
        final ResponseBody response = request(request);
        if (response != null) {
            try {
                // Cancellation is checked again before reading; it and any read error are caught
                // below, so the method returns null instead of throwing.
                checkCancelled();
                // string() reads the whole body and closes it, which releases the connection.
                return response.string();
            } catch (Exception e) {
                final long usedTime = System.currentTimeMillis() - startAt;
                new StringBuilder("ERROR READ DATA ").append(request.url)
                        .append(" USED TIME: ").append(usedTime).append("ms");
            }
        }
        return null;
    }

    // Runs a request with every option off; a null url throws from Builder.url before any request
    // is made.
    public final String fetchUrl(String url) {
        return fetch(new CacheRequest.Builder()
                .url(url)
                .build());
    }

    // Returns the body of a 2xx response, which the caller must read or close; every other
    // outcome, including cancellation and exceptions, returns null. The connectivity check
    // requires the application object to be an AbsApplication, since any other class makes the
    // cast throw and the request return null.
    private final ResponseBody request(final CacheRequest request) {
        final long startAt = System.currentTimeMillis();
        Call call = null;
        Response result = null;
        try {
            checkCancelled();

            // A malformed URL makes Request.Builder throw, which is caught below and ends in null.
            Request.Builder builder = new Request.Builder().url(request.url);
            if (request.sendUserAgent) {
                builder.header("User-Agent", userAgent);
            }
            if (request.forceNetwork) {
                // Asks the server, whatever the cache holds; without a connection the cache still
                // answers (below).
                builder.cacheControl(CacheControl.FORCE_NETWORK);
            }
            if (request.acceptIdentity) {
                // Asks the server for an uncompressed body.
                builder.header("Accept-Encoding", "identity");
            }
            // Having no connection and forceCache answer from the cache.
            if (!((AbsApplication) appContext).isNetworkConnected()) {
                new StringBuilder().append(request.url).append(" => Force cache");
                // If the cache holds no usable entry the response is not successful and null is
                // returned.
                builder.cacheControl(CacheControl.FORCE_CACHE);
            } else {
                if (request.forceCache) {
                    // Uses a cached entry even when stale; without one the response is
                    // unsuccessful and null results.
                    builder.cacheControl(CacheControl.FORCE_CACHE);
                }
                if (request.maxAge != null) {
                    // Internal header that customHeaderInterceptor reads and strips before the
                    // request leaves, e.g. maxAge 60 makes the response cacheable for 60 seconds.
                    // Only added when online, since offline requests are answered from the cache.
                    builder.addHeader("Custom-C-Header", String.valueOf(request.maxAge));
                }
            }
            Request requestBuilt = builder.build();
            call = client.newCall(requestBuilt);
            // Checked on both sides of execute so an interrupt during the call is reported as
            // cancellation even if the call completed.
            checkCancelled();
            // Blocks the calling thread until the response headers arrive or a timeout fires.
            result = call.execute();
            checkCancelled();
            if (result != null && result.isSuccessful()) {
                return result.body();
            }
        } catch (Exception e) {
            try {
                // Stops a call that may still be running, e.g. when the interrupt was noticed
                // after execute.
                if (call != null && !call.isCanceled()) {
                    call.cancel();
                }
            } catch (Exception ignored) {
            }

            final long usedTime = System.currentTimeMillis() - startAt;
            new StringBuilder("ERROR GET ").append(request.url).append(" USED TIME: ").append(usedTime).append("ms");
        }
        // A body that is not returned is closed, so its connection goes back to the pool.
        if (result != null) {
            result.close();
        }
        return null;
    }


    /**
     * Times each call; the messages are built but not printed.
     */
    private final Interceptor loggingInterceptor = new Interceptor() {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            final HttpUrl url = request.url();

            long t1 = System.currentTimeMillis();

            new StringBuilder().append("--> ").append(url);

            Response response = chain.proceed(request);
            long t2 = System.currentTimeMillis();

            final boolean fromCache = response.cacheResponse() != null;
            // A conditional request the server validated has both a network and a cache response,
            // and counts as network here.
            final String source = response.networkResponse() != null ? " network " : fromCache ? " cache " : "";

            new StringBuilder().append("<-- ").append(url).append(source).append("(").append((t2 - t1)).append("ms)");

            return response;
        }
    };

    /**
     * Removes the internal Custom-C-Header from the request and, on success, replaces the
     * response's caching headers with a Cache-Control max-age taken from that header.
     */
    private final Interceptor customHeaderInterceptor = new Interceptor() {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // Read before removal; null when the request carried no maxAge.
            String cacheControl = request.header("Custom-C-Header");
            // Removed so the internal header never reaches the server.
            request = request.newBuilder().removeHeader("Custom-C-Header").build();
            Response originalResponse = chain.proceed(request);

            // Only successful responses of requests that carried the header are rewritten; others
            // pass through unchanged.
            if (originalResponse != null && !StringUtils.isBlank(cacheControl) && originalResponse.isSuccessful()) {
                final CacheControl.Builder cacheBuilder = new CacheControl.Builder();
                // The value came from String.valueOf(Integer), so it parses; a negative maxAge
                // throws out of the call, and request turns that into null.
                final int maxAge = Integer.parseInt(cacheControl);
                final TimeUnit unit = TimeUnit.SECONDS;
                if (maxAge < 0) {
                    throw new IllegalArgumentException("maxAge < 0: " + maxAge);
                }
                final long maxAgeSeconds = unit.toSeconds(maxAge);
                cacheBuilder.maxAge(maxAgeSeconds > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) maxAgeSeconds, unit);
                // For maxAge 60 this gives "max-age=60".
                cacheControl = cacheBuilder.build().toString();
                new StringBuilder().append(chain.request().url()).append(" Added custom header to cache: ").append(cacheControl);

                Response.Builder newBuilder = originalResponse.newBuilder();
                newBuilder.removeHeader("Pragma");
                newBuilder.header("Cache-Control", cacheControl);
                originalResponse = newBuilder.build();
            }

            return originalResponse;
        }
    };
}
