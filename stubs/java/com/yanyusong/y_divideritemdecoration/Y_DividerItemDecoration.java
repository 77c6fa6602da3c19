/* Stand-in for the Y_DividerItemDecoration library (not served): spaces each item by the divider the subclass
   returns for its position and paints the side lines in their colours. */
package com.yanyusong.y_divideritemdecoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * For each item, getItemOffsets reserves each side's dp width times density, and onDraw fills that
 * gap with the side's colour, trimmed by its paddings; null sides take no space.
 */
public abstract class Y_DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final float density;
    private final Paint paint = new Paint();

    public Y_DividerItemDecoration(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public abstract Y_Divider getDivider(int itemPosition);

    private int px(Y_Divider.SideLine line) {
        return line == null ? 0 : (int) (line.widthDp * density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        Y_Divider d = getDivider(parent.getChildAdapterPosition(view));
        outRect.set(px(d.left), px(d.top), px(d.right), px(d.bottom));
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            Y_Divider d = getDivider(parent.getChildAdapterPosition(child));
            int l = child.getLeft();
            int t = child.getTop();
            int r = child.getRight();
            int b = child.getBottom();
            draw(c, d.left, l - px(d.left), t, l, b, false);
            draw(c, d.top, l, t - px(d.top), r, t, true);
            draw(c, d.right, r, t, r + px(d.right), b, false);
            draw(c, d.bottom, l, b, r, b + px(d.bottom), true);
        }
    }

    private void draw(Canvas c, Y_Divider.SideLine line, int l, int t, int r, int b, boolean horizontal) {
        if (line == null) {
            return;
        }
        int start = (int) (line.startPaddingDp * density);
        int end = (int) (line.endPaddingDp * density);
        paint.setColor(line.color);
        if (horizontal) {
            c.drawRect(l + start, t, r - end, b, paint);
        } else {
            c.drawRect(l, t + start, r, b - end, paint);
        }
    }
}
