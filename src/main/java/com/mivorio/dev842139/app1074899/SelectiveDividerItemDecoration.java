/*
 * Reserves space for a list divider in front of each item whose ViewHolder opts in, and draws that
 * divider there. It also adds extra spacing before the first content item and after the last one.
 * The constructor reads the theme's listDivider drawable and checks the orientation.
 * getItemOffsets and onDraw both skip position 0 and ask shouldDraw, so a divider is only painted
 * into a gap that was reserved for it. shouldDraw asks a DividerItem holder, or falls back to
 * defaultDivider.
 */
package com.mivorio.dev842139.app1074899;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    // interface for any ViewHolder in RecyclerView that wants to choose whether a divider is drawn
    public interface DividerItem {
        /**
         * Returning true makes this item get a leading gap of divider size plus basePadding, with
         * the divider drawn in it; returning false leaves only the edge spacing.
         */
        public boolean hasDivider();
    }

    private Drawable divider;
    /**
     * Decides for holders that don't implement DividerItem; nothing here assigns it, so it keeps
     * Java's default of false.
     */
    private boolean defaultDivider;
    private int orientation;
    /**
     * The constructor sets this to true, so position 0 is treated as a header and position 1 gets
     * the leading spacing.
     */
    private boolean hasHeader;
    private int basePadding;
    private int spacing;

    /**
     * Default divider will be used
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.hasHeader = true;

        // basePadding is added in front of every divider, and spacing is added at the list's two
        // ends; both start from the same dimension.
        this.basePadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        this.spacing = this.basePadding;
    }

    private boolean shouldDraw(View child, RecyclerView parent) {
        boolean result;

        RecyclerView.ViewHolder vh = parent.getChildViewHolder(child);
        if (vh instanceof DividerItem) {
            result = (((DividerItem) vh).hasDivider());
        } else {
            result = defaultDivider;
        }

        return result;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int position = parent.getChildLayoutPosition(view);
        int itemCount = parent.getAdapter().getItemCount();
        // Example: with a header, extraTop is 1, so in a list of 10 items position 1 gets top
        // spacing and position 9 gets bottom spacing.
        int extraTop = this.hasHeader ? 1 : 0;

        int top = 0;
        int bottom = 0;
        // When the only content item is also the last one, this branch wins, so it gets top
        // spacing but no bottom spacing.
        if (position == extraTop) {
            top = this.spacing;
            bottom = 0;
        } else if (position == itemCount - 1) {
            top = 0;
            bottom = this.spacing;
        }

        // Example, vertical, with divider height 2 and spacing and basePadding both 16: position 1
        // opting in gets top 16 + 16, then a top inset of 34.
        if (position > 0 && shouldDraw(view, parent)) {
            top += this.basePadding;
            if (this.orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, this.divider.getIntrinsicHeight() + top, 0, bottom);
            } else {
                // Horizontally, the same leading and trailing amounts go to the left and right
                // insets.
                outRect.set(this.divider.getIntrinsicWidth() + top, 0, bottom, 0);
            }
        } else {
            if (this.orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, top, 0, bottom);
            } else {
                outRect.set(top, 0, bottom, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (this.orientation == LinearLayoutManager.VERTICAL) {
            int dividerLeft = parent.getPaddingLeft();
            // The divider spans the parent's inner width, inside its left and right padding.
            int dividerRight = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            int dividerHeight = this.divider.getIntrinsicHeight();

            // As in getItemOffsets, position 0 never gets a divider, whichever child shows it.
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDraw(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding .5f before the int cast rounds the translation, so the divider
                    // follows item animations. For example, 2.6 becomes 3. The divider ends where
                    // the child starts, in the gap getItemOffsets reserved above it.
                    int dividerBottom = (int) (child.getTranslationY() + .5f) + (child.getTop() - params.topMargin);
                    int dividerTop = dividerBottom - dividerHeight;

                    this.divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
                    this.divider.draw(c);
                }
            }
        } else {
            int dividerTop = parent.getPaddingTop();
            int dividerBottom = parent.getHeight() - parent.getPaddingBottom();
            int childCount = parent.getChildCount();
            int dividerWidth = this.divider.getIntrinsicWidth();

            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDraw(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Mirrors the vertical case: the divider ends at the child's left edge minus
                    // its margin, shifted by its rounded X translation.
                    int dividerRight = (int) (child.getTranslationX() + .5f) + (child.getLeft() - params.leftMargin);
                    int dividerLeft = dividerRight - dividerWidth;

                    this.divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
                    this.divider.draw(c);
                }
            }
        }
    }
}
