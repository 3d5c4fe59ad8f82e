/*
 * Draws one of two stroked outline icons as a Drawable whose intrinsic width and height are both
 * the size passed in. HISTORY gives an open circle with a corner stroke and two hands; any other
 * type gives a gear with eight teeth around a hub. draw maps a 24-unit design grid onto the
 * bounds. The shared Paint carries colour, alpha and colour filter, and the single Path is reset
 * before each shape is built.
 */
package ru.zalsavo.wbspeed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

final class HeaderIcon extends Drawable {
    static final int HISTORY = 0;
    static final int SETTINGS = 1;

    private final int type;
    private final int size;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * A 16-unit square centred on grid point (12,12), so the arc below has radius 8.
     */
    private final RectF circle = new RectF(4f, 4f, 20f, 20f);

    HeaderIcon(int type, int color, int size) {
        this.type = type;
        this.size = size;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // The width is in grid units and scales with the canvas: bounds of 48 px give a scale of
        // 2, so the stroke is 3.6 px.
        paint.setStrokeWidth(1.8f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Empty bounds return early, so a zero scale is never applied.
        if (bounds.width() <= 0 || bounds.height() <= 0) return;
        // Icons are drawn on a 24x24 grid, scaled and centred in the bounds.
        float scale = Math.min(bounds.width(), bounds.height()) / 24f;
        canvas.save();
        // Moves grid point (12,12) onto the bounds centre. For 100x60 bounds the scale is 2.5, so
        // the 60 px icon is centred horizontally with 20 px on each side.
        canvas.translate(bounds.exactCenterX() - 12f * scale, bounds.exactCenterY() - 12f * scale);
        canvas.scale(scale, scale);
        if (type == HISTORY) {
            // Angles run clockwise from three o'clock. The sweep ends at 160°, leaving a 60° gap
            // on the left, where the corner stroke is drawn.
            canvas.drawArc(circle, -140f, 300f, false, paint);
            path.reset();
            path.moveTo(3.5f, 4.5f);
            path.lineTo(3.5f, 10f);
            path.lineTo(9f, 10f);
            canvas.drawPath(path, paint);
            canvas.drawLine(12f, 7.2f, 12f, 12f, paint);
            canvas.drawLine(12f, 12f, 15.8f, 14.1f, paint);
        } else {
            path.reset();
            // Places 32 points 11.25° apart, starting at the top. Within each group of four,
            // indices 1 and 2 use the outer radius and 0 and 3 the inner one, which gives eight
            // teeth two points wide.
            for (int i = 0; i < 32; i++) {
                double angle = Math.PI * i / 16d - Math.PI / 2d;
                float radius = i % 4 == 1 || i % 4 == 2 ? 10.2f : 8.1f;
                float x = 12f + (float) Math.cos(angle) * radius;
                float y = 12f + (float) Math.sin(angle) * radius;
                if (i == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
            // Closing joins the last inner point back to the first, so the outline has no gap at
            // the top.
            path.close();
            canvas.drawPath(path, paint);
            canvas.drawCircle(12f, 12f, 3.4f, paint);
        }
        canvas.restore();
    }

    @Override public int getIntrinsicWidth() {
        return size;
    }

    @Override public int getIntrinsicHeight() {
        return size;
    }

    @Override public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
        invalidateSelf();
    }

    @Override public int getOpacity() {
        // Antialiased strokes leave most pixels transparent, so the drawable can never report
        // itself as opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
