/*
 * Draws a blue disc with a radius of 0.4 times the view's smaller side. For a positive count it
 * adds a red mark with the count in white. setCount stores the number and requests a redraw.
 * Position only supplies gravity values for whatever places the view.
 */
package com.ralnevan.android.jp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;

/**
 * The floating community button: a round button with the unread count in a red mark at its
 * top right corner. A count of 0 shows no mark.
 */
public class BadgeView extends View {

    /**
     * The corner of the activity the badge is placed in, with its layout gravity.
     */
    public enum Position {
        TOP_LEFT(Gravity.TOP | Gravity.LEFT),
        TOP_RIGHT(Gravity.TOP | Gravity.RIGHT),
        BOTTOM_LEFT(Gravity.BOTTOM | Gravity.LEFT),
        BOTTOM_RIGHT(Gravity.BOTTOM | Gravity.RIGHT);

        public final int gravity;

        Position(int gravity) {
            this.gravity = gravity;
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int count;

    public BadgeView(Context context) {
        super(context);
    }

    public void setCount(int count) {
        this.count = count;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Worked for a 100x100 view: the disc has radius 40 at (50,50), and the mark has radius 20
        // at (80,20), touching the top and right edges.
        float size = Math.min(getWidth(), getHeight());
        float r = size * 0.4f;
        paint.setColor(Color.rgb(0x33, 0x66, 0xcc));
        canvas.drawCircle(size / 2, size / 2, r, paint);
        // A zero or negative count draws no mark.
        if (count > 0) {
            float mark = size * 0.2f;
            paint.setColor(Color.RED);
            canvas.drawCircle(size - mark, mark, mark, paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(mark * 1.2f);
            paint.setTextAlign(Paint.Align.CENTER);
            // Counts above 99 show "99+" so the text fits the mark.
            String text = count > 99 ? "99+" : String.valueOf(count);
            // ascent is negative, so subtracting half of ascent plus descent centres the text
            // vertically on the mark.
            canvas.drawText(text, size - mark, mark - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }
}
