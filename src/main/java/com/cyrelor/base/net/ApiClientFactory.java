/*
 * Holds one shared ApiClient and one static cookie jar. getApi rebuilds the client only when none
 * exists yet or when the API_BASE_URL property has changed. The cookie list lives outside the
 * client, so a rebuild keeps the session. Every OkHttp client built here uses that same jar.
 */
package com.cyrelor.base.net;

import android.content.Context;

import com.cyrelor.base.Application;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the {@link ApiClient} for the server named by the API_BASE_URL setting. Redirects are
 * not followed, since the work script is answered with one. Callbacks run on the main thread.
 */
public final class ApiClientFactory {

    /** Session cookies, kept while the app runs. */
    private static final List<Cookie> cookies = new ArrayList<>();

    /**
     * OkHttp calls saveFromResponse after each reply and loadForRequest before each request.
     */
    private static final CookieJar cookieJar = new CookieJar() {
        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> received) {
            // Locked because OkHttp calls the jar from its own threads while other requests may be
            // reading the list.
            synchronized (cookies) {
                for (Cookie cookie : received) {
                    // A received cookie replaces any stored one with the same name and domain, so
                    // the list holds at most one cookie for each pair.
                    Iterator<Cookie> it = cookies.iterator();
                    while (it.hasNext()) {
                        Cookie old = it.next();
                        if (old.name().equals(cookie.name()) && old.domain().equals(cookie.domain())) {
                            it.remove();
                        }
                    }
                    cookies.add(cookie);
                }
            }
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            // Matches are copied out under the lock, so OkHttp never gets the shared list itself.
            List<Cookie> matching = new ArrayList<>();
            synchronized (cookies) {
                for (Cookie cookie : cookies) {
                    // OkHttp's Cookie.matches checks the domain, path and secure flag against the
                    // request URL.
                    if (cookie.matches(url)) {
                        matching.add(cookie);
                    }
                }
            }
            return matching;
        }
    };

    private static String baseUrl;
    private static ApiClient api;

    private ApiClientFactory() {
    }

    /**
     * Synchronized so that concurrent first callers cannot build two clients.
     */
    public static synchronized ApiClient getApi(Context context) {
        String url = Application.appProperties.getProperty("API_BASE_URL");
        // Comparing with baseUrl lets a changed setting take effect on the next call. Otherwise
        // the same instance is returned.
        if (api == null || !url.equals(baseUrl)) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .followRedirects(false)
                    .cookieJar(cookieJar)
                    .build();
            api = new Retrofit.Builder()
                    .baseUrl(url)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(ApiClient.class);
            baseUrl = url;
        }
        return api;
    }
}
