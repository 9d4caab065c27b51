/*
 * Draws a circular dial for a scale from 0 to maxValue. Each value maps linearly onto a 240 degree
 * arc that starts at 150 degrees. Angles are measured clockwise from the positive x axis, as
 * Canvas does, so the scale runs from lower left over the top to lower right. Setters only store
 * state and call invalidate, and onDraw paints everything from that state in one pass: face, range
 * ring, inner disc, ticks and labels, optional mask, then needle. setTargetValue moves the needle
 * through a ValueAnimator whose updates write value and redraw.
 */
package me.lam.mydevice.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A round dial gauge: a 240 degree scale with major and minor ticks, labels, coloured value
 * ranges and a needle that can jump to a value or move there with an animation.
 */
public class GaugeView extends View {

    /** Turns a tick value into the text drawn next to that tick. */
    public interface LabelConverter {
        /**
         * Called once per major tick on every draw, with the tick's value and the current
         * maxValue.
         */
        String getLabelFor(double value, double maxValue);
    }

    private static final float START_ANGLE = 150f;
    /**
     * The scale ends at 150 + 240 = 390 degrees, the same direction as 30 degrees.
     */
    private static final float SWEEP_ANGLE = 240f;
    /** How far (in degrees) a colour range may reach past either end of the scale. */
    private static final float MAX_OVERHANG = 30f;
    /**
     * Preferred edge before density scaling; at density 2 this is 600 px.
     */
    private static final int DEFAULT_SIZE_DP = 300;

    /**
     * Not clamped, so a value outside 0 to maxValue puts the needle past the ends of the scale.
     */
    private double value;
    private double maxValue = 100;
    private double majorTickStep = 10;
    /**
     * A negative count is treated as zero in the step calculation and draws no minor ticks.
     */
    private int minorTicks = 1;
    private LabelConverter labelConverter;
    private boolean drawMask;
    /** Each entry is {from, to, color}. */
    private final List<double[]> colorRanges = new ArrayList<>();
    /**
     * Kept so that a later setValue or setTargetValue can cancel the running animation before it
     * overwrites value.
     */
    private ValueAnimator animator;

    private Paint facePaint;
    private Paint innerPaint;
    private Paint rangePaint;
    private Paint tickPaint;
    private Paint textPaint;
    private Paint needlePaint;
    private Paint anchorPaint;
    private Paint maskPaint;
    private final RectF oval = new RectF();

    public GaugeView(Context context) {
        this(context, null);
    }

