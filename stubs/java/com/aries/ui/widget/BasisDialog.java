/* Stand-in for the UIWidget library's BasisDialog (not served): a plain dialog with a chained dim setter. */
package com.aries.ui.widget;

import android.app.Dialog;
import android.content.Context;

public class BasisDialog<T extends BasisDialog<T>> extends Dialog {
    public BasisDialog(Context context) {
        super(context);
    }

    @SuppressWarnings("unchecked")
    public T setDimAmount(float amount) {
        getWindow().setDimAmount(amount);
        return (T) this;
    }
}
