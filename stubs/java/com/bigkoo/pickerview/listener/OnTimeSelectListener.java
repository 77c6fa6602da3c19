/* Stand-in for the PickerView library's OnTimeSelectListener (not served): gets the picked date and the view passed to show. */
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {
    void onTimeSelect(Date date, View v);
}
