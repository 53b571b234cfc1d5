package com.solretia.son;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * A {@link LinearLayout}-derived view that provides a collapsible panel.
 */

public class SlidingPanel extends LinearLayout {

    /** The amount of time it takes for the panel to collapse or expand. */
    private int duration = 300;
    /** Whether the panel is in the collapsed state or expanded state. */
    private boolean collapsed = false;
    /**
     * The fade {@link android.view.animation.Animation} to apply to the
     * panel when the {@link SlidingPanel} collapses/expands.
     */
    private Animation fadeAnimation = null;

    /** Minimal constructor used when inflating from XML. */
    public SlidingPanel(Context context, AttributeSet attrs) {
        // The panel starts expanded; collapsed is not read from XML here.
        super(context, attrs);
        // Reads attribute index 0 of the SlidingPanel styleable as the duration in milliseconds,
        // falling back to 300 when it is absent.
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                AppResources.Styleable.SlidingPanel, 0, 0);
        // set the animation duration, in milliseconds, given in XML
        duration = typedArray.getInt(0, 300);
        // Recycled straight after the read, so the array must not be used past this point.
        typedArray.recycle();
        // Loaded once per view and kept for every collapse or expand.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Saves the visibility property associated with this view.
     */
    static class SavedState extends BaseSavedState {
        /** The visibility of the {@link SlidingPanel}. */
        int visibility;

        /** Constructor called from {@link #CREATOR}. */
        private SavedState(Parcel out) {
            // The superclass state is read before visibility; this order must match writeToParcel.
            super(out);
            visibility = out.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Writes the superclass state first, then visibility, the order the Parcel constructor
            // reads them back.
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /** Required field that makes Parcelables from a Parcel. */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

    /** Defines what to do when the panel finished collapsing or expanding. */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        // Runs when any animation using this listener ends, so the panel becomes GONE after both
        // collapse and expand.
        public void onAnimationEnd(Animation animation) {
            // set the visibility to GONE after the panel has disappeared
            setVisibility(View.GONE);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }

    };

}
