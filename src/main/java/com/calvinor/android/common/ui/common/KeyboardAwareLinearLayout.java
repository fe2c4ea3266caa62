/*
 * A LinearLayout that, on each measure pass, compares the root view's height with the visible
 * window frame and records whether more than a pixel threshold is hidden, updating that flag only
 * while a listener is set.
 */
package com.calvinor.android.common.ui.common;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class KeyboardAwareLinearLayout extends LinearLayout {
  public static interface KeyboardListener {
  }

  private KeyboardListener listener;
  private boolean           keyboardVisible = false;

  public KeyboardAwareLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setListener(KeyboardListener listener) {
    this.listener = listener;
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    // A hidden height of exactly 100 leaves the flag unchanged; for example, 300 sets it and 40
    // clears it.
    final int maxHeight = 100;

    Rect rect = new Rect();
    getWindowVisibleDisplayFrame(rect);

    // Part of the root view hidden behind the visible window frame, e.g. by the soft keyboard
    final int height = getRootView().getHeight() - (rect.bottom - rect.top);
    if (listener != null) {
      if (height > maxHeight && !keyboardVisible) {
        keyboardVisible = true;
      } else if (height < maxHeight && keyboardVisible) {
        keyboardVisible = false;
      }
    }

    // Measuring always proceeds normally after the check, so the flag never alters layout.
    super.onMeasure(widthSpec, heightSpec);
  }
}
