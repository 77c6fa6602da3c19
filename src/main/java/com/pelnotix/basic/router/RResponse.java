package com.pelnotix.basic.router;

/** Outcome of SimpleRouter.navigation: the action's payload, or an error text when none matched. */
public class RResponse {
    private Object data;
    private String error;

    public void simpleSuccess(Object data) {
        this.data = data;
    }

    public void simpleError(String error) {
        this.error = error;
    }
}
