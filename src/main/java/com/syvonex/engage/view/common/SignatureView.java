/*
 * Collects touch points into one Path that is stroked in black on every redraw, and renders that
 * path onto a white bitmap on request. Each touch-down starts a new subpath, so separate strokes
 * stay unconnected.
 */
package com.syvonex.engage.view.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws a signature with touch; getBitmap() returns it on white (it is saved as JPEG).
 */
public class SignatureView extends View {
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6f);
        paint.setColor(Color.BLACK);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every other action, including ACTION_MOVE and ACTION_UP, extends the current stroke with
        // a straight segment to the event point.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            path.moveTo(event.getX(), event.getY());
        } else {
            path.lineTo(event.getX(), event.getY());
        }
        invalidate();
        // Returning true claims the gesture, so its move and up events keep coming to this view.
        return true;
    }

    public Bitmap getBitmap() {
        // Sized to the laid-out view; before layout the width or height is zero and createBitmap
        // throws IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The ARGB bitmap starts transparent and JPEG has no alpha, so white is painted under the
        // strokes first.
        canvas.drawColor(Color.WHITE);
        draw(canvas);
        return bitmap;
    }
}
