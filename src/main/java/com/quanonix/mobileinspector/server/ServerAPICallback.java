package com.quanonix.mobileinspector.server;

public interface ServerAPICallback {

    /**
     * Callback interface for server result
     */
    interface ServerResult {

        void onServerResult(int rescode, String rtn);
    }

}
