/*
 * Holds dashboard look settings and the View that draws one dial. read loads Options from
 * LocalAccess preferences and clamps each value into the ranges the arrays and drawing code need.
 * Options.save writes the same keys back with commit. Each Dial keeps a reference to an Options
 * and redraws when its data or options change. onDraw picks a box by style, drawing an arc gauge
 * in Sport. It then fits the value into the box as scaled font text or as seven-segment LCD
 * strokes.
 */
package ru.zalsavo.wbspeed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

final class DashboardUi {
    /**
     * Display names indexed by theme, style and font; their lengths match the bounds clamped in
     * read.
     */
    static final String[] THEMES = {"\u0424\u0438\u043e\u043b\u0435\u0442\u043e\u0432\u0430\u044f", "\u0421\u0438\u043d\u044f\u044f", "\u041a\u0440\u0430\u0441\u043d\u0430\u044f", "\u0417\u0435\u043b\u0451\u043d\u0430\u044f", "\u0414\u043d\u0435\u0432\u043d\u0430\u044f"};
    static final String[] STYLES = {"Digital", "Sport", "MAX"};
    static final String[] FONTS = {"\u042d\u043b\u0435\u043a\u0442\u0440\u043e\u043d\u043d\u044b\u0439", "\u0421\u043f\u043e\u0440\u0442\u0438\u0432\u043d\u044b\u0439", "\u0421\u043e\u0432\u0440\u0435\u043c\u0435\u043d\u043d\u044b\u0439", "LCD"};
    /**
     * One row per theme: palette()[2] is a dial's starting colour and palette()[5] the Sport arc
     * track.
     */
    static final int[][] COLORS = {
            {-15725031, -14673104, -658945, -4804664, -4809985, -11451546, -13358264},
            {-16181982, -15521733, -919297, -5783600, -13058568, -13282454, -14664106},
            {-15332082, -13952996, -2827, -2969163, -32112, -9879478, -12442580},
            {-16312561, -15455459, -1048587, -5782095, -9900134, -13017530, -14400206},
            {-1511948, -1, -15458253, -11312521, -11581723, -4668463, -2300946}};

    static final class Options {
        int theme = 0, style = 0, font = 0, size = 100, brightness = 0;
        boolean reverse = false, fullscreen = false;
        int[] palette() { return COLORS[theme]; }
        int green() { return theme == 4 ? -15309516 : -11870592; }
        int yellow() { return theme == 4 ? -7192562 : -278748; }
        int orange() { return theme == 4 ? -4046580 : -290244; }
        int red() { return theme == 4 ? -4645860 : -44205; }
        /**
         * DesignPolicy's NORMAL, NOTICE, CAUTION and URGENT have their own colours; DANGER and any
         * other value fall through to red().
         */
        int phase(int index) {
            switch (index) {
                case DesignPolicy.NORMAL: return green();
                case DesignPolicy.NOTICE: return theme == 4 ? -6272512 : -19641;
                case DesignPolicy.CAUTION: return theme == 4 ? -4703477 : -35010;
                case DesignPolicy.URGENT: return theme == 4 ? -6743269 : -53200;
                default: return red();
            }
        }
        boolean save(Context c) {
            // commit writes synchronously, and its success flag is returned to the caller.
            return LocalAccess.prefs(c).edit().putInt("ui_theme", theme).putInt("ui_style", style)
                    .putInt("ui_font", font).putInt("ui_size", size).putInt("ui_brightness", brightness)
                    .putBoolean("ui_reverse", reverse).putBoolean("ui_fullscreen", fullscreen).commit();
        }
    }

