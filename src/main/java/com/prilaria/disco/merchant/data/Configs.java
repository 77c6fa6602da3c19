/*
 * Fixed app-wide constants: the client id and secret, the API base URL that App puts into Spirit,
 * and the OSS endpoint and bucket.
 */
package com.prilaria.disco.merchant.data;

public final class Configs {
    public static final String CLIENT_ID = "merchant-android";
    public static final String CLIENT_SECRET = "merchant-secret";
    public static final String API_HOST = "https://merchant-api.example/";
    public static final String OSS_ENDPOINT = "http://oss.merchant.example";
    public static final String OSS_BUCKET = "merchant-bucket";
}
