/*
 * Draws a three-minute speed chart from the latest TripStats snapshot: three labelled gridlines, a
 * dashed orange line at the threshold speed, time captions, and a line through the snapshot's
 * values. update stores the snapshot and threshold and calls invalidate. onDraw reads only those
 * two fields plus the palette and orange colour from the Options given at construction.
 */
package ru.zalsavo.wbspeed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.view.View;

final class SpeedGraph extends View {

    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DashboardUi.Options appearance;
    /**
     * Stays null until the first update, and onDraw then draws only the grid, the threshold line
     * and the captions.
     */
    private TripStats.Snapshot data;
    /**
     * Used until the first update. It is drawn as the dashed line and lifts the scale to at least
     * this value plus 10.
     */
    private double threshold = 96;

    SpeedGraph(Context context, DashboardUi.Options appearance) {
        super(context);
        this.appearance = appearance;
        setContentDescription("График скорости за три минуты");
    }

    void update(TripStats.Snapshot snapshot, double kmh) {
        data = snapshot;
        threshold = kmh;
        invalidate();
    }

    /**
     * Converts dp to pixels by screen density; for example, 34 dp at density 2 gives 68 px.
     */
    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        int[] colors = appearance.palette();
        float l = dp(34);
        float r = getWidth() - dp(8);
        float t = dp(13);
        float b = getHeight() - dp(20);
        // A view too small to hold the plot area is left blank.
        if (r <= l || b <= t) return;

        // Example: threshold 96 gives max(100, 106) = 106, and a peak value of 131 raises it to
        // 131. Rounding up to a multiple of 20 gives 140, so the labels read 0, 70 and 140.
        double max = Math.max(100, threshold + 10);
        if (data != null) {
            for (double v : data.values)
                if (!Double.isNaN(v)) max = Math.max(max, v);
        }
        max = Math.ceil(max / 20.0) * 20.0;
        p.setStrokeWidth(dp(1));
        p.setTextSize(dp(10));
        p.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i <= 2; i++) {
            float y = b - (b - t) * i / 2f;
            p.setColor(colors[5]);
            c.drawLine(l, y, r, y, p);
            p.setColor(colors[3]);
            c.drawText(String.valueOf((int) (max * i / 2)),
                    l - dp(4), y + dp(3), p);
        }

        // Because max is at least threshold + 10, the dashed line never rises above the top
        // gridline.
        float limit = b - (float) ((b - t) * threshold / max);
        p.setColor(appearance.orange());
        p.setPathEffect(new DashPathEffect(new float[]{dp(4), dp(4)}, 0));
        c.drawLine(l, limit, r, limit, p);
        // Cleared so the curve drawn below is solid.
        p.setPathEffect(null);

        p.setColor(colors[3]);
        p.setTextAlign(Paint.Align.LEFT);
        c.drawText("−3 мин", l, getHeight() - dp(4), p);
        p.setTextAlign(Paint.Align.RIGHT);
        c.drawText("Сейчас", r, getHeight() - dp(4), p);

        if (data == null) return;
        p.setColor(colors[4]);
        p.setStrokeWidth(dp(2));
        p.setStrokeCap(Paint.Cap.ROUND);
        float px = 0, py = 0;
        boolean have = false;
        int segment = -1;
        // Samples are spaced evenly, with index 0 at the left edge and the last at the right. A
        // NaN value, or a change in segment id, ends a run, and the point that starts a new run is
        // drawn as a dot rather than joined to the previous point.
        for (int i = 0; i < data.values.length; i++) {
            double v = data.values[i];
            if (Double.isNaN(v)) { have = false; continue; }
            float x = l + (r - l) * i / (data.values.length - 1f);
            float y = b - (float) ((b - t) * v / max);
            if (!have || segment != data.segments[i]) c.drawCircle(x, y, dp(1.5f), p);
            else c.drawLine(px, py, x, y, p);
            px = x; py = y; have = true; segment = data.segments[i];
        }
    }
}
