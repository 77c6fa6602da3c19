package com.prilaria.core.app;

import android.content.Context;

import java.util.List;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;

/** Settings the app hands the shared module at start (read by the HTTP client). */
public final class Spirit {
    public static String apiHost;
    public static HttpsParams httpsParams;
    public static List<Interceptor> interceptors;
    public static Context applicationContext;

    public static class HttpsParams {
        public SSLSocketFactory sSLSocketFactory;
        public X509TrustManager trustManager;
    }
}
