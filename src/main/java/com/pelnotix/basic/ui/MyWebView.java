/*
 * WebView subclass that sorts each scroll into page end, page top or plain scroll for one
 * listener.
 */
package com.pelnotix.basic.ui;

import android.content.Context;
import android.webkit.WebView;

/** A WebView that tells its listener when a scroll reaches the page end or the top. */
public class MyWebView extends WebView {
    private OnScrollChangeListener mListener;

    public MyWebView(Context context) {
        super(context);
    }

    public void setOnScrollChangeListener(OnScrollChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mListener == null) {
            return;
        }
        // Content height times scale gives the on-screen content height, and being within 1 px of
        // the visible bottom counts as the end. E.g. 1000 x 2 = 2000, height 800, t 1199: 2000 -
        // 1999 = 1, so onPageEnd.
        if (getContentHeight() * getScale() - (getHeight() + t) <= 1) {
            mListener.onPageEnd(l, t, oldl, oldt);
        } else if (t == 0) {
            mListener.onPageTop(l, t, oldl, oldt);
        } else {
            mListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    public interface OnScrollChangeListener {
        void onPageEnd(int l, int t, int oldl, int oldt);

        void onPageTop(int l, int t, int oldl, int oldt);

        void onScrollChanged(int l, int t, int oldl, int oldt);
    }
}
