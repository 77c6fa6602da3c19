/* Stand-in for the XPopup library (not served): a plain confirm dialog whose confirm button runs the listener. */
package com.lxj.xpopup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class XPopup {
    public interface OnConfirmListener {
        void onConfirm();
    }

    private final Context context;

    private XPopup(Context context) {
        this.context = context;
    }

    public static XPopup get(Context context) {
        return new XPopup(context);
    }

    /** Returns the dialog unshown; the caller shows it. */
    public AlertDialog asConfirm(String title, String content, final OnConfirmListener listener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(content)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirm();
                    }
                })
                .create();
    }
}
