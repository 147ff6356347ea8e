/*
 * Draws the banner text repeated end to end and scrolls it left, wrapping the offset at one copy's
 * width so the repeats join seamlessly. Each frame moves by the time since the previous frame, and
 * clearing that timestamp makes the next frame hold still instead of jumping.
 */
package link.acgfine.unpack;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

/// Scrolling text banner: onDraw advances the offset by elapsed time and schedules the next
/// frame.  Motion stops while held, hidden, or when animators are disabled system-wide.
final class Ticker extends View {
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final float length;
    private final float step;
    private long last;
    private float dx;
    private boolean paused;
    private boolean reduce;

    Ticker(Context c, int color) {
        super(c);
        ink.setTextSize(13 * getResources().getDisplayMetrics().scaledDensity);
        ink.setColor(color);
        float dp = getResources().getDisplayMetrics().density;
        // One copy's width plus a 40 dp gap; the offset wraps at this length.
        length = ink.measureText(Jobs.AD) + 40 * dp;
        step = 0.031f * dp; // 31 dp per second.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Read once, so a later change to the system setting is not picked up.
        reduce = !ValueAnimator.areAnimatorsEnabled();
    }

    public void hold(boolean value) {
        paused = value;
        last = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas c) {
        long now = SystemClock.uptimeMillis();

        if (last != 0 && !paused && !reduce)
            dx = (dx + step * Math.min(70, now - last)) % length;
        last = now;
        // Places the baseline so the text sits vertically centred.
        float y = (getHeight() - ink.ascent() - ink.descent()) / 2f;
        for (float x = -dx; x < getWidth(); x += length)
            c.drawText(Jobs.AD, x, y, ink);
        if (!paused && !reduce && getWindowVisibility() == VISIBLE && isShown())
            postInvalidateOnAnimation();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        last = 0;
        if (visibility == VISIBLE)
            invalidate();
    }
}