    /**
     * Stored values are clamped, not rejected, so a stray preference cannot index past COLORS or
     * the name arrays.
     */
    static Options read(Context c) {
        SharedPreferences p = LocalAccess.prefs(c);
        Options o = new Options();
        o.theme = DashboardFormat.bound(p.getInt("ui_theme", 0), 0, 4);
        o.style = DashboardFormat.bound(p.getInt("ui_style", 0), 0, 2);
        o.font = DashboardFormat.bound(p.getInt("ui_font", 0), 0, 3);
        o.size = DashboardFormat.bound(p.getInt("ui_size", 100), 70, 125);
        int brightness = p.getInt("ui_brightness", 0);
        // Zero is kept as its own setting; any other value is forced into 10..100, so 5 becomes
        // 10.
        o.brightness = brightness == 0 ? 0 : DashboardFormat.bound(brightness, 10, 100);
        o.reverse = p.getBoolean("ui_reverse", false);
        o.fullscreen = p.getBoolean("ui_fullscreen", false);
        return o;
    }

    static final class Dial extends View {
        /**
         * One Paint is reused for every draw and its style is changed along the way, so each
         * drawing path sets what it needs.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF arc = new RectF();
        private final Rect bounds = new Rect();
        private final String label;
        private String value = "\u2014";
        /**
         * -1 means no progress arc is drawn.
         */
        private float fraction = -1f;
        private int color;
        private Options o;

        /** Seven-segment bit masks for the digits 0 to 9. */
        private static final int[] MASKS = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};
        /**
         * Each row is a line x1, y1, x2, y2 in a one-unit-high cell, drawn when bit i of the mask
         * is set. Row 6 is the middle bar, which alone forms a dash.
         */
        private static final float[][] SEG = {
                {0.13f, 0.07f, 0.49f, 0.07f}, {0.54f, 0.12f, 0.54f, 0.43f}, {0.54f, 0.57f, 0.54f, 0.88f},
                {0.13f, 0.93f, 0.49f, 0.93f}, {0.08f, 0.57f, 0.08f, 0.88f}, {0.08f, 0.12f, 0.08f, 0.43f},
                {0.13f, 0.50f, 0.49f, 0.50f}};

