/* Stand-in for the refresh-layout library's SmartRefreshLayout (not served): pull down at the top to refresh,
   scroll the list to its end to load more; a thin progress bar shows while either runs. */
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends FrameLayout {
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private ProgressBar refreshBar;
    private ProgressBar loadMoreBar;
    private View content;
    private View scrollTarget;
    private boolean refreshing;
    private boolean loading;
    private float downY;
    private float pull;

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        content = getChildAt(0);
        RecyclerView list = findList(this);
        scrollTarget = list != null ? list : content;
        if (list != null) {
            list.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Load more starts only when the list is scrolled down onto its end; a list
                    // too short to scroll never loads more, as there is no pull-up footer gesture
                    // like the library's.
                    if (dy > 0 && !recyclerView.canScrollVertically(1)) {
                        loadMore();
                    }
                }
            });
        }
        refreshBar = addBar(Gravity.TOP);
        loadMoreBar = addBar(Gravity.BOTTOM);
    }

    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private ProgressBar addBar(int gravity) {
        ProgressBar bar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(true);
        bar.setVisibility(GONE);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, gravity));
        return bar;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    /** Starts a refresh at once, as if the user had pulled the list down. */
    public void autoRefresh() {
        if (refreshing || refreshListener == null) {
            return;
        }
        refreshing = true;
        showBar(refreshBar, true);
        refreshListener.onRefresh(this);
    }

    public void finishRefresh() {
        refreshing = false;
        showBar(refreshBar, false);
    }

    public void finishLoadMore() {
        loading = false;
        showBar(loadMoreBar, false);
    }

    private void loadMore() {
        if (loading || refreshing || loadMoreListener == null) {
            return;
        }
        loading = true;
        showBar(loadMoreBar, true);
        loadMoreListener.onLoadMore(this);
    }

    private static void showBar(ProgressBar bar, boolean show) {
        if (bar != null) {
            bar.setVisibility(show ? VISIBLE : GONE);
        }
    }

    private boolean atTop() {
        return scrollTarget != null && !scrollTarget.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            pull = 0;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            return !refreshing && event.getY() - downY > 8 * getResources().getDisplayMetrics().density && atTop();
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                pull = Math.max(0, (event.getY() - downY) / 2);
                if (content != null) {
                    content.setTranslationY(pull);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (content != null) {
                    // The content jumps straight back and no header stays open during the refresh;
                    // the library animates the return and holds its header in view until
                    // finishRefresh.
                    content.setTranslationY(0);
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP && pull > 48 * getResources().getDisplayMetrics().density) {
                    autoRefresh();
                }
                pull = 0;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
