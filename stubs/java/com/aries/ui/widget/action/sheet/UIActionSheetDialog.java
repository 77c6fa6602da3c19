/* Stand-in for the UIWidget library's action sheet (not served): a bottom dialog with one row per item and a cancel row. */
package com.aries.ui.widget.action.sheet;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.aries.ui.widget.BasisDialog;

import java.util.ArrayList;
import java.util.List;

public class UIActionSheetDialog extends BasisDialog<UIActionSheetDialog> {
    public interface OnItemClickListener {
        void onClick(BasisDialog<?> dialog, View itemView, int position);
    }

    UIActionSheetDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public static class ListSheetBuilder {
        private final Context context;
        private final List<CharSequence> items = new ArrayList<>();
        private int itemsTextColor = Color.BLACK;
        private int itemsMinHeight;
        private CharSequence cancel;
        private int cancelMarginTop;
        private int cancelTextColor = Color.BLACK;
        private OnItemClickListener listener;

        public ListSheetBuilder(Context context) {
            this.context = context;
        }

        public ListSheetBuilder addItems(List<? extends CharSequence> list) {
            items.addAll(list);
            return this;
        }

        public ListSheetBuilder setItemsTextColorResource(int colorRes) {
            itemsTextColor = context.getResources().getColor(colorRes);
            return this;
        }

        public ListSheetBuilder setCancel(int textRes) {
            cancel = context.getText(textRes);
            return this;
        }

        public ListSheetBuilder setItemsMinHeight(int height) {
            itemsMinHeight = height;
            return this;
        }

        public ListSheetBuilder setCancelMarginTop(int margin) {
            cancelMarginTop = margin;
            return this;
        }

        public ListSheetBuilder setCancelTextColorResource(int colorRes) {
            cancelTextColor = context.getResources().getColor(colorRes);
            return this;
        }

        public ListSheetBuilder setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
            return this;
        }

        private TextView row(CharSequence text, int color) {
            TextView row = new TextView(context);
            row.setText(text);
            row.setTextColor(color);
            row.setTextSize(16);
            row.setGravity(Gravity.CENTER);
            row.setMinHeight(itemsMinHeight);
            row.setBackgroundColor(Color.WHITE);
            return row;
        }

        public UIActionSheetDialog create() {
            final UIActionSheetDialog dialog = new UIActionSheetDialog(context);
            LinearLayout list = new LinearLayout(context);
            list.setOrientation(LinearLayout.VERTICAL);
            for (int i = 0; i < items.size(); i++) {
                final int position = i;
                TextView row = row(items.get(i), itemsTextColor);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (listener != null) {
                            listener.onClick(dialog, v, position);
                        }
                    }
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.topMargin = i == 0 ? 0 : 1;
                list.addView(row, params);
            }
            ScrollView scroll = new ScrollView(context);
            scroll.addView(list);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.LTGRAY);
            root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            if (cancel != null) {
                TextView row = row(cancel, cancelTextColor);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.topMargin = cancelMarginTop;
                root.addView(row, params);
            }
            dialog.setContentView(root);
            Window window = dialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            return dialog;
        }
    }
}