        Dial(Context c, Options options, String label) {
            super(c);
            o = options;
            this.label = label;
            color = options.palette()[2];
            // Screen readers then read the label and value set in data.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        }

        void options(Options options) { o = options; invalidate(); }

        void data(String text, int nextColor, float nextFraction) {
            // Any negative fraction becomes -1 and anything above 1 becomes 1, so equal inputs
            // compare equal and skip the redraw.
            float clamped = nextFraction < 0f ? -1f : Math.min(1f, nextFraction);
            boolean textChanged = !value.equals(text);
            if (!textChanged && color == nextColor && fraction == clamped) return;
            value = text;
            color = nextColor;
            fraction = clamped;
            // The description changes only with the text, not with colour or progress.
            if (textChanged) setContentDescription(label + ' ' + text);
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float w = getWidth(), h = getHeight();
            // Views under 10 px in either side draw nothing.
            if (w < 10f || h < 10f) return;
            float cx = w / 2f, cy = h / 2f;
            float boxW = w * 0.96f, boxH = h * 0.91f;
            if (o.style == 1) {
                // rx is capped at 0.92h, so the ellipse is at most twice as wide as high. The
                // track spans 250 degrees from 145, and fraction 0.5 fills 125 of them.
                float rx = Math.min(w * 0.46f, h * 0.92f), ry = h * 0.46f;
                arc.set(cx - rx, cy - ry, cx + rx, cy + ry);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeWidth(Math.max(2f, ry * 0.075f));
                paint.setColor(o.palette()[5]);
                canvas.drawArc(arc, 145f, 250f, false, paint);
                if (fraction >= 0f) {
                    paint.setColor(color);
                    canvas.drawArc(arc, 145f, fraction * 250f, false, paint);
                }
                // The text box shrinks to sit inside the arc.
                boxW = Math.min(w * 0.90f, rx * 1.56f);
                boxH = h * 0.55f;
            } else if (o.style == 2) {
                boxW = w * 0.96f;
                boxH = h * 0.96f;
            }
            // size runs 70..125, so 125 fills the box and 100 uses 80 percent of it.
            float scale = o.size / 125f;
            boxW *= scale;
            boxH *= scale;
            // Only digits, colon, dot, space, hyphen and em dash go to LCD; other text with font 3
            // falls to MONOSPACE below.
            if (o.font == 3 && value.matches("[0-9: .\u2014-]+")) {
                drawLcd(canvas, cx, cy, boxW, boxH);
                return;
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(o.font == 1 ? Typeface.create("sans-serif-condensed", Typeface.BOLD_ITALIC)
                    : o.font == 2 ? Typeface.create("sans-serif", Typeface.NORMAL) : Typeface.MONOSPACE);
            paint.setFakeBoldText(o.font != 2);
            paint.setTextSize(100f);
            paint.getTextBounds(value, 0, value.length(), bounds);
            // The larger of advance and ink width is used so italic overhang is not clipped.
            float textW = Math.max(1f, Math.max(paint.measureText(value), bounds.width() + Math.abs(bounds.left)));
            float textH = Math.max(1f, bounds.height());
            // Text size scales linearly from 100: box 400 by 200 and text 250 by 70 give min(1.6,
            // 2.86) times 100, so 160.
            paint.setTextSize(Math.min(boxW / textW, boxH / textH) * 100f);
            paint.getTextBounds(value, 0, value.length(), bounds);
            // Centres on the ink bounds, not font metrics, so digits sit visually centred.
            float baseline = cy - (bounds.top + bounds.bottom) / 2f;
            canvas.drawText(value, cx, baseline, paint);
            // The shared Paint must not keep fake bold for the next draw.
            paint.setFakeBoldText(false);
        }

        /**
         * Width in units of cell height: "12:34" takes 4 × 0.72 + 0.27 = 3.15.
         */
        private float cell(char ch) { return ch == ':' || ch == '.' ? 0.27f : 0.72f; }

        private void drawLcd(Canvas canvas, float cx, float cy, float boxW, float boxH) {
            float width = 0f;
            for (int i = 0; i < value.length(); i++) width += cell(value.charAt(i));
            if (width <= 0f) return;
            // One unit becomes scale pixels, limited by the box height and by the box width spread
            // over the total width.
            float scale = Math.min(boxH, boxW / width);
            canvas.save();
            canvas.translate(cx - width * scale / 2f, cy - scale / 2f);
            canvas.scale(scale, scale);
            paint.setColor(color);
            // Stroke width is in unit coordinates, so it grows with scale.
            paint.setStrokeWidth(0.085f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStyle(Paint.Style.STROKE);
            float x = 0f;
            for (int i = 0; i < value.length(); i++) {
                char ch = value.charAt(i);
                if (ch == ':' || ch == '.') {
                    // A colon gets two dots and a dot one low dot; dots are filled and the style
                    // goes back to stroke after.
                    paint.setStyle(Paint.Style.FILL);
                    if (ch == ':') canvas.drawCircle(x + 0.11f, 0.31f, 0.055f, paint);
                    canvas.drawCircle(x + 0.11f, ch == ':' ? 0.68f : 0.91f, 0.055f, paint);
                    paint.setStyle(Paint.Style.STROKE);
                } else {
                    // A space lights nothing, and a hyphen or em dash lights only the middle bar.
                    int mask = ch >= '0' && ch <= '9' ? MASKS[ch - '0'] : ch == ' ' ? 0 : 0x40;
                    for (int segment = 0; segment < SEG.length; segment++) {
                        if ((mask & (1 << segment)) != 0) {
                            canvas.drawLine(x + SEG[segment][0], SEG[segment][1],
                                    x + SEG[segment][2], SEG[segment][3], paint);
                        }
                    }
                }
                x += cell(ch);
            }
            // restore undoes the translate and scale, and FILL is reset for later draws.
            canvas.restore();
            paint.setStyle(Paint.Style.FILL);
        }
    }
}
