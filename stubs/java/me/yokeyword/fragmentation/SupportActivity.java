/* Stand-in for the Fragmentation library (not served): a back stack of fragments in one container.
   Changes run on the next main-loop turn, as the library's do; loadRootFragment runs at once. */
package me.yokeyword.fragmentation;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

public class SupportActivity extends FragmentActivity {
    private final ArrayList<SupportFragment> mStack = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mContainerId;

    public void loadRootFragment(int containerId, SupportFragment fragment) {
        mContainerId = containerId;
        change(0, fragment);
    }

    public void start(SupportFragment fragment) {
        startFor(null, fragment, 0);
    }

    public void startForResult(SupportFragment fragment, int requestCode) {
        startFor(top(), fragment, requestCode);
    }

    public void startWithPop(final SupportFragment fragment) {
        mHandler.post(() -> change(Math.max(0, mStack.size() - 1), fragment));
    }

    /** Pops everything above the topmost fragment of class target (and it too when includeTarget),
     *  then starts fragment. Nothing is popped when target is not in the stack. */
    public void startWithPopTo(final SupportFragment fragment, final Class<?> target, final boolean includeTarget) {
        mHandler.post(() -> {
            int keep = mStack.size();
            for (int i = mStack.size() - 1; i >= 0; i--) {
                if (mStack.get(i).getClass() == target) {
                    keep = includeTarget ? i : i + 1;
                    break;
                }
            }
            change(keep, fragment);
        });
    }

    /** The top fragment may consume the back press; otherwise the top is popped, or the activity
     *  finishes when only the root is left. */
    @Override
    public void onBackPressed() {
        SupportFragment top = top();
        if (top != null && top.onBackPressedSupport()) {
            return;
        }
        if (mStack.size() > 1) {
            pop();
        } else {
            finish();
        }
    }

    void startFor(SupportFragment target, final SupportFragment fragment, int requestCode) {
        fragment.mResultTarget = target;
        fragment.mRequestCode = requestCode;
        mHandler.post(() -> change(mStack.size(), fragment));
    }

    void pop() {
        mHandler.post(() -> {
            if (mStack.size() > 1) {
                change(mStack.size() - 1, null);
            }
        });
    }

    /** Keeps the bottom `keep` fragments, removes the rest, then adds `add` (if any) on top. */
    private void change(int keep, SupportFragment add) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        List<SupportFragment> removed = new ArrayList<>(mStack.subList(keep, mStack.size()));
        mStack.subList(keep, mStack.size()).clear();
        for (SupportFragment f : removed) {
            ft.remove(f);
        }
        SupportFragment below = top();
        if (add != null) {
            if (below != null) {
                ft.hide(below);
            }
            ft.add(mContainerId, add);
            mStack.add(add);
        } else if (below != null) {
            ft.show(below);
        }
        ft.commitNowAllowingStateLoss();
        for (SupportFragment f : removed) {
            f.setSupportVisible(false);
            if (f.mResultTarget != null && mStack.contains(f.mResultTarget)) {
                f.mResultTarget.onFragmentResult(f.mRequestCode, f.mResultCode, f.mResultData);
            }
        }
        updateVisibility();
    }

    private SupportFragment top() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
    }

    private void updateVisibility() {
        SupportFragment top = top();
        for (SupportFragment f : mStack) {
            if (f != top) {
                f.setSupportVisible(false);
            }
        }
        if (top != null) {
            top.setSupportVisible(top.isResumed());
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        updateVisibility();
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (SupportFragment f : mStack) {
            f.setSupportVisible(false);
        }
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
