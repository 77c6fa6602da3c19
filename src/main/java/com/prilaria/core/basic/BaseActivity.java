/*
 * Base for Fragmentation host activities; subclasses give a layout and two setup hooks that
 * onCreate calls in order.
 */
package com.prilaria.core.basic;

import android.os.Bundle;
import android.view.View;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import me.yokeyword.fragmentation.SupportActivity;

/** Sets the content view, then runs initializedView and initializedData; subscriptions end in onDestroy. */
public abstract class BaseActivity extends SupportActivity implements View.OnClickListener {
    private final CompositeDisposable mDisposables = new CompositeDisposable();

    protected abstract int getLayoutResId();

    protected abstract void initializedView(Bundle savedInstanceState);

    protected abstract void initializedData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initializedView so views can be looked up there; data
        // loads last so it has views to fill.
        setContentView(getLayoutResId());
        initializedView(savedInstanceState);
        initializedData();
    }

    public void addDisposable(Disposable disposable) {
        mDisposables.add(disposable);
    }

    @Override
    protected void onDestroy() {
        // Disposing ends every subscription added with addDisposable, so none calls back into a
        // destroyed activity.
        mDisposables.dispose();
        super.onDestroy();
    }
}
