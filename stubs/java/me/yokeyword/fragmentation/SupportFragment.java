/* Stand-in for the Fragmentation library (not served): a fragment of the host SupportActivity's back
   stack, with results handed to the fragment that started it when it is popped. */
package me.yokeyword.fragmentation;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public class SupportFragment extends Fragment {
    protected SupportActivity _mActivity;
    SupportFragment mResultTarget;
    int mRequestCode;
    int mResultCode;
    Bundle mResultData;
    private Bundle mSavedState;
    private boolean mVisible;
    private boolean mLazyDone;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _mActivity = (SupportActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSavedState = savedInstanceState;
    }

    void setSupportVisible(boolean visible) {
        if (visible == mVisible) {
            return;
        }
        mVisible = visible;
        if (visible) {
            if (!mLazyDone) {
                mLazyDone = true;
                onLazyInitView(mSavedState);
            }
            onSupportVisible();
        }
    }

    /** Called once, the first time this fragment is shown. */
    public void onLazyInitView(Bundle savedInstanceState) {
    }

    /** Called each time this fragment becomes the shown top of the stack. */
    public void onSupportVisible() {
    }

    /** Return true to consume the back press. */
    public boolean onBackPressedSupport() {
        return false;
    }

    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
    }

    /** Handed to the starter's onFragmentResult when this fragment is popped (default: 0, null). */
    public void setFragmentResult(int resultCode, Bundle bundle) {
        mResultCode = resultCode;
        mResultData = bundle;
    }

    public void start(SupportFragment fragment) {
        _mActivity.start(fragment);
    }

    public void startForResult(SupportFragment fragment, int requestCode) {
        _mActivity.startFor(this, fragment, requestCode);
    }

    public void startWithPop(SupportFragment fragment) {
        _mActivity.startWithPop(fragment);
    }

    public void startWithPopTo(SupportFragment fragment, Class<?> target, boolean includeTarget) {
        _mActivity.startWithPopTo(fragment, target, includeTarget);
    }

    public void pop() {
        _mActivity.pop();
    }
}
