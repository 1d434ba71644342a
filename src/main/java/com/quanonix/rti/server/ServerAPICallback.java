package com.quanonix.rti.server;

public interface ServerAPICallback {
    /**
     * nRes is the HTTP status, or 408 or 400 on failure. strRtn is the response body, "", or
     * exception text.
     */
    public interface ServerResult {
        void onServerResult(int nRes, String strRtn);
    }
}
