package com.mivorio.dev842139.app1074899;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Extended ImageView that resizes itself to match the aspect ratio of the drawable that it contains
 */
public class AspectRatioImageView extends ImageView {
    /**
     * The two flags come from bits of the aspectRatioFit attribute. Bit 1 fits the width, bit
     * 2 fits the height, and both set fits inside the available box.
     */
    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    private final double widthRatio, heightRatio;
    private final int parentViewId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                defStyle, 0);
        // Use width ratio?
        useWidthRatio = ((a.getInt(R.styleable.AspectRatioImageView_aspectRatioFit, 0) & 1) == 1);

        // Use height ratio?
        useHeightRatio = ((a.getInt(R.styleable.AspectRatioImageView_aspectRatioFit, 0) & 2) == 2);

        // -1 means no limiting ancestor. The ancestor search in onMeasure runs only when an id is
        // set.
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_limitToParent, -1);
        // Ratios default to 1. With both at 1 the ancestor limit is skipped even when parentViewId
        // is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        // All attribute values are copied into final fields before the TypedArray is recycled,
        // because it must not be read afterwards.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get modes (EXACTLY/AT_MOST/UNSPECIFIED) and sizes
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Sum padding
        int hPadding = (getPaddingLeft() + getPaddingRight());
        int vPadding = (getPaddingTop() + getPaddingBottom());

        // Use provided dimensions
        double parentWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        // Space left for the drawable after padding. It can go negative when the padding is larger
        // than the spec size.
        double parentHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        // If parentViewId is set and either widthRatio or heightRatio is not 1 then limit the size to the parent's
        if (((parentViewId != -1) && (widthRatio != 1 || heightRatio != 1))) {
            View parent = getParent() instanceof View ? (View) getParent() : null;

            // Walk up the view tree until a view with parentViewId is found or there are no more
            // parents; the window root's parent is not a View and ends the walk. Only the first
            // match is used.
            while (true) {
                if (parent == null) {
                    break;
                }

                int parentId = parent.getId();

                if (parentId == parentViewId) {
                    ViewGroup.LayoutParams parentParams = parent.getLayoutParams();

                    if (parentParams != null) {
                        // A positive layout width is treated as fixed. MATCH_PARENT, WRAP_CONTENT
                        // and 0 fall back to the measured width, which may be left over from an
                        // earlier layout pass.
                        double parentParamsWidth = parentParams.width > 0 ? parentParams.width :
                                parent.getMeasuredWidth();

                        // Example: ancestor 400 px wide, widthRatio 0.5 and 20 px padding gives
                        // maxWidth 180.
                        double maxWidth = (parentParamsWidth * widthRatio) - hPadding;

                        double parentParamsHeight = parentParams.height > 0 ? parentParams.height :
                                parent.getMeasuredHeight();

                        double maxHeight = (parentParamsHeight * heightRatio) - vPadding;

                        // The limit only shrinks the space, and a non-positive limit is ignored.
                        if (maxWidth > 0 && parentWidth > maxWidth) {
                            parentWidth = maxWidth;
                        }
                        if (maxHeight > 0 && parentHeight > maxHeight) {
                            parentHeight = maxHeight;
                        }
                    }

                    break;
                } else {
                    parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
                }
            }
        }

        // Ascertain image dimensions - if aspect ratio is supported, set our
        // dimensions to match that of the drawable we are wrapping
        Drawable d = getDrawable();

        if (d == null) {
            // Default super behaviour
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (useWidthRatio && useHeightRatio) {
            double intrinsicWidth = d.getIntrinsicWidth();
            double intrinsicHeight = d.getIntrinsicHeight();

            // Drawables with no intrinsic size report -1, so measuring is left to ImageView.
            if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
                // Default super behaviour
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // Aspect Ratio that fits into width/height
                double thumbScale = Math.min(Math.abs(parentWidth / intrinsicWidth),
                        Math.abs(parentHeight / intrinsicHeight));
                // Adding 0.5 before the int cast rounds non-negative sizes to the nearest pixel.
                double thumbWidth = intrinsicWidth * thumbScale + 0.5;
                double thumbHeight = intrinsicHeight * thumbScale + 0.5;
                super.onMeasure(MeasureSpec.makeMeasureSpec((int) thumbWidth + hPadding,
                                MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) thumbHeight + vPadding, MeasureSpec
                                .EXACTLY));
            }
        } else if (useWidthRatio) {
            double intrinsicWidth = d.getIntrinsicWidth();

            if (intrinsicWidth <= 0) {
                // Default super behaviour
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // Aspect Ratio that fits into width
                double intrinsicHeight = d.getIntrinsicHeight();
                // Only the height is forced; the incoming width spec is passed through. Example:
                // width 200 and a 400x300 drawable give 150.5, cast to 150.
                double thumbHeight = (parentWidth * intrinsicHeight / intrinsicWidth + 0.5);
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) thumbHeight +
                                vPadding,
                        MeasureSpec.EXACTLY));
            }
        } else if (useHeightRatio) {
            double intrinsicHeight = d.getIntrinsicHeight();
            if (intrinsicHeight <= 0) {
                // Default super behaviour
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // Aspect Ratio that fits into height
                double intrinsicWidth = d.getIntrinsicWidth();
                // Only the width is forced; the incoming height spec is passed through. Example:
                // height 300 and a 400x300 drawable give 400.5, cast to 400.
                double thumbWidth = (parentHeight * intrinsicWidth / intrinsicHeight + 0.5);
                super.onMeasure(MeasureSpec.makeMeasureSpec((int) thumbWidth + hPadding,
                                MeasureSpec.EXACTLY),
                        heightMeasureSpec);
            }
        } else {
            // Default super behaviour
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
