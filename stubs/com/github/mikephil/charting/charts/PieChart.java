// Stand-in for MPAndroidChart's PieChart (com.github.mikephil.charting.charts.PieChart; the library is not served
// here): draws the slices of its data set as arcs, as a ring when the hole is on.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

public class PieChart extends Chart<PieData> {
    private boolean drawHole = true;
    private int holeColor = Color.WHITE;
    private float holeRadius = 50f;
    private int transparentCircleColor = Color.WHITE;
    private int transparentCircleAlpha = 100;
    /**
     * Fixed at 55% of the radius in this stub, whereas MPAndroidChart uses 55% only as a default
     * that setTransparentCircleRadius can change.
     */
    private final float transparentCircleRadius = 55f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    /** In percent of the pie's radius. */
    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    /** Colour of the ring drawn over the slices just outside the hole, up to 55% of the radius. */
    public void setTransparentCircleColor(int color) {
        transparentCircleColor = color;
    }

    /** 0 (invisible) to 255 (opaque). */
    public void setTransparentCircleAlpha(int alpha) {
        transparentCircleAlpha = alpha;
    }

    @Override
    protected void drawChart(Canvas canvas, RectF content) {
        IPieDataSet set = data.getDataSetByIndex(0);
        if (set == null) return;
        float total = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) total += Math.abs(set.getEntryForIndex(i).getY());
        if (total == 0f) return;
        float cx = content.centerX(), cy = content.centerY();
        float radius = Math.min(content.width(), content.height()) / 2f;
        float inner = drawHole ? radius * holeRadius / 100f : 0f;
        float start = 270f;
        // This stub draws only the coloured slices, the ring and the hole, whereas MPAndroidChart
        // also writes entry labels and values on the slices by default.
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = Math.abs(set.getEntryForIndex(i).getY()) / total * 360f;
            paint.setColor(set.getColor(i));
            if (inner > 0f) {
                float r = (radius + inner) / 2f;
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(radius - inner);
                canvas.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), start, sweep, false, paint);
            } else {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawArc(new RectF(cx - radius, cy - radius, cx + radius, cy + radius), start, sweep, true, paint);
            }
            start += sweep;
        }
        if (!drawHole) return;
        float ring = radius * transparentCircleRadius / 100f;
        if (ring > inner) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ring - inner);
            paint.setColor(transparentCircleColor);
            paint.setAlpha(transparentCircleAlpha);
            canvas.drawCircle(cx, cy, (ring + inner) / 2f, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(holeColor);
        canvas.drawCircle(cx, cy, inner, paint);
    }
}
