/*
 * Records finger strokes into a single Path that keeps growing across touches until clear() resets
 * it. Each touch step extends the path and calls invalidate, and onDraw then repaints the whole
 * path with a round-capped black stroke. save() draws the view onto a new white bitmap, so the
 * picture it returns is the strokes without any view background.
 */
package com.torvevia.fmconwayrl.Core;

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
 * A pad the finger signs on. save() gives the drawing on its background, so an untouched pad
 * on white is all white.
 */
public class SignatureView extends View {

    private final Path _path = new Path();
    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _paint.setColor(Color.BLACK);
        _paint.setStyle(Paint.Style.STROKE);
        _paint.setStrokeCap(Paint.Cap.ROUND);
        _paint.setStrokeJoin(Paint.Join.ROUND);
        // Width is 5 density-independent pixels, so on a screen of density 2.0 the stroke is 10
        // pixels wide.
        _paint.setStrokeWidth(5 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(_path, _paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from intercepting the rest of this gesture, so a
                // vertical stroke draws instead of scrolling the screen.
                getParent().requestDisallowInterceptTouchEvent(true);
                _path.moveTo(event.getX(), event.getY());
                // a dot is a signature too
                _path.lineTo(event.getX() + 1, event.getY() + 1);
                break;
            case MotionEvent.ACTION_MOVE:
                // Batched intermediate points are added before the current one, so a fast stroke
                // keeps its curve instead of cutting straight to the latest point.
                for (int i = 0; i < event.getHistorySize(); i++)
                    _path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                _path.lineTo(event.getX(), event.getY());
                break;
            // Up, cancel and other actions add nothing and skip invalidate, but returning true
            // still consumes them.
            default:
                return true;
        }
        invalidate();
        return true;
    }

    public void clear() {
        _path.reset();
        invalidate();
    }

    public Bitmap save() {
        // Each side is at least 1 because createBitmap throws on a zero width or height, which a
        // view has before it is laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        draw(canvas);
        return bitmap;
    }
}
