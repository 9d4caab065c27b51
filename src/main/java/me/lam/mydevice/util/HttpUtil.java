/*
 * Offers a connectivity check and a blocking GET that returns the response body as one string.
 * Both methods are static. get opens, reads and disconnects its connection within one call, so
 * nothing is kept between calls. It runs on the caller's thread, so callers must stay off
 * Android's main thread.
 */
package me.lam.mydevice.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Plain HTTP helpers for the external-IP lookup.
 */
public final class HttpUtil {

    /**
     * Applies both to connecting and to each read, so a stalled server ends in an IOException
     * instead of holding the calling thread indefinitely.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private HttpUtil() {
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as no network.
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * GETs the url with the given request headers (none when null) and returns the body with its
     * line breaks dropped.
     */
    public static String get(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            StringBuilder body = new StringBuilder();
            // For error statuses getInputStream throws, so only a successful body is ever
            // returned; the bytes are decoded as UTF-8 whatever charset the server declares.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips the line breaks, so a body of two lines "a" and "b" comes
                    // back as "ab".
                    body.append(line);
                }
            } finally {
                reader.close();
            }
            return body.toString();
        } finally {
            // Runs even when connecting or reading throws.
            connection.disconnect();
        }
    }
}
