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

import okhttp3.HttpUrl;
import okhttp3.c;
import okhttp3.d;
import okhttp3.internal.c_2;
import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.r;
import okhttp3.s;
import okhttp3.u;
import okhttp3.v;
import okhttp3.w;
import okhttp3.y;
import okhttp3.z;

@SuppressWarnings( {
        "deprecation",
        "JavaDoc"
})
public class HttpClient {
    public static String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/63.0.3239.52 Safari/537.36";

    // One client is shared by every request made through the singleton.
    private u client;
    private Context appContext;

    private static volatile HttpClient instance = null;

    private HttpClient() {
    }

    // Stores the application context, not the given context, because the singleton outlives any
    // activity.
    private HttpClient(Context context, String cookieService) {
        appContext = context.getApplicationContext();

        // The logging interceptor is configured but never added to the client.
        final HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new HttpLoggingInterceptor.a() {
            @Override
            public void a(String message) {

            }
        });
        final HttpLoggingInterceptor.Level level = HttpLoggingInterceptor.Level.BASIC;
        if (level == null) {
            throw new NullPointerException("level == null. Use Level.NONE instead.");
        }
        logging.a_3 = level;

        final u.a builder = new u.a();
        builder.x = c_2.a("timeout", TimeUnit.SECONDS);
        builder.z = c_2.a("timeout", TimeUnit.SECONDS);
        builder.y = c_2.a("timeout", TimeUnit.SECONDS);
        builder.w = true;
        // Network interceptor: it sees the real network response, so it can rewrite cache headers
        // before the cache stores them.
        final r networkInterceptor = customHeaderInterceptor;
        // The fields used here are initialized before this constructor body runs, so neither one
        // is null.
        if (networkInterceptor == null) {
            throw new IllegalArgumentException("interceptor == null");
        }
        builder.f_2.add(networkInterceptor);
        // Application interceptor: it runs once per call and also sees responses served from the
        // cache.
        final r appInterceptor = loggingInterceptor;
        if (appInterceptor == null) {
            throw new IllegalArgumentException("interceptor == null");
        }
        builder.e_2.add(appInterceptor);

        // Disk cache
        String cacheDir = CacheDirs.getDiskCacheDir(context, "__okhttp");
        // The disk cache is enabled only when a cache directory is available.
        if (!StringUtils.isBlank(cacheDir)) {
            builder.j = new c(new File(cacheDir));
            builder.k = null;
        }
        // Cookies
        if (!StringUtils.isBlank(cookieService)) {
            SharedPreferences prefs = context.getSharedPreferences("ck_" + cookieService, Context.MODE_PRIVATE);
            SharedPrefsCookiePersistor cookiePersistor = new SharedPrefsCookiePersistor(prefs);
            builder.i = new PersistentCookieJar(new SetCookieCache(), cookiePersistor);
        } else {
            CookieManager cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            builder.i = new s(cookieManager);
        }

