/* Stand-in for the PickerView library's OnTimeSelectChangeListener (not served): told of each wheel change. */
package com.bigkoo.pickerview.listener;

import java.util.Date;

public interface OnTimeSelectChangeListener {
    void onTimeSelectChanged(Date date);
}
