package com.quanonix.functiontest.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ConnectionUtil {
    private static final String TAG = ConnectionUtil.class.getSimpleName();

    public interface UrlCallback {
        void onResolved(String originURL);
    }

    /**
     * Asks the short-link service for shortUrl without following its redirect and hands the
     * redirect's Location to the callback, on a worker thread. The callback gets null when the
     * service answers without a Location or can't be reached.
     */
    public static void resolveShortUrl(final String shortUrl, final UrlCallback callback) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(shortUrl).openConnection();
        connection.setInstanceFollowRedirects(false);
        new Thread(new Runnable() {
            public void run() {
                try {
                    String location = connection.getHeaderField("Location");
                    FuncLog.debug(TAG, "resolveShortUrl, status= " + connection.getResponseCode());
                    if (location != null) {
                        callback.onResolved(location);
                    } else {
                        callback.onResolved(null);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onResolved(null);
                } finally {
                    connection.disconnect();
                }
            }
        }).start();
    }
}
