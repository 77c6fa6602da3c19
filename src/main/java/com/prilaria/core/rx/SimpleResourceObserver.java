/*
 * Base Rx observer for API calls, built around either a CommonFragment or an Activity; subclasses
 * implement only onSuccess.
 */
package com.prilaria.core.rx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.pelnotix.basic.ui.CommonFragment;
import com.prilaria.core.app.Spirit;

import io.reactivex.observers.ResourceObserver;
import retrofit2.HttpException;

/**
 * Closes the page's loading dialog on every answer. HTTP 401 broadcasts "action_logout"; other
 * errors go to customErrorHandler, which shows the message.
 */
public abstract class SimpleResourceObserver<T> extends ResourceObserver<T> {
    private CommonFragment mFragment;
    private Context mContext;

    public SimpleResourceObserver(CommonFragment fragment) {
        mFragment = fragment;
    }

    public SimpleResourceObserver(Activity activity) {
        mContext = activity;
    }

    public abstract void onSuccess(T t);

    @Override
    public void onNext(T t) {
        // The dialog closes before onSuccess, so onSuccess may open a new one.
        closeLoading();
        onSuccess(t);
    }

    @Override
    public void onError(Throwable e) {
        closeLoading();
        if (e instanceof HttpException) {
            HttpException http = (HttpException) e;
            // A 401 only sends the logout broadcast; no toast is shown.
            if (http.code() == 401) {
                LocalBroadcastManager.getInstance(Spirit.applicationContext).sendBroadcast(new Intent("action_logout"));
            } else {
                customErrorHandler(http.code(), http.message());
            }
        } else {
            // -1 marks any failure that is not an HTTP error response, such as an I/O error.
            customErrorHandler(-1, e.getMessage());
        }
    }

    @Override
    public void onComplete() {
    }

    protected void customErrorHandler(int errorCode, String message) {
        // The fragment's context is null once it is detached, and the Activity constructor leaves
        // mFragment null; either gap falls back to the application context.
        Context context = mFragment != null ? mFragment.getContext() : mContext;
        if (message != null) {
            Toast.makeText(context != null ? context : Spirit.applicationContext, message, Toast.LENGTH_SHORT).show();
        }
    }

    private void closeLoading() {
        // Only the fragment constructor sets mFragment, so observers built with an Activity close
        // no dialog.
        if (mFragment != null) {
            mFragment.closeLoadingDialog();
        }
    }
}
