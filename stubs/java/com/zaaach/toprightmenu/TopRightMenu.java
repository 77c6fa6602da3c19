/* Stand-in for the TopRightMenu library (not served): a popup window listing rows of icon and text. */
package com.zaaach.toprightmenu;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Setters record options, items and the listener (width and height go straight to the popup);
 * showAsDropDown builds a row per item, icon only when showIcon, sets the animation only when
 * needAnimationStyle is on and the style is not -1, dims the window to 0.7 when asked, and shows
 * the popup. A row tap dismisses before reporting its position; any dismissal restores alpha 1.
 */
public class TopRightMenu {
    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position);
    }

    private final Activity activity;
    private final PopupWindow popup;
    private final List<MenuItem> items = new ArrayList<>();
    private boolean showIcon = true;
    private boolean dimBackground = true;
    private boolean needAnimationStyle = true;
    private int animationStyle = -1;
    private OnMenuItemClickListener listener;

    public TopRightMenu(Activity activity) {
        this.activity = activity;
        popup = new PopupWindow(activity);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setAlpha(1f);
            }
        });
    }

    public TopRightMenu setHeight(int height) {
        popup.setHeight(height);
        return this;
    }

    public TopRightMenu setWidth(int width) {
        popup.setWidth(width);
        return this;
    }

    public TopRightMenu showIcon(boolean show) {
        showIcon = show;
        return this;
    }

    public TopRightMenu dimBackground(boolean dim) {
        dimBackground = dim;
        return this;
    }

    public TopRightMenu needAnimationStyle(boolean need) {
        needAnimationStyle = need;
        return this;
    }

    public TopRightMenu setAnimationStyle(int style) {
        animationStyle = style;
        return this;
    }

    public TopRightMenu addMenuList(List<MenuItem> list) {
        items.addAll(list);
        return this;
    }

    public TopRightMenu setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    public TopRightMenu showAsDropDown(View anchor, int xoff, int yoff) {
        float density = activity.getResources().getDisplayMetrics().density;
        int pad = (int) (12 * density);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            if (showIcon) {
                ImageView icon = new ImageView(activity);
                icon.setImageResource(items.get(i).icon);
                row.addView(icon, new LinearLayout.LayoutParams((int) (24 * density), (int) (24 * density)));
            }
            TextView text = new TextView(activity);
            text.setText(items.get(i).text);
            text.setTextColor(Color.BLACK);
            text.setPadding(pad, 0, 0, 0);
            row.addView(text);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                    if (listener != null) {
                        listener.onMenuItemClick(position);
                    }
                }
            });
            list.addView(row);
        }
        popup.setContentView(list);
        if (needAnimationStyle && animationStyle != -1) {
            popup.setAnimationStyle(animationStyle);
        }
        if (dimBackground) {
            setAlpha(0.7f);
        }
        popup.showAsDropDown(anchor, xoff, yoff);
        return this;
    }

    private void setAlpha(float alpha) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = alpha;
        activity.getWindow().setAttributes(params);
    }
}
