/*
 * Gathers the generated R.styleable arrays for TintableImageView and SlidingPanel under short
 * aliases. The private constructors keep both holders from being instantiated.
 */
package com.solretia.son;

/**
 * The attribute arrays that the custom views read from XML, kept under the names they use.
 */
final class AppResources {
    private AppResources() {
    }

    static final class Styleable {
        /** Index 0: the tint colour or colour-state list. */
        static final int[] TintableImageView = R.styleable.TintableImageView;
        /** Index 0: the collapse or expand duration in milliseconds. */
        static final int[] SlidingPanel = R.styleable.SlidingPanel;

        private Styleable() {
        }
    }
}
