/*
 * Sizes an image view from its drawable's intrinsic proportions while it is being measured. The
 * constructor reads the layout attributes once into final fields. These are the axis flags, an
 * optional ancestor id and two fractions of that ancestor's size. onMeasure may first shrink the
 * available content space to a fraction of that ancestor. It then rewrites one or both measure
 * specs as EXACTLY sizes derived from the drawable's intrinsic width and height, and hands them to
 * ImageView's own measurement. With no drawable, no usable intrinsic size or no flags set, the
 * incoming specs pass through unchanged.
 */
package com.mivorio.dev278432.app601131;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Extension of ImageView that supports maintaining the aspect ratio of its drawable
 * based on its width or height (or both).
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Both flags come from the same int attribute, aspectRatioFlags. A value of 3 sets both, and
     * the drawable is then fitted inside the space.
     */
    private final boolean ratioFromWidth;
    private final boolean ratioFromHeight;
    /**
     * Resource id of the ancestor whose size caps the available space; -1 when the attribute is
     * absent, which turns the cap off.
     */
    private final int parentId;
    /**
     * Fractions of that ancestor's width and height, each 1.0 by default; the cap is applied only
     * when at least one of them differs from 1.
     */
    private final double widthRatio, heightRatio;

    /**
     * Inflation constructor; passes defStyleAttr 0, so no default style attribute is consulted.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // Bit 0 of the flags selects deriving height from width, and the next line tests bit 1 for
        // deriving width from height. For example, 1 gives width-only and 2 gives height-only; an
        // absent attribute reads as 0 and leaves both false.
        ratioFromWidth = (ta.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0) & 1) == 1;
        ratioFromHeight = (ta.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0) & 2) == 2;
        parentId = ta.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
        widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // The TypedArray must be recycled once all reads are done; every value needed later has
        // already been copied into a field.
        ta.recycle();
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec){
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // These stay as the incoming sizes unless the both-flags branch overwrites them.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width = 0;
        int height = 0;

        int frameWidthOffset = getPaddingLeft() + getPaddingRight();
        int frameHeightOffset = getPaddingTop() + getPaddingBottom();

        // Content space excluding padding; it goes negative when the padding exceeds the spec
        // size.
        double desiredWidth = MeasureSpec.getSize(widthMeasureSpec) - frameWidthOffset;
        double desiredHeight = MeasureSpec.getSize(heightMeasureSpec) - frameHeightOffset;

        // Limit the available space to a fraction of the size of the given ancestor
        if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            // Walks up from the immediate parent and stops at the first View whose id matches, or
            // when the chain reaches a parent that is not a View.
            View parent = getParent() instanceof View ? (View) getParent() : null;
            while (parent != null) {
                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        // A positive fixed layout size is preferred. match_parent and wrap_content
                        // are negative constants, so the ancestor's last measured size is used
                        // instead, and that may still be 0.
                        int pw = (params.width > 0 ? params.width : parent.getMeasuredWidth());
                        int ph = (params.height > 0 ? params.height : parent.getMeasuredHeight());
                        // Example: an ancestor 1000px wide, widthRatio 0.5 and 16px of horizontal
                        // padding give dw = 500 - 16 = 484.
                        double dw = (pw * widthRatio) - frameWidthOffset;
                        double dh = (ph * heightRatio) - frameHeightOffset;
                        // The cap only ever narrows the space: it applies when it is positive and
                        // smaller than the spec-derived space, so an ancestor measured at 0 leaves
                        // the space as it was.
                        if (dw > 0 && desiredWidth > dw) {
                            desiredWidth = dw;
                        }
                        if (dh > 0 && desiredHeight > dh) {
                            desiredHeight = dh;
                        }
                    }
                    // Only the first matching ancestor is consulted, even when its layout params
                    // are null.
                    break;
                } else {
                    parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
                }
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (ratioFromWidth && ratioFromHeight) {
                // Drawables without an intrinsic size report -1, which fails the positive check
                // below.
                double drawableWidth = d.getIntrinsicWidth();
                double drawableHeight = d.getIntrinsicHeight();
                if (drawableWidth > 0 && drawableHeight > 0) {
                    // Maintain the smaller drawable-to-space ratio, pick one to scale to
                    double wr = Math.abs(desiredWidth / drawableWidth);
                    double hr = Math.abs(desiredHeight / drawableHeight);
                    // Example: 400x300 of space and an 800x400 drawable give wr 0.5 and hr 0.75,
                    // so scale 0.5 and 400x200 of content, with the padding then added back.
                    double scale = Math.min(wr, hr);
                    // Adding 0.5 before the int cast rounds non-negative values to the nearest
                    // pixel; the padding is added back so the spec covers the whole view.
                    widthSize = (int)(drawableWidth * scale + 0.5) + frameWidthOffset;
                    heightSize = (int)(drawableHeight * scale + 0.5) + frameHeightOffset;
                    // EXACTLY makes ImageView take these sizes whatever mode the parent asked for.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
                } else {
                    // Cannot do anything with this drawable
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else if (ratioFromWidth) {
                double drawableWidth = d.getIntrinsicWidth();
                if (drawableWidth > 0) {
                    double drawableHeight = d.getIntrinsicHeight();
                    // Example: 300px of width and a 640x480 drawable give 300 * 480 / 640 = 225.
                    // The width spec is left as given, so only the height is forced.
                    height = (int)(desiredWidth * drawableHeight / drawableWidth + 0.5);
                } else {
                    // Cannot do anything with this drawable
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // The padding is added back because height holds only the content part.
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height + frameHeightOffset, MeasureSpec.EXACTLY);
            } else if (ratioFromHeight) {
                double drawableHeight = d.getIntrinsicHeight();
                if (drawableHeight > 0) {
                    double drawableWidth = d.getIntrinsicWidth();
                    // Example: 200px of height and a 640x480 drawable give 200 * 640 / 480 =
                    // 266.67, which rounds to 267.
                    width = (int)(desiredHeight * drawableWidth / drawableHeight + 0.5);
                } else {
                    // Cannot do anything with this drawable
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // Only the width is forced here; the height spec reaches ImageView unchanged.
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width + frameWidthOffset, MeasureSpec.EXACTLY);
            } else {
                // Both width and height are set by parent so just use that
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
        } else {
            // No drawable, so just use whatever size was provided
        }

        // Measure using whatever we set the measure specs to
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
