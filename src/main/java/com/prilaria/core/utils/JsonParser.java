/*
 * Thin Gson wrapper that turns objects into JSON and back.
 */
package com.prilaria.core.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public final class JsonParser {
    /**
     * One Gson instance is built once and reused by both methods.
     */
    private static final Gson GSON = new Gson();

    public static String serializeToJson(Object object) {
        return GSON.toJson(object);
    }

    /** Null for empty or malformed JSON. */
    public static <T> T deserializeByJson(String json, Class<T> type) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