    public GaugeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GaugeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Every constructor chains to this one, so the paints exist before any setter can touch
        // them.
        init();
    }

    private void init() {
        facePaint = newPaint(Paint.Style.FILL, Color.rgb(0xDD, 0xDD, 0xDD));
        innerPaint = newPaint(Paint.Style.FILL, Color.WHITE);
        rangePaint = newPaint(Paint.Style.STROKE, Color.TRANSPARENT);
        tickPaint = newPaint(Paint.Style.STROKE, Color.DKGRAY);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint = newPaint(Paint.Style.FILL, Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        needlePaint = newPaint(Paint.Style.STROKE, Color.rgb(0xE5, 0x39, 0x35));
        needlePaint.setStrokeCap(Paint.Cap.ROUND);
        anchorPaint = newPaint(Paint.Style.FILL, Color.DKGRAY);
        maskPaint = newPaint(Paint.Style.FILL, 0x33000000);
    }

    private static Paint newPaint(Paint.Style style, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(style);
        paint.setColor(color);
        return paint;
    }

    public void setLabelConverter(LabelConverter labelConverter) {
        this.labelConverter = labelConverter;
        invalidate();
    }

    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public double getMaxValue() {
        return maxValue;
    }

    public void setMajorTickStep(double majorTickStep) {
        this.majorTickStep = majorTickStep;
        invalidate();
    }

    /** Sets the number of minor ticks drawn between two major ticks. */
    public void setMinorTicks(int minorTicks) {
        this.minorTicks = minorTicks;
        invalidate();
    }

    public void addColorRange(double from, double to, int color) {
        // The int colour passes through double exactly and is cast back in onDraw. Ranges are
        // never removed, and a later range paints over an earlier one where they overlap.
        colorRanges.add(new double[]{from, to, color});
        invalidate();
    }

    public void setLabelTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setTicksColor(int color) {
        tickPaint.setColor(color);
        invalidate();
    }

    public void setNeedleAnchorColor(int color) {
        anchorPaint.setColor(color);
        invalidate();
    }

    public void setNeedleColor(int color) {
        needlePaint.setColor(color);
        invalidate();
    }

    /** Sets the colour of the dial face; the view background itself is left alone. */
    @Override
    public void setBackgroundColor(int color) {
        facePaint.setColor(color);
        invalidate();
    }

    public void setBackgroundInnerColor(int color) {
        innerPaint.setColor(color);
        invalidate();
    }

    public void setDrawMask(boolean drawMask) {
        this.drawMask = drawMask;
        invalidate();
    }

    /** Puts the needle at the value at once, stopping any running animation. */
    public void setValue(double value) {
        // Without the cancel, a running animation would overwrite this value on its next frame.
        if (animator != null) {
            animator.cancel();
        }
        this.value = value;
        invalidate();
    }

    /** Moves the needle to the value over durationMillis, after startDelay milliseconds. */
    public void setTargetValue(final double target, double startDelay, long durationMillis) {
        if (animator != null) {
            animator.cancel();
        }
        // Starting from the current value means that retargeting during an animation continues
        // from where the needle is.
        final double start = value;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        // Fractional milliseconds are truncated.
        animator.setStartDelay((long) startDelay);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (Float) animation.getAnimatedValue();
                // The last frame lands exactly on target, so float rounding in the fraction can't
                // leave the needle slightly off.
                value = fraction >= 1f ? target : start + (target - start) * fraction;
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        // resolveSize keeps the preferred size when the parent sets no limit, caps it under
        // AT_MOST and takes the given size under EXACTLY.
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    private float angleFor(double v) {
        // A non-positive maxValue pins everything to the start angle instead of dividing by zero.
        // With maxValue 100, a value of 50 gives 150 + 240 * 50 / 100 = 270 degrees, straight up.
        return maxValue <= 0 ? START_ANGLE : (float) (START_ANGLE + SWEEP_ANGLE * v / maxValue);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        float r = Math.min(w, h) / 2f;
        // A view with no room left after padding draws nothing.
        if (r <= 0) {
            return;
        }
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;

        canvas.drawCircle(cx, cy, r, facePaint);

        // Colour ranges on the ring between the face edge and the inner disc.
        float ringRadius = r * 0.86f;
        // A stroke of 0.1r centred on 0.86r spans 0.81r to 0.91r, just outside the inner disc
        // drawn next at 0.8r.
        rangePaint.setStrokeWidth(r * 0.1f);
        oval.set(cx - ringRadius, cy - ringRadius, cx + ringRadius, cy + ringRadius);
        for (double[] range : colorRanges) {
            // min and max let a range be given in either order, and each end may overhang the
            // scale by at most 30 degrees. With maxValue 100, a range from -20 to 10 maps to 102
            // and 174 degrees, and its start is clamped to 120.
            float from = Math.max(angleFor(Math.min(range[0], range[1])), START_ANGLE - MAX_OVERHANG);
            float to = Math.min(angleFor(Math.max(range[0], range[1])),
                    START_ANGLE + SWEEP_ANGLE + MAX_OVERHANG);
            // A range lying wholly beyond one end of the scale collapses to nothing and is
            // skipped.
            if (to > from) {
                rangePaint.setColor((int) range[2]);
                canvas.drawArc(oval, from, to - from, false, rangePaint);
            }
        }

        float innerRadius = r * 0.8f;
        canvas.drawCircle(cx, cy, innerRadius, innerPaint);

        // Ticks and labels inside the inner disc.
        textPaint.setTextSize(r / 10f);
        // ascent is negative, so subtracting the mean of descent and ascent centres each label
        // vertically on its point.
        float textOffset = (textPaint.descent() + textPaint.ascent()) / 2f;
        if (majorTickStep > 0 && maxValue > 0) {
            // With a step of 10 and one minor tick, minorStep is 10 / 2 = 5, so a minor tick falls
            // halfway between majors.
            double minorStep = majorTickStep / (Math.max(minorTicks, 0) + 1);
            // The epsilon guards the last tick against rounding. 0.3 / 0.1 is 2.9999999999999996
            // in double, which would floor to 2 and lose the tick at 0.3.
            int majorCount = (int) Math.floor(maxValue / majorTickStep + 1e-9);
            for (int i = 0; i <= majorCount; i++) {
                double tick = i * majorTickStep;
                tickPaint.setStrokeWidth(r * 0.02f);
                drawRadial(canvas, cx, cy, angleFor(tick), innerRadius * 0.98f, innerRadius * 0.86f);
                String label = labelConverter != null
                        ? labelConverter.getLabelFor(tick, maxValue) : String.valueOf((int) tick);
                double rad = Math.toRadians(angleFor(tick));
                float lr = innerRadius * 0.72f;
                canvas.drawText(label, cx + lr * (float) Math.cos(rad),
                        cy + lr * (float) Math.sin(rad) - textOffset, textPaint);
                tickPaint.setStrokeWidth(r * 0.01f);
                for (int j = 1; j <= minorTicks; j++) {
                    double minor = tick + j * minorStep;
                    // Minor ticks beyond maxValue are dropped; with a max of 93 and a step of 10,
                    // the minor tick at 95 after 90 is not drawn.
                    if (minor > maxValue + 1e-9) {
                        break;
                    }
                    drawRadial(canvas, cx, cy, angleFor(minor), innerRadius * 0.98f, innerRadius * 0.92f);
                }
            }
        }

        if (drawMask) {
            // Drawn after the ticks but before the needle, so it covers the dial while the needle
            // stays on top.
            canvas.drawCircle(cx, cy, r, maskPaint);
        }

        needlePaint.setStrokeWidth(r * 0.03f);
        double rad = Math.toRadians(angleFor(value));
        float len = r * 0.82f;
        // A length of 0.82r reaches into the colour ring.
        canvas.drawLine(cx, cy, cx + len * (float) Math.cos(rad), cy + len * (float) Math.sin(rad), needlePaint);
        // The anchor disc is drawn last so it covers the needle's base.
        canvas.drawCircle(cx, cy, r * 0.08f, anchorPaint);
    }

    private void drawRadial(Canvas canvas, float cx, float cy, float angle, float outer, float inner) {
        double rad = Math.toRadians(angle);
        float cos = (float) Math.cos(rad);
        float sin = (float) Math.sin(rad);
        // Draws with tickPaint at whatever stroke width the caller set just before.
        canvas.drawLine(cx + inner * cos, cy + inner * sin, cx + outer * cos, cy + outer * sin, tickPaint);
    }
}
