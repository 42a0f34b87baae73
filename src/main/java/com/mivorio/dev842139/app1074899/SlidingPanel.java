/*
 * A LinearLayout that reads an animation duration from its XML attributes and loads a fade
 * animation when it is built. hideOnEndListener sets the panel to GONE when an animation it is
 * attached to finishes. SavedState carries one int through a Parcel, after the base view state.
 */
package com.mivorio.dev842139.app1074899;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean isAnimating = false;
    private Animation animation = null;

    // hides the panel once its animation has finished
    Animation.AnimationListener hideOnEndListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
            // GONE rather than INVISIBLE, so the hidden panel also gives up its layout space.
            SlidingPanel.this.setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }
    };

    //------------------------------------------------------------------------------
    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        //  Define custom attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // When the attribute is absent, it falls back to the same 300 ms as the field initializer.
        duration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        a.recycle();

        // The fade animation is loaded once per panel and kept for reuse.
        this.animation = AnimationUtils.loadAnimation(context, R.anim.fade);

    }
    //------------------------------------------------------------------------------

    static class SavedState extends BaseSavedState {
        int savedValue;

        /**
         * Reads in the same order writeToParcel writes, base state first and then the int; the two
         * orders must stay matched.
         */
        private SavedState(Parcel in) {
            super(in);
            this.savedValue = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.savedValue);
        }

        /**
         * Android recreates a Parcelable through this public static CREATOR, so the name and
         * modifiers are required.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {return new SavedState(in);}
            @Override
            public SavedState[] newArray(int size) { return new SavedState[size]; }
        };
    }

}
