/*
 * Generic response wrapper holding a status, a message and typed data.
 */
package com.prilaria.core.models;

/** The backend's envelope: status 0 means success. */
public class ApiResponse<T> {
    private int status;
    private String message;
    private T data;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    public boolean isSuccessful() {
        // An unset status stays 0 and so also counts as success.
        return status == 0;
    }
}
