// Stand-in for MPAndroidChart's Chart (com.github.mikephil.charting.charts.Chart; the library is not served here):
// a View that keeps the data it is given and draws it plainly, with the settings all chart kinds share.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {
    protected T data;
    private Description description = new Description();
    private final Legend legend = new Legend();
    protected boolean touchEnabled = true;
    protected float minOffset = 15f;
    protected float extraLeft, extraTop, extraRight, extraBottom;
    protected float maxHighlightDistance = 500f;
    protected OnChartValueSelectedListener selectionListener;
    protected final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows data (null shows nothing) and clears any selection. */
    public void setData(T data) {
        this.data = data;
        clearSelection();
        if (data != null) data.notifyDataChanged();
        invalidate();
    }

    public T getData() {
        return data;
    }

    /** Call after the data was changed in place: minimums and maximums are worked out again and the chart redrawn. */
    public void notifyDataSetChanged() {
        if (data != null) data.notifyDataChanged();
        invalidate();
    }

    /** Draws the data as it is now; this stand-in shows the final state at once, without animating. */
    public void animateY(int durationMillis) {
        invalidate();
    }

    /** Draws the data as it is now; this stand-in shows the final state at once, without animating. */
    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /** In dp: the least space kept around the chart area. */
    public void setMinOffset(float minOffset) {
        this.minOffset = minOffset;
    }

    /** In dp: space added on each side, beyond the minimum offset. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraLeft = left;
        extraTop = top;
        extraRight = right;
        extraBottom = bottom;
    }

    public void setExtraLeftOffset(float offset) {
        extraLeft = offset;
    }

    public void setExtraTopOffset(float offset) {
        extraTop = offset;
    }

    public void setExtraRightOffset(float offset) {
        extraRight = offset;
    }

    public void setExtraBottomOffset(float offset) {
        extraBottom = offset;
    }

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public Legend getLegend() {
        return legend;
    }

    /** In dp: how far from an entry a tap may be and still select it. */
    public void setMaxHighlightDistance(float distance) {
        maxHighlightDistance = distance;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    protected void clearSelection() {
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /** textPaint set up for text of a component, or for data values (component null). */
    protected Paint text(ComponentBase component, float sizeDp, int color, Typeface typeface) {
        textPaint.setTextSize(dp(component != null ? component.getTextSize() : sizeDp));
        textPaint.setColor(component != null ? component.getTextColor() : color);
        Typeface face = component != null ? component.getTypeface() : typeface;
        textPaint.setTypeface(face != null ? face : Typeface.DEFAULT);
        textPaint.setTextAlign(Paint.Align.LEFT);
        return textPaint;
    }

    /** Draws the data into content, the area left inside the offsets. */
    protected abstract void drawChart(Canvas canvas, RectF content);

    /** The area the data is drawn in. */
    protected RectF contentRect() {
        return new RectF(dp(minOffset + extraLeft), dp(minOffset + extraTop),
                getWidth() - dp(minOffset + extraRight), getHeight() - dp(minOffset + extraBottom));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) return;
        drawChart(canvas, contentRect());
        if (description.isEnabled() && description.getText() != null && !description.getText().isEmpty()) {
            Paint p = text(description, 0f, 0, null);
            p.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), getWidth() - dp(5), getHeight() - dp(5), p);
        }
    }
}
