package com.quanonix.rti.server;

public interface ServerAPICallback {
    /**
     * statusCode is the HTTP status, or 408 or 400 on failure. body is the response body, "", or
     * exception text.
     */
    public interface ServerResult {
        void onServerResult(int statusCode, String body);
    }
}
