/*
 * Draws a line of text centred over a bar in horizontal style. The setters change the text or the
 * shared Paint, then request a redraw with postInvalidate, which may be called from a non-UI
 * thread.
 */
package com.bd.gravityzone.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

/** A horizontal progress bar that draws a text over itself. */
public class TextProgressBar extends ProgressBar {

    private String text = "";
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Text bounds are measured from the baseline, so subtracting centerY centres the text
        // vertically. Example: height 40 with bounds top -12 and bottom 0 gives centerY -6, so the
        // baseline is at 26.
        canvas.drawText(text, getWidth() / 2 - bounds.centerX(), getHeight() / 2 - bounds.centerY(), paint);
    }

    /**
     * Synchronized like onDraw, so the text cannot change in the middle of a draw.
     */
    public synchronized void setText(String text) {
        this.text = text;
        postInvalidate();
    }

    public void setTextSize(float sp) {
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics()));
        postInvalidate();
    }

    public void setTextColor(int color) {
        paint.setColor(color);
        postInvalidate();
    }
}
