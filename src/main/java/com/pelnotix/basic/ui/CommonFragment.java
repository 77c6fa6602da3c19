/*
 * Base for Fragmentation pages: subclasses supply a layout id and three setup hooks, and this
 * class calls them in a fixed order once the view is inflated. Navigation goes through the
 * library's start calls. One lazily created progress dialog serves showLoadingDialog and
 * closeLoadingDialog, and Rx subscriptions collect in one CompositeDisposable. onDestroy disposes
 * the subscriptions and dismisses the dialog, so requests still in flight stop calling back into
 * the page.
 */
package com.pelnotix.basic.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gyf.barlibrary.ImmersionBar;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import me.yokeyword.fragmentation.SupportActivity;
import me.yokeyword.fragmentation.SupportFragment;

/**
 * Base page: inflates its layout, then parseArguments, initializedView and initializedData run once
 * the view exists. Subscriptions added with addDisposable end in onDestroy.
 */
public abstract class CommonFragment extends SupportFragment implements View.OnClickListener {
    /**
     * Once it is disposed in onDestroy, RxJava's CompositeDisposable disposes any later add at
     * once, so late subscriptions do not run.
     */
    private final CompositeDisposable mDisposables = new CompositeDisposable();
    private View mRootView;
    private ProgressDialog mLoadingDialog;

    protected abstract int getRootViewLayoutId();

    protected abstract void parseArguments(Bundle extras);

    protected abstract void initializedView(Bundle savedInstanceState);

    protected abstract void initializedData();

    protected boolean isStatusBarDarkFont() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        mRootView = inflater.inflate(getRootViewLayoutId(), container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getArguments() returns null when no bundle was set, so parseArguments must accept null;
        // it runs first so the later hooks can use the parsed values.
        parseArguments(getArguments());
        initializedView(savedInstanceState);
        initializedData();
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        // Runs on every return to view, so each page reapplies its own status-bar font colour.
        ImmersionBar.with(this).statusBarDarkFont(isStatusBarDarkFont()).init();
    }

    public SupportActivity getHostActivity() {
        return _mActivity;
    }

    /** The root view from onCreateView; it stays readable until the fragment is gone. */
    public View requireView() {
        // mRootView is only set in onCreateView, so calling this or findViewById earlier throws.
        if (mRootView == null) {
            throw new IllegalStateException("Fragment " + this + " has no view yet");
        }
        return mRootView;
    }

    public <T extends View> T findViewById(int id) {
        return requireView().findViewById(id);
    }

    public void jump2Page(SupportFragment fragment) {
        start(fragment);
    }

    /** popCurrent: this page leaves the stack as the new one opens. */
    public void jump2Page(SupportFragment fragment, boolean popCurrent) {
        if (popCurrent) {
            startWithPop(fragment);
        } else {
            start(fragment);
        }
    }

    /** Opens the page for a result; this page stays to receive it, so popCurrent is not applied. */
    public void jump2Page(SupportFragment fragment, boolean popCurrent, int requestCode) {
        startForResult(fragment, requestCode);
    }

    public void showLoadingDialog() {
        if (_mActivity == null) {
            return;
        }
        // Created on the first show and reused afterwards.
        if (mLoadingDialog == null) {
            mLoadingDialog = new ProgressDialog(_mActivity);
            mLoadingDialog.setMessage("加载中…");
        }
        mLoadingDialog.show();
    }

    public void closeLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    public void addDisposable(Disposable disposable) {
        mDisposables.add(disposable);
    }

    @Override
    public void onDestroy() {
        mDisposables.dispose();
        closeLoadingDialog();
        super.onDestroy();
    }
}
