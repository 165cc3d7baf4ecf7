/*
 * Pads list items so the first gets a leading and a trailing gap and the rest only a trailing one,
 * giving equal gaps between items and at both ends.
 */
package com.gartalin.eiq.utils;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A gap before the first item and after every item of a list laid out in orientation
 * (RecyclerView.HORIZONTAL or VERTICAL).
 */
public class LinearSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;
    private final int orientation;

    public LinearSpacingItemDecoration(Context context, int spacingDp, int orientation) {
        this.spacing = UITools.dp2px(context, spacingDp);
        this.orientation = orientation;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // NO_POSITION is not 0, so an item that is being removed gets only the trailing gap.
        boolean first = parent.getChildAdapterPosition(view) == 0;
        if (orientation == RecyclerView.HORIZONTAL) {
            outRect.left = first ? spacing : 0;
            outRect.right = spacing;
        } else {
            outRect.top = first ? spacing : 0;
            outRect.bottom = spacing;
        }
    }
}
