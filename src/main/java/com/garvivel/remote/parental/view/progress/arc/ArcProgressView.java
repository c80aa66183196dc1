/*
 * Draws concentric progress arcs on a 270° track that starts at 135° (lower left) and animates
 * them growing from zero. addSegment registers a segment and creates its stroke paint.
 * onSizeChanged then computes each segment's oval and, for multi-colour segments, a rotated
 * sweep-gradient shader, so segments must be added before the view gets its size. onDraw draws
 * each segment up to its own target angle and calls stepAnimation, which schedules the next redraw
 * and advances the shared sweepAngle. Drawing itself therefore drives the animation.
 */
package com.garvivel.remote.parental.view.progress.arc;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.garvivel.remote.parental.R;

import arc.ArcSegment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArcProgressView extends View
{
    /**
     * One angle shared by every segment, growing from 0 as the animation advances.
     */
    private float sweepAngle = 0;
    /**
     * Animation counter, advanced by 16 per step until it reaches at least 300.
     */
    private float animatedValue = 0;
    /**
     * The first frame draws with a sweep of 0 and waits 300 ms before the growth starts.
     */
    private boolean firstFrame = true;
    List<ArcSegment> segments = new ArrayList<>();
    Map<ArcSegment, RectF> segmentBounds = new HashMap<>();
    Map<ArcSegment, Paint> segmentPaints = new HashMap<>();

    public ArcProgressView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    private void applyGradient(ArcSegment segment, int width, int height)
    {
        // Gives the gradient end as a fraction of a full turn, offset by 0.125: target 100 gives
        // max 0.875, and max − 0.125 = 0.75 marks the end of the 270° track; target 50 gives max
        // 0.5, and max − 0.125 = 0.375 marks halfway along.
        float max = 1f - (100 - segment.getTarget()) * 2.7f / 360f - 0.125f;

        // Converts progress 0–100 into a 0–1 factor that scales the four-colour stop positions.
        float ratioToMultiply = segment.getProgress() / 100f;
        Paint paint = segmentPaints.get(segment);
            int[] colorsToApply = null;
        float[] colorPosition = null;
        int[] segmentColors = segment.getColors();
        if ((segmentColors.length == 4) && (ratioToMultiply < 100))
        {
            colorsToApply = new int[] { segmentColors[0], segmentColors[0], segmentColors[1], segmentColors[2], segmentColors[3], segmentColors[3], segmentColors[0]};
            // With max 0.875 and progress 50, the fourth colour's stop lands at 0.75 × 0.5 =
            // 0.375; that colour then holds until 0.80 and blends back to the first colour by 1.
            colorPosition = new float[] { 0f, (max * 0.6f - 0.125f) * ratioToMultiply, (max * 0.8f - 0.125f) * ratioToMultiply, (max - 0.125f) * ratioToMultiply, ((max - 0.125f) * ratioToMultiply) + 0.01f, 0.80f, 1f };
        }
        else
        {
            if (segmentColors.length >= 3)
            {
                colorsToApply = new int[] { segmentColors[0], segmentColors[0], segmentColors[1], segmentColors[2], segmentColors[0] };
                colorPosition = new float[] { 0f, (max * 0.6f - 0.125f), (max * 0.8f - 0.125f), (max - 0.125f), 1f };
            }
            else
            {
                colorsToApply = new int[] {segmentColors[0], segmentColors[1], segmentColors[0]};
                // With two colours, the gradient goes from the first colour at the start to the
                // second at max and back to the first at the full turn.
                colorPosition = new float[] {0f, max, 1f};
            }
        }

        // Rotate the shader
        Matrix matrix = new Matrix();
        // SweepGradient position 0 lies at 0° (three o'clock), so rotating it 135° about the
        // centre aligns position 0 with the arc's start angle.
        matrix.postRotate(135, getWidth() / 2, getHeight() / 2);

        // Setup gradient
        final SweepGradient shader = new SweepGradient(width / 2, height / 2, colorsToApply, colorPosition);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
    }

    private void stepAnimation()
    {
        if (this.firstFrame)
        {
            this.firstFrame = false;
            postInvalidateDelayed(300);
        }
        else
        {
            // The last step brings the counter to 304 (19 steps of 16), giving about 273.6°;
            // onDraw caps that at each segment's own sweep, which is at most 270°.
            if (this.animatedValue < 300)
            {
                this.animatedValue += 16;
                this.sweepAngle = 270f * (animatedValue / 300);
                // Once the counter passes 300, no further redraw is scheduled, so the animation
                // stops.
                postInvalidateDelayed(16);
            }
        }
    }

    public void addSegment(ArcSegment segment)
    {
        this.segments.add(segment);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A single colour is set on the paint directly, while two or more colours get a shader in
        // onSizeChanged.
        if (segment.getColors().length == 1)
        {
            paint.setColor(segment.getColors()[0]);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(segment.getStrokeWidth());
        // A SQUARE cap extends each arc end by half the stroke width.
        paint.setStrokeCap(Paint.Cap.SQUARE);
        segmentPaints.put(segment, paint);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        for (int i=0; i< segments.size(); i++)
        {
            ArcSegment segment = segments.get(i);
            // Maps the target percent onto the 270° track: target 80 gives 270 − 20 × 2.7 = 216°.
            float currentSweep = 270f - (100 - segment.getTarget()) * 2.7f;

            RectF oval = segmentBounds.get(segment);
            float startAngle = (i == 0) ? 135 : 133;
            // Drawing the smaller of the shared sweep and the segment's own sweep makes all arcs
            // grow together, with each stopping at its target.
            canvas.drawArc(oval, startAngle, (sweepAngle < currentSweep) ? sweepAngle : currentSweep, false, segmentPaints.get(segment));
        }
        stepAnimation();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        final float SPACING = getContext().getResources().getDimension(R.dimen.arc_progress_view_spacing);
        for (int i=0; i < segments.size(); i++)
        {
            ArcSegment segment = segments.get(i);
            // The stroke is centred on the oval edge, so an inset of half its width keeps it
            // inside the view.
            float margin = segment.getStrokeWidth() / 2f;
            if (i != 0)
            {
                // Inner arcs sit inside the first one, separated by the spacing
                margin = margin + SPACING + segments.get(0).getStrokeWidth();
            }

            // For example, a first stroke of 10 gives an inset of 5, and a later stroke of 6 with
            // spacing 4 gives 3 + 4 + 10 = 17; every segment after the first uses the same
            // formula.
            RectF oval = new RectF(margin, margin, w - margin, h - margin);
            segmentBounds.put(segment, oval);

            // The shader is built here because it depends on the view's size.
            if (segment.getColors().length >= 2)
            {
                applyGradient(segment, w, h);
            }

        }
    }
}
