/*
 * Sizes an image view so its drawable keeps its intrinsic aspect ratio, using flags and ratios
 * read once from XML attributes in the constructor. onMeasure first takes the spec sizes minus
 * padding as bounds and may shrink them to a fraction of a chosen ancestor's size. It then fits
 * the drawable inside both bounds, derives height from the width bound, or derives width from the
 * height bound. With no drawable, a nonpositive intrinsic size or no flag set, ImageView's own
 * measuring is used.
 */
package com.velraren.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An aspect ratio preserving image view.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Scale height to fit given width
     */
    private final boolean scaleHeightToWidth;

    /**
     * Scale width to fit given height
     */
    private final boolean scaleWidthToHeight;

    /**
     * Selected parent view ID
     */
    private final int parentViewId;

    /**
     * Width ratio of the maximum available space for parent view
     */
    private final double widthRatio;
    /**
     * Height ratio of the maximum available space for parent view
     */
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, ViewAttrs.Styleable.AspectRatioImageView, defStyle, 0);

        // Attribute 0 is a bit mask: bit 0x01 sets height-from-width and bit 0x02 sets
        // width-from-height, so a value of 3 sets both and selects fit mode in onMeasure.
        scaleHeightToWidth = (a.getInt(0, 0) & 0x01) == 0x01;
        scaleWidthToHeight = (a.getInt(0, 0) & 0x02) == 0x02;
        // A result of -1 means no ancestor id was given, which turns off the ancestor lookup in
        // onMeasure.
        parentViewId = a.getResourceId(2, -1);
        // Both ratios default to 1, and when both stay 1 the ancestor lookup is skipped even if an
        // id is set.
        widthRatio = a.getFloat(3, 1);
        heightRatio = a.getFloat(1, 1);
        a.recycle();
    }

    /**
     * Measures the view at the largest size that keeps the drawable's aspect ratio
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int padHorizontal = getPaddingLeft() + getPaddingRight();
        final int padVertical = getPaddingTop() + getPaddingBottom();

        // The bounds start from the spec size whatever the spec mode is.
        double extraMaxWidth = (double) MeasureSpec.getSize(widthMeasureSpec) - padHorizontal;
        double extraMaxHeight = (double) MeasureSpec.getSize(heightMeasureSpec) - padVertical;

        if (parentViewId != -1 && !(widthRatio == 1 && heightRatio == 1)) {
            View v = (View) getParent();
            // Walks up from the direct parent and stops at the first view whose id matches, or
            // when there is no parent left.
            while (v != null) {
                if (v.getId() == parentViewId) {
                    final ViewGroup.LayoutParams params = v.getLayoutParams();
                    if (params != null) {
                        // A positive layout width wins, while MATCH_PARENT and WRAP_CONTENT are
                        // negative and fall back to the ancestor's last measured width.
                        final double computedWidth = params.width > 0 ? params.width : v.getMeasuredWidth();

                        final double w = (computedWidth * widthRatio) - padHorizontal;
                        final double h = (params.height > 0 ? (params.height * heightRatio) : (v.getMeasuredHeight() * heightRatio)) - padVertical;

                        // The bound can only shrink, and nonpositive results are ignored. For
                        // example, ancestor width 1000, ratio 0.5 and padding 20 give w = 480,
                        // which replaces a bound of 700.
                        if (w > 0.0 && extraMaxWidth > w) {
                            extraMaxWidth = w;
                        }
                        if (h > 0.0 && extraMaxHeight > h) {
                            extraMaxHeight = h;
                        }
                    }
                    // The search ends at the first match even when that view has no layout params.
                    break;
                }
                v = (View) v.getParent();
            }
        }

        final Drawable d = getDrawable();

        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            if (scaleHeightToWidth && scaleWidthToHeight) {
                final double fitWidth = (double) d.getIntrinsicWidth();
                final double fitHeight = (double) d.getIntrinsicHeight();
                if (fitWidth > 0 && fitHeight > 0) {

                    // With a 400x300 bound and a 200x100 drawable the ratios are 2 and 3. The
                    // smaller one, 2, gives 400x200 plus padding, and both sizes are set EXACTLY.
                    final double deviceRatioX = Math.abs(extraMaxWidth / fitWidth);
                    final double deviceRatioY = Math.abs(extraMaxHeight / fitHeight);

                    final double ratio = Math.min(deviceRatioX, deviceRatioY);

                    final double scaledWidth = fitWidth * ratio;
                    final double scaledHeight = fitHeight * ratio;

                    // Adding 0.5 before the int cast rounds non-negative sizes to the nearest
                    // pixel.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (scaledWidth + 0.5) + padHorizontal, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (scaledHeight + 0.5) + padVertical, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (scaleHeightToWidth) {
                final double dWidth = (double) d.getIntrinsicWidth();

                if (dWidth > 0) {
                    final double dHeight = (double) d.getIntrinsicHeight();
                    // Bound width times the drawable's height/width ratio, plus vertical padding.
                    // For example, 400 * 100 / 200 + 0 = 200.
                    final int height = (int) (extraMaxWidth * dHeight / dWidth + 0.5) + padVertical;
                    // The width spec is passed on unchanged, so only the height is forced.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (scaleWidthToHeight) {
                final double dHeight = (double) d.getIntrinsicHeight();

                if (dHeight > 0) {
                    final double dWidth = (double) d.getIntrinsicWidth();
                    // This mirrors the height case. A 300 height bound and a 200x100 drawable give
                    // 300 * 200 / 100 = 600, plus horizontal padding.
                    final int width = (int) (extraMaxHeight * dWidth / dHeight + 0.5) + padHorizontal;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
