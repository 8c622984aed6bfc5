/*
 * A TextView that always reports itself focused, so TextView behaviour that needs focus, such as a
 * marquee, runs without real focus. Focus and window-focus losses are not passed to the
 * superclass, so the view does not react to losing focus.
 */
package com.mivorio.dev278432.app601131;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends  TextView {
  public ScrollingTextView(Context context) {
    super(context);
  }

  public ScrollingTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public boolean isFocused() {
    return true;
  }

  @Override
  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    if (focused)
      super.onFocusChanged(focused, direction, previouslyFocusedRect);
  }

  @Override
  public void onWindowFocusChanged(boolean focused) {
    if (focused)
      super.onWindowFocusChanged(focused);
  }
}
