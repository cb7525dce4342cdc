/*
 * Holds attribute-id arrays for custom views.
 */
package com.velraren.android;

/**
 * Attribute sets read by the app's custom views (declared in res/values/photo.xml).
 */
public class ViewAttrs {

    /**
     * A TypedArray obtained with AspectRatioImageView holds values in this array's order, so
     * reordering the ids changes what each index reads.
     */
    public static class Styleable {

        /**
         * Indexes 0..3: flags (1 = scale height to width, 2 = width to height), height ratio,
         * ancestor view id, width ratio.
         */
        public static final int[] AspectRatioImageView = {
                R.attr.flags, R.attr.heightRatio, R.attr.parentViewId, R.attr.widthRatio
        };
    }
}
