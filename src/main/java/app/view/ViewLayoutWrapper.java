/*
 * Edits a view's size and margins by mutating its existing layout params and reapplying them after
 * each change.
 */
package app.view;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * 用于设置视图位置的包装器类，frameLayout，linearLayout通用
 */
public class ViewLayoutWrapper {
    private final View view;
    private final ViewGroup.MarginLayoutParams layoutParams;

    public ViewLayoutWrapper(final View view) {
        this.view = view;
        // The view must already have margin-capable layout params, or the cast throws; for a
        // LinearLayout child the gravity is also set to START.
        this.layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (this.layoutParams instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams)this.layoutParams).gravity = Gravity.START;
        }
    }

    /**
     * This is the wrapped size for this view
     *
     */
    public void setHeight(final float height) {
        // Rounded to the nearest pixel, e.g. 47.5 becomes 48; reapplying the params makes the view
        // lay out again.
        this.layoutParams.height = Math.round(height);
        this.view.setLayoutParams(this.layoutParams);
    }

    public void setLeftMargin(final int left) {
        this.layoutParams.leftMargin = left;
        this.view.setLayoutParams(this.layoutParams);
    }

    public void setTopMargin(final int top) {
        this.layoutParams.topMargin = top;
        this.view.setLayoutParams(this.layoutParams);
    }

    /**
     * This is the wrapped size for this view
     *
     */
    public void setWidth(final float width) {
        // Rounded the same way as setHeight, e.g. 99.4 becomes 99.
        this.layoutParams.width = Math.round(width);
        this.view.setLayoutParams(this.layoutParams);
    }
}
