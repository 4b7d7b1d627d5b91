/*
 * FrameLayout that clips its own drawing to a rectangle with four separately set corner radii.
 * onDraw reads the radius fields to decide whether to clip, but the Path is built from
 * cornerRadiiArray, so updateCornerRadii must run after the radii change.
 */
package com.iap.common.floating;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

public class RoundCornerLayout extends FrameLayout {

    public float topLeftRadius = 0;
    public float topRightRadius = 0;

    public float bottomLeftRadius = 0;
    public float bottomRightRadius = 0;

    public final Path clipPath = new Path();

    public final RectF rect = new RectF();

    /**
     * Eight values as x/y pairs in the order Path.addRoundRect expects: top-left, top-right,
     * bottom-right, bottom-left; topLeftRadius 12 gives [12, 12, 0, 0, 0, 0, 0, 0].
     */
    public final float[] cornerRadiiArray = new float[8];

    public RoundCornerLayout(Context context) {
        this(context, null);
    }

    public RoundCornerLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundCornerLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        updateCornerRadii();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        if (topLeftRadius > 0 || topRightRadius > 0
                || bottomLeftRadius > 0 || bottomRightRadius > 0) {
            clipPath.reset();
            rect.left = 0;
            // Uses the measured size, taken again on each draw so a size change is followed.
            rect.right = getMeasuredWidth();
            rect.top = 0;
            rect.bottom = getMeasuredHeight();
            clipPath.addRoundRect(rect, cornerRadiiArray, Path.Direction.CW);
            canvas.clipPath(clipPath);
        }
        super.onDraw(canvas);
    }

    public final void updateCornerRadii() {
        cornerRadiiArray[0] = cornerRadiiArray[1] = topLeftRadius;
        cornerRadiiArray[2] = cornerRadiiArray[3] = topRightRadius;
        cornerRadiiArray[4] = cornerRadiiArray[5] = bottomRightRadius;
        cornerRadiiArray[6] = cornerRadiiArray[7] = bottomLeftRadius;
        // A FrameLayout skips onDraw by default; this makes onDraw run so the clip is applied.
        setWillNotDraw(false);
    }
}
