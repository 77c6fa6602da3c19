/*
 * Builder for a route request: each setter returns the same instance, so calls chain from
 * create().
 */
package com.pelnotix.basic.router;

import java.util.HashMap;
import java.util.Map;

/** An action string plus its data, handed to SimpleRouter.navigation. */
public class RRequest {
    private String action = "";
    /**
     * Duplicate keys overwrite the earlier value; getData hands out this live map, so edits to it
     * change the request.
     */
    private final HashMap<String, Object> data = new HashMap<>();

    public static RRequest create() {
        return new RRequest();
    }

    public RRequest action(String action) {
        this.action = action;
        return this;
    }

    public RRequest data(String key, Object value) {
        data.put(key, value);
        return this;
    }

    public RRequest data(Map<String, ?> map) {
        data.putAll(map);
        return this;
    }

    public String getAction() {
        return action;
    }

    public HashMap<String, Object> getData() {
        return data;
    }
}
