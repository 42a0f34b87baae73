/*
 * Checks the app's custom views under Robolectric with hand-built attribute sets and fixed measure
 * specs. AspectRatioImageView is measured against a drawable of known size, alone, inside a sized
 * ancestor, and with an ancestor id missing from the window. SelectiveDividerItemDecoration is
 * driven by hand over a four-item RecyclerView: offsets are read per child, and the drawn bounds
 * are read back from a divider drawable injected by reflection. SlidingPanel's end listener and
 * DetachingRecyclerView's detach behaviour are each checked in one step.
 */
package com.mivorio.dev842139.app1074899;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * A shape drawable only reports the intrinsic size set here, which is what the views size
     * against.
     */
    private static ShapeDrawable box(int width, int height) {
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(width);
        d.setIntrinsicHeight(height);
        return d;
    }

    @Test
    public void aspectRatioImageViewSizesToItsDrawable() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioFit, "1").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(box(400, 300));
        // Width 200 is fixed and the drawable is 400 by 300. Keeping 4:3 gives 200 × 300 / 400 =
        // 150 high, well under the 1000 limit.
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewFitsInsideItsLimitingAncestor() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioFit, "3")
                .addAttribute(R.attr.limitToParent, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5").build();
        // The ancestor is 400 wide and widthRatio is 0.5, so the view is expected at 200 wide. The
        // 400 by 200 drawable then gives 100 high, even though the specs would allow 1000.
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ancestor.addView(view);
        view.setImageDrawable(box(400, 200));
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewWithoutItsLimitingAncestorInTheWindowKeepsItsSpace() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioFit, "1")
                .addAttribute(R.attr.limitToParent, "@android:id/button1")
                .addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(box(400, 300));
        // button1 is not in this window, so the limit cannot apply. The view keeps its 200 width
        // and 4:3 height of 150.
        activity.setContentView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void slidingPanelHidesWhenItsAnimationEnds() {
        SlidingPanel panel = new SlidingPanel(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "100").build());
        // The listener is called directly with a null animator, so it must not use its argument.
        panel.hideOnEndListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }

    /**
     * Only the holder at adapter position 2 opts into a divider; the others return false.
     */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerItem {
        Holder(View v) {
            super(v);
        }

        @Override
        public boolean hasDivider() {
            return getAdapterPosition() == 2;
        }
    }

    /**
     * Builds four 50 by 50 items in a 400 by 400 list and measures and lays it out, so all four
     * children exist. The decoration is never added to the list, so children sit at 0, 50, 100 and
     * 150 with no offsets.
     */
    private RecyclerView list(RecyclerView rv, int orientation) {
        rv.setLayoutManager(new LinearLayoutManager(activity, orientation, false));
        rv.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int type) {
                View v = new View(activity);
                v.setLayoutParams(new RecyclerView.LayoutParams(50, 50));
                return new Holder(v);
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 4;
            }
        });
        activity.setContentView(rv, new ViewGroup.LayoutParams(400, 400));
        rv.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 400, 400);
        return rv;
    }

    @Test
    public void dividerOffsetsOnlyForOptedInHoldersAndSpacingAtTheEnds() {
        RecyclerView rv = list(new RecyclerView(activity), LinearLayoutManager.VERTICAL);
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        Rect[] out = new Rect[4];
        for (int i = 0; i < 4; i++) {
            out[i] = new Rect();
            // A null state is passed, so getItemOffsets must work without one.
            decoration.getItemOffsets(out[i], rv.getChildAt(i), rv, null);
        }
        // The first item gets nothing and the second gets padding on top. The opted-in third gets
        // at least padding, and the last gets padding below.
        assertEquals(new Rect(), out[0]);
        assertEquals(new Rect(0, padding, 0, 0), out[1]);
        assertTrue(out[2].top >= padding);
        assertEquals(new Rect(0, 0, 0, padding), out[3]);
    }

    /** The bounds a divider of this size is drawn at, in a list of this orientation. */
    private Rect drawnDivider(int orientation, ShapeDrawable divider) throws Exception {
        RecyclerView rv = list(new RecyclerView(activity), orientation);
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, orientation);
        // Replaces the private divider field so the test knows the drawable's size, then reads the
        // bounds onDraw last set on it.
        Field field = SelectiveDividerItemDecoration.class.getDeclaredField("divider");
        field.setAccessible(true);
        field.set(decoration, divider);
        decoration.onDraw(new Canvas(), rv, null);
        return divider.getBounds();
    }

    @Test
    public void verticalDividerIsDrawnInTheGapAboveItsItem() throws Exception {
        // The opted-in item at position 2 starts at y = 100. A divider 3 high ends there, so it
        // spans 97 to 100 across the full 400 width.
        assertEquals(new Rect(0, 97, 400, 100), drawnDivider(LinearLayoutManager.VERTICAL, box(1, 3)));
    }

    @Test
    public void horizontalDividerIsAsWideAsTheDrawable() throws Exception {
        // A 7-wide drawable gives bounds 7 wide, whatever the item size.
        assertEquals(7, drawnDivider(LinearLayoutManager.HORIZONTAL, box(7, 1)).width());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterOnDetach() {
        RecyclerView rv = list(new DetachingRecyclerView(activity), LinearLayoutManager.VERTICAL);
        // Removing the list from its parent detaches it from the window, which must clear the
        // adapter.
        assertNotNull(rv.getAdapter());
        ((ViewGroup) rv.getParent()).removeView(rv);
        assertNull(rv.getAdapter());
    }
}
