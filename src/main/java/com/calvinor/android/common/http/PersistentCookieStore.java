/*
 * Keeps HTTP cookies in a concurrent in-memory map and mirrors them into a private
 * SharedPreferences file so they survive restarts. Each cookie is stored as a hex string of its
 * serialized SerializableCookie under cookie_ plus its key, and the key set is stored joined by ~
 * under ids. The constructor reloads both and then drops cookies for which cookie.a(date) is true;
 * adding, clearing and that removal each rewrite the matching preference entries and commit them.
 */
package com.calvinor.android.common.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.calvinor.android.httpclient.client.CookieStore;
import com.calvinor.android.httpclient.cookie.Cookie;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PersistentCookieStore
implements CookieStore
{
  private final ConcurrentHashMap<String, Cookie> cookies;
  private final SharedPreferences prefs;

  /**
   * Joins three of the cookie's values with |; adding a cookie with an equal key replaces the one
   * stored before.
   */
  private static String cookieKey(Cookie cookie)
  {
    return cookie.e()+"|"+cookie.f()+"|"+cookie.a();
  }

  public PersistentCookieStore(Context context, String cookiePrefsName)
  {
    this.prefs = context.getSharedPreferences("CookiePrefsFile_" + cookiePrefsName, Context.MODE_PRIVATE);
    this.cookies = new ConcurrentHashMap();
    
    String storedIds = this.prefs.getString("ids", null);
    if (storedIds != null) {
      String[] ids = TextUtils.split(storedIds, "~");
      int count = ids.length;
      for (int j = 0; j<count; j++) {
        String id = ids[j];
        String encodedCookie = this.prefs.getString("cookie_" + id, null);
        // Ids whose entry is missing or fails to deserialize are skipped, so the map only holds
        // cookies that decoded.
        if (encodedCookie != null) {
          Cookie cookie = deserializeCookie(encodedCookie);
          if (cookie != null) {
            this.cookies.put(id, cookie);
          }
        }
      }
      removeExpired(new Date());
    }
  }

  /**
   * Puts the cookie under its key, then rewrites the whole ids list and this cookie's entry in one
   * commit.
   */
  @Override
  public final void a(Cookie cookie)
  {
    String key = cookieKey(cookie);

    this.cookies.put(key, cookie);
    SharedPreferences.Editor editor = this.prefs.edit();
    editor.putString("ids", TextUtils.join("~", this.cookies.keySet()));
    editor.putString("cookie_" + key, serializeCookie(new SerializableCookie(cookie)));
    editor.commit();
  }

  /**
   * Removes each cookie_ entry and ids, then empties the map, all in one commit.
   */
  @Override
  public final void a()
  {
    SharedPreferences.Editor editor = this.prefs.edit();
    Iterator iterator = this.cookies.keySet().iterator();
    while (iterator.hasNext()) {
      String key = (String)iterator.next();
      editor.remove("cookie_" + key);
    }
    this.cookies.clear();
    editor.remove("ids");
    editor.commit();
  }

  /**
   * Removing from the ConcurrentHashMap while iterating it does not throw; ids is rewritten only
   * when something was removed, and the return value says whether anything was.
   */
  private boolean removeExpired(Date date)
  {
    SharedPreferences.Editor editor = this.prefs.edit();
    boolean removeFlag = false;
    Iterator iterator = this.cookies.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry entry = (Map.Entry)iterator.next();
      Cookie cookie = (Cookie)entry.getValue();
      if (cookie.a(date)) {
        String key = cookieKey(cookie);
        this.cookies.remove(key);
        editor.remove("cookie_" + key);
        removeFlag = true;
      }
    }
    if (removeFlag) {
      editor.putString("ids", TextUtils.join("~", this.cookies.keySet()));
    }
    editor.commit();
    return removeFlag;
  }

  @Override
  public final List<Cookie> b()
  {
    // Returns a new list, so changes to it do not reach the store.
    return new ArrayList(this.cookies.values());
  }

  /**
   * Returns null when serialization throws.
   */
  private static String serializeCookie(SerializableCookie cookie)
  {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    String encoded = null;
    try
    {
      new ObjectOutputStream(byteStream).writeObject(cookie);
      encoded = toHex(byteStream.toByteArray());
    }
    catch (Exception e) {
    }
    return encoded;
  }

  /**
   * Reverses toHex: each pair of hex digits becomes one byte, e.g. 3F gives (3 << 4) + 15 = 63;
   * any failure to read or cast prints the stack trace and returns null.
   */
  private static Cookie deserializeCookie(String encoded)
  {
    int n = encoded.length();
    byte[] bytes = new byte[n / 2];
    for (int i = 0; i < n; i += 2) {
    	bytes[(i / 2)] = (byte)((Character.digit(encoded.charAt(i), 16) << 4) + Character.digit(encoded.charAt(i + 1), 16));
    }
    ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
    Cookie cookie = null;
    try
    {
      ObjectInputStream objectStream = new ObjectInputStream(byteStream);
      SerializableCookie serializableCookie = (SerializableCookie)objectStream.readObject();
      cookie = serializableCookie.getCookie();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return cookie;
  }

  /**
   * Two uppercase hex digits per byte; values below 16 get a leading 0, so byte 10 becomes 0A and
   * the length is always twice the byte count.
   */
  private static String toHex(byte[] bytes)
  {
    StringBuffer buffer = new StringBuffer(2 * bytes.length);
    for (int i = 0; i < bytes.length; i++) {
      int j = 0xFF & bytes[i];
      if (j < 16) {
    	  buffer.append('0');
      }
      buffer.append(Integer.toHexString(j));
    }
    return buffer.toString().toUpperCase();
  }
}
