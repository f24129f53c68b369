/*
 * Draws an animated circular progress spinner inline in text, such as a button label, as an
 * ImageSpan. newInstance builds and starts the spinner and routes its redraw requests to the
 * button. getSize reserves the spinner's width and widens the line's metrics to fit it, and draw
 * paints it centred on the middle of the text.
 */
package com.syvonex.engage.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

public class CustomDrawableSpan extends ImageSpan {

    /**
     * Each span draws its own drawable, so a second span leaves the first one's spinner alone.
     */
    private final Drawable progressDrawable;
    /**
     * The drawable holds its callback only weakly, so the span keeps it.
     */
    private Drawable.Callback callback;

    public CustomDrawableSpan(@NonNull Drawable d) {
        super(d);
        progressDrawable = d;
    }

    public static CustomDrawableSpan newInstance(Context context, final Button btn) {
        CircularProgressDrawable progressDrawable = new CircularProgressDrawable(context);
        progressDrawable.setStyle(CircularProgressDrawable.DEFAULT);
        progressDrawable.setColorSchemeColors(Color.WHITE);
        // The diameter covers the ring plus its stroke. For example, centre radius 8 and stroke
        // 2.5 give (8 + 2.5) * 2 = 21, which is truncated to 21-pixel square bounds.
        final int diam = (int) ((progressDrawable.getCenterRadius() + progressDrawable.getStrokeWidth()) * 2);
        progressDrawable.setBounds(0, 0, diam, diam);
        progressDrawable.start();

        // Each frame's invalidate arrives at invalidateDrawable, which redraws the button, while
        // scheduling requests are ignored. The span must therefore sit in this button's text for
        // its frames to show.
        Drawable.Callback mCallback = new Drawable.Callback() {
            @Override
            public void invalidateDrawable(@NonNull Drawable who) {
                btn.invalidate();
            }

            @Override
            public void scheduleDrawable(@NonNull Drawable who, @NonNull Runnable what, long when) {
            }

            @Override
            public void unscheduleDrawable(@NonNull Drawable who, @NonNull Runnable what) {
            }
        };
        progressDrawable.setCallback(mCallback);

        CustomDrawableSpan span = new CustomDrawableSpan(progressDrawable);
        span.callback = mCallback;
        return span;
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text,
                       int start, int end, Paint.FontMetricsInt fm) {
        Rect d = progressDrawable.getBounds();

        Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
        int textHeight = fmPaint.bottom - fmPaint.top;
        // Takes the taller of the text and the spinner, so neither is clipped.
        int height = Math.max(textHeight, d.bottom - d.top);

        // Centre the line around the middle of the text
        int centerY = fmPaint.top + textHeight / 2;

        // fm may be null, in which case only the width is returned. Worked example: top -30 and
        // bottom 8 give textHeight 38 and centerY -11, and a 50 px spinner then gives ascent -36
        // and descent 14.
        if (fm != null) {
            int halfHeight = height / 2;
            fm.ascent = centerY - halfHeight;
            fm.descent = centerY + halfHeight;
            fm.top = fm.ascent;
            fm.bottom = fm.descent;
        }

        return d.width();
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text,
                     int start, int end, float x,
                     int top, int y, int bottom, @NonNull Paint paint) {
        // save and restore keep the translation from shifting later text drawn on the same canvas.
        canvas.save();

        Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
        int textHeight = fmPaint.bottom - fmPaint.top;
        // Puts the spinner's middle on the text's middle. Baseline y 100, bottom 8, textHeight 38
        // and a 50 px spinner give 100 + 8 - 19 - 25 = 64. Its centre then lands at 89, matching
        // the centerY of -11 from getSize.
        int transY = y + fmPaint.bottom - (textHeight / 2) - ((progressDrawable.getDirtyBounds().height()) / 2);

        canvas.translate(x, transY);
        progressDrawable.draw(canvas);
        canvas.restore();
    }
}