        client = new u(builder);
    }

    // Double-checked locking on a volatile field. Only the first caller's context and
    // cookieService are used; later arguments are ignored.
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

    // Interruption of the calling thread is how a request is cancelled. This never returns true.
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
        String retval = text;
        try {
            // Converts form encoding to percent style: '+' becomes %20 and ! ' ( ) ~ are left
            // literal. For example, "a b!" becomes "a%20b!".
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

        final z response = request(request);
        if (response != null) {
            try {
                checkCancelled();
                // Reading the body may itself throw; any exception, including cancellation, makes
                // this return null.
                return response.d();
            } catch (Exception e) {
                final long usedTime = System.currentTimeMillis() - startAt;
                // The message is built but not printed.
                new StringBuilder("ERROR READ DATA ").append(request.url)
                        .append(" USED TIME: ").append(usedTime).append("ms");
            }
        }
        return null;
    }

    public final String fetchUrl(String url) {
        return fetch(new CacheRequest.Builder()
                .url(url)
                .build());
    }

    private final z request(final CacheRequest request) {
        final long startAt = System.currentTimeMillis();
        v call = null;
        try {
            checkCancelled();

            w.a builder = new w.a().a(request.url);
            if (request.sendUserAgent) {
                builder.b("User-Agent", userAgent);
            }
            if (request.forceNetwork) {
                // Only Accept-Encoding is changed here; whether the request truly goes to the
                // network is not decided by this flag.
                builder.b("Accept-Encoding", "identity");
            }
            // Both acceptIdentity and having no connection apply d.b to the request; the connected
            // branch applies d.a when forceCache is set.
            if (request.acceptIdentity) {
                builder.a(d.b);
            } else if (!((AbsApplication) appContext).isNetworkConnected()) {
                new StringBuilder().append(request.url).append(" => Force cache");
                builder.a(d.b);
            } else {
                if (request.forceCache) {
                    builder.a(d.a);
                }
                if (request.maxAge != null) {
                    // An internal header that carries maxAge to customHeaderInterceptor, which
                    // removes it before the request is sent.
                    builder.a("Custom-C-Header", String.valueOf(request.maxAge));
                }
            }
            w requestBuilt = builder.a();
            call = v.a(client, requestBuilt, false);
            // Cancellation is checked before and after the blocking call, so an interrupt during
            // the call is noticed afterwards.
            checkCancelled();
            final y result = call.a();
            checkCancelled();
            // Only a successful response's body is returned; every other outcome returns null.
            if (result != null && result.a()) {
                return result.g;
            }
        } catch (Exception e) {
            try {
                // On failure the call is cancelled unless it already was, to release its
                // connection.
                if (call != null && !call.c()) {
                    call.b();
                }
            } catch (Exception ignored) {
            }

            final long usedTime = System.currentTimeMillis() - startAt;
            new StringBuilder("ERROR GET ").append(request.url).append(" USED TIME: ").append(usedTime).append("ms");
        }
        return null;
    }


    /**
     * Times each call; the messages are built but not printed.
     */
    private final r loggingInterceptor = new r() {

        @Override
        public y a(a chain) throws IOException {
            w request = chain.a();
            final HttpUrl url = request.a;

            long t1 = System.currentTimeMillis();

            new StringBuilder().append("--> ").append(url);

            y response = chain.a(request);
            long t2 = System.currentTimeMillis();

            // The source label prefers "network" even when a cached response also exists, for
            // example during conditional revalidation.
            final boolean fromCache = response.i != null;
            final String source = response.h != null ? " network " : fromCache ? " cache " : "";

            new StringBuilder().append("<-- ").append(url).append(source).append("(").append((t2 - t1)).append("ms)");

            return response;
        }
    };

    /**
     * Removes the internal Custom-C-Header from the request and, on success, replaces the
     * response's caching headers with a Cache-Control max-age taken from that header.
     */
    private final r customHeaderInterceptor = new r() {

        @Override
        public y a(a chain) throws IOException {
            w request = chain.a();
            String cacheControl = request.a("Custom-C-Header");
            // The internal header is removed before the request leaves, so the server never sees
            // it.
            request = request.a().b("Custom-C-Header").a();
            y originalResponse = chain.a(request);

            if (originalResponse != null && !StringUtils.isBlank(cacheControl) && originalResponse.a()) {
                final d.a cacheBuilder = new d.a();
                // A value that is not a number throws NumberFormatException out of the chain; a
                // negative value throws below.
                final int maxAge = Integer.parseInt(cacheControl);
                final TimeUnit unit = TimeUnit.SECONDS;
                if (maxAge < 0) {
                    throw new IllegalArgumentException("maxAge < 0: " + maxAge);
                }
                final long maxAgeSeconds = unit.toSeconds(maxAge);
                // Clamped to int range; since the input is already in seconds, no overflow can
                // happen.
                cacheBuilder.c = maxAgeSeconds > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) maxAgeSeconds;
                cacheControl = cacheBuilder.a().toString();
                new StringBuilder().append(chain.a().a).append(" Added custom header to cache: ").append(cacheControl);

                y.a newBuilder = originalResponse.b();
                newBuilder.f.b("Pragma");
                newBuilder.f.c("Cache-Control", cacheControl);
                originalResponse = newBuilder.a();
            }

            return originalResponse;
        }
    };
}
