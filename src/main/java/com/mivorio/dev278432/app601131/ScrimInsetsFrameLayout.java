/*
 * Draws a scrim drawable over the system-window inset strips around a FrameLayout's children. The
 * drawable comes from the scrimInsetForeground attribute at construction. fitSystemWindows stores
 * the insets the system reports and schedules a redraw, and draw then paints four bands along the
 * edges on top of the children. init marks the view as not drawing, and fitSystemWindows clears
 * that flag only when a drawable exists.
 */
package com.mivorio.dev278432.app601131;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Rect insets;
    private Drawable scrimDrawable;
    /**
     * Reused for each band in draw, so no Rect is allocated per frame.
     */
    private Rect tempBounds = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(final Context context, final AttributeSet attrs, final int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
                defStyle, 0);
        if (a == null) {
            return;
        }

        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_scrimInsetForeground);
        a.recycle();

        // Starts as not drawing until insets arrive in fitSystemWindows.
        setWillNotDraw(true);
    }

    public void draw(Canvas canvas) {
        // Children are drawn first, so the scrim bands lie on top of them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            // save and restoreToCount undo the translation afterwards. Example: a 1080×1920 view
            // with a top inset of 63 and a bottom inset of 126 gets a top band (0,0,1080,63) and a
            // bottom band (0,1794,1080,1920). The side bands run from y 63 to 1794, so no corner
            // is painted twice.
            int sc = canvas.save();
            // Translating by the scroll offset keeps the bands on the visible edges while the
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            tempBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);
            // Bottom
            tempBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);
            // Left
            tempBounds.set(0, insets.top, insets.left,
                    height - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);
            // Right
            tempBounds
                    .set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    protected boolean fitSystemWindows(Rect insets) {
        // Stored as a copy, so later changes to the passed Rect do not move the bands. Returning
        // true consumes the insets, so they are not passed further down to the children.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(ScrimInsetsFrameLayout.this);
        return true;
    }

    protected void onAttachedToWindow() {

        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The callback lets a drawable that animates or changes state ask this view to redraw.
            // It is cleared on detach so the drawable keeps no reference to a detached view.
            scrimDrawable.setCallback(this);
        }
    }

    protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();
        if (scrimDrawable != null)
            scrimDrawable.setCallback(null);
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface OnInsetsCallback {
    }
}
