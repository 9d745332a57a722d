/*
 * Builds an OkHttpClient with the builder's defaults and nothing else set.
 */
package com.example.asmapp;

import okhttp3.OkHttpClient;

public class HttpClients {
    public static OkHttpClient create() {
        return new OkHttpClient.Builder().build();
    }
}
