/*
 * Callback notified when a sign-up or a sign-in succeeds.
 */
package com.pelnotix.basic;

public interface ISignCallback {
    void onSignUpSuccess();

    void onSignInSuccess();
}
