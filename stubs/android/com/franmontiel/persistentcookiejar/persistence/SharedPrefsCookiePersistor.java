/*
 * Stand-in for the persistent cookie-jar library (see PersistentCookieJar): each cookie is stored
 * as its domain and its Set-Cookie form, under its name, domain and path.
 */
package com.franmontiel.persistentcookiejar.persistence;

import android.content.SharedPreferences;

import com.franmontiel.persistentcookiejar.cache.SetCookieCache;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class SharedPrefsCookiePersistor {

    private final SharedPreferences prefs;

    public SharedPrefsCookiePersistor(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public List<Cookie> loadAll() {
        List<Cookie> cookies = new ArrayList<Cookie>();
        for (Object value : prefs.getAll().values()) {
            String[] text = String.valueOf(value).split("\\|", 2);
            HttpUrl url = HttpUrl.parse("https://" + text[0] + "/");
            Cookie cookie = url == null || text.length < 2 ? null : Cookie.parse(url, text[1]);
            if (cookie != null) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }

    public void save(Cookie cookie) {
        // Stores domain|Set-Cookie text under name@domain+path, unlike the library, which stores
        // an encoded cookie under a key with its scheme.
        prefs.edit().putString(SetCookieCache.key(cookie), cookie.domain() + "|" + cookie.toString()).apply();
    }

    public void remove(Cookie cookie) {
        prefs.edit().remove(SetCookieCache.key(cookie)).apply();
    }
}
