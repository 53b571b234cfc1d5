/*
 * Draws an image recolored by a color-state tint. The constructors read the tint from XML
 * attributes and apply its current state color as a color filter in the tint mode. setTint
 * replaces both at runtime, and drawable state changes reapply the filter so a stateful tint
 * follows states such as pressed.
 */
package com.solretia.son;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An {@link ImageView}-derived view with customizable tinting.
 */

public class TintableImageView extends ImageView {

    private ColorStateList tint;
    /**
     * Blend mode used with the tint color; SRC_IN unless setTint supplies another.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.loadAttributes(context, attrs, defStyle);
    }

    /**
     * A null context, or a missing resource caught below, leaves the view untinted.
     */
    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        if (context == null) {
            return;
        }

        try {
            TintTypedArray attributes = TintTypedArray.obtainStyledAttributes(context, attrs,
                    AppResources.Styleable.TintableImageView, defStyle, 0);

            // Get the tint color.
            int drawableId = attributes.getResourceId(0, 0);
            // Attribute index 0 may hold a color resource reference, resolved through AppCompat so
            // selectors load; otherwise it is read as an inline color.
            if (drawableId != 0) {
                tint = AppCompatResources.getColorStateList(context, drawableId);
            } else {
                tint = attributes.getColorStateList(0);
            }

            attributes.recycle();
            applyTint();
        } catch (Resources.NotFoundException e) {
        }
    }

    private void applyTint() {
        if (tint != null) {
            // Picks the color for the current drawable state, falling back to 0 when no state
            // matches.
            this.setColorFilter(tint.getColorForState(this.getDrawableState(), 0), tintMode);
        }
    }

    /**
     * Sets the tint color and mode, or clears the color filter if the tint is null.
     *
     * @param tint the tint color to apply
     * @param tintMode the tint mode
     */
    public final void setTint(ColorStateList tint, PorterDuff.Mode tintMode) {
        this.tint = tint;
        this.tintMode = tintMode;
        if (tint != null) {
            super.setColorFilter(tint.getColorForState(this.getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            // A null tint removes the filter here, whereas applyTint would leave the old filter in
            // place.
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only stateful tints need reapplying, because a single color gives the same filter in
        // every state.
        if (tint != null && tint.isStateful()) {
            applyTint();
        }
    }

}
