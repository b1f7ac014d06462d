/*
 * Draws a quarter-circle gauge: a coloured "|" marker glides along an arc toward a target fraction
 * between 0 and 1, with a label along the arc and one label near each end. Layout changes,
 * flipping and the two end-label setters rebuild the arc and text sizes through setUpArc. setValue
 * only records a target position and colour, and each onDraw moves both a time-scaled step toward
 * it. onDraw keeps calling invalidate until both arrive. In magnetic-anomaly mode every frame
 * recomputes the target from live SensorsHandler readings compared with the WMMCalc model, and
 * redraws without stopping.
 */
package gov.priretec.ngdc.wmm.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ArcMeasureView extends View {
    
    /**
     * Used only in magnetic-anomaly mode, to read location and magnetometer data on each frame.
     */
    private SensorsHandler sh;
    
    private Path arc;
    
    private Paint arcPaint;
    private Paint textPaint;
    private Paint zeroPosPaint;
    private Paint measurePaint;
    
    private String mainLabel = "";
    private String lowerLabel = "";
    private String upperLabel = "";
    
    private float width;
    private float height;
    
    /**
     * Pixel offsets taken from the "|" glyph bounds, so the marker glyph sits centred on its point
     * of the arc and not beside it.
     */
    private int measureAdjustmentHorz;
    private int measureAdjustmentVert;
    private int zeroPosAdjVert;
    
    float posXUpperLabel;
    float posYUpperLabel;
    float posXLowerLabel;
    float posYLowerLabel;
    
    /**
     * Length of the arc path; the marker's distance along it is currentPos times this length.
     */
    private float pathLength;
    
    private boolean flipHorizontally = false;
    private boolean zeroPositionMark = false;
    
    /**
     * Fractions along the arc, from 0 at the lower end to 1 at the upper end; currentPos is
     * animated toward destPos.
     */
    private float currentPos = 0.5f;
    private float destPos = 0.5f;
    
    private int destColor = Color.GRAY;
    private int currentColor = Color.GRAY;
    /**
     * Channels are kept as floats so that small steps on each frame add up; currentColor is
     * rebuilt from their truncated values.
     */
    private float currentR, currentG, currentB;
    
    /**
     * Time of the previous draw; the starting 0 makes the first gap huge, and onDraw's clamp turns
     * that into a zero step.
     */
    private long prevT = 0;
    
    private boolean isMagneticAnomaly = false;
    
    public ArcMeasureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    public ArcMeasureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public ArcMeasureView(Context context) {
        super(context);
        init(context);
    }
    
    private void init(Context context) {
        arc = new Path();
        sh = SensorsHandler.getInstance(context);
        
        currentR = Color.red(currentColor);
        currentG = Color.green(currentColor);
        currentB = Color.blue(currentColor);
        
        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(Color.WHITE);
        arcPaint.setStrokeWidth(7);
        
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        
        zeroPosPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        zeroPosPaint.setStyle(Paint.Style.FILL);
        zeroPosPaint.setColor(Color.WHITE);
        zeroPosPaint.setTextAlign(Paint.Align.CENTER);
        
        measurePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        measurePaint.setStyle(Paint.Style.FILL);
        measurePaint.setColor(currentColor);
    }
    
    // Keeps the view square, sized by the width spec.
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        
        // Sizes are only known once layout has run, and setUpArc depends on them.
        width = getWidth();
        height = getHeight();
        
        setUpArc();
    }
    
    public void flipHorizontally(boolean flip) {
        flipHorizontally = flip;
        setUpArc();
    }
    
    public void makeMagneticAnomaly() {
        isMagneticAnomaly = true;
    }
    
    private void setUpArc() {
        // The oval is built at twice the view size and only one quarter of it is drawn, so that
        // corner of the oval fills the view. Example: a 300 px view gives w = 600 and paddingX =
        // 50.
        float w = 2f * width;
        float h = 2f * height;
        float size = Math.min(w, h);
        
        // Text scales with the doubled size, so a 300 px view gives text sizes of about 22, 67 and
        // 33 px.
        textPaint.setTextSize(size / 27f);
        measurePaint.setTextSize(size / 9f);
        zeroPosPaint.setTextSize(size / 18f);
        
        Rect bounds = new Rect(0, 0, 0, 0);
        // Label bounds depend on textPaint's new size, so they are measured after it is set; this
        // is why the label setters rerun this method.
        textPaint.getTextBounds(lowerLabel, 0, lowerLabel.length(), bounds);
        float lowerBottomHeight = bounds.bottom - bounds.top;
        float lowerBottomWidth = bounds.right - bounds.left;
        
        textPaint.getTextBounds(upperLabel, 0, upperLabel.length(), bounds);
        float upperSideWidth = bounds.right - bounds.left;
        float upperHeight = bounds.bottom - bounds.top;
        
        measurePaint.getTextBounds("|", 0 , 1, bounds);
        measureAdjustmentHorz = (int) ((bounds.right - bounds.left) * 1.3f);
        measureAdjustmentVert = (int) ((bounds.bottom - bounds.top) * 0.75f);
        
        zeroPosPaint.getTextBounds("|", 0, 1, bounds);
        zeroPosAdjVert = (int) ((bounds.bottom - bounds.top) * 0.75f);
        
        float paddingX = w / 12f;
        float paddingY = h / 12f;
        
        // When flipped, the oval is shifted left by 0.8 of the width so that its upper-right
        // quarter lands inside the view, with room for the upper label on the left.
        float left = flipHorizontally ? upperSideWidth + paddingX - width * 0.8f : paddingX;
        float right = flipHorizontally ? w - 2f * paddingX - width * 0.8f - upperSideWidth * 0.3f : w - 2f * paddingX - upperSideWidth * 1.3f;
        float bottom = h - 2f * paddingY - lowerBottomHeight * 3f;
        
        arc.reset();
        // Android angles run clockwise from three o'clock. Unflipped, the arc goes from the left
        // middle up to the top. Flipped, it goes from the top to the right middle.
        if (flipHorizontally)
            arc.addArc(new RectF(left, paddingY, right, bottom), 270, 90);
        else
            arc.addArc(new RectF(left, paddingY, right, bottom), 180, 90);
        
        posXUpperLabel = flipHorizontally ? upperSideWidth / 2f : (width - (paddingX / 2f));
        posYUpperLabel = paddingY + upperHeight * 0.4f;
        
        posXLowerLabel = flipHorizontally ? (width - (paddingX / 2f) - lowerBottomWidth) : (paddingX + (lowerBottomWidth / 2f));
        posYLowerLabel = height - (paddingY / 2f);
        
        // forceClosed is false, so only the open arc's length is measured.
        PathMeasure pm = new PathMeasure(arc, false);
        pathLength = pm.getLength();
        
    }
    
    /**
     * The main label plays no part in layout, so no setUpArc call is made; it appears on the next
     * draw.
     */
    public void setMainLabel(String mainLabel) {
        this.mainLabel = mainLabel;
    }
    
    public void setLowerLabel(String lowerLabel) {
        this.lowerLabel = lowerLabel;
        setUpArc();
    }
    
    public void setUpperLabel(String upperLabel) {
        this.upperLabel = upperLabel;
        setUpArc();
    }
    
    public void setZeroPositionMark(boolean isZeroPositionMark) {
        zeroPositionMark = isZeroPositionMark;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        if (isMagneticAnomaly) {
            // When the model value's magnitude is 0.4 or less, the marker is centred and grey
            // instead.
            float f = WMMCalc.getCurrentF(sh.getLocationData());
            if (Math.abs(f) > 0.4f) {
                // Relative deviation of the measured field from the model field, mapped to 0..1
                float measuredF = WMMCalc.calculateF(sh.getMagData().getX(), sh.getMagData().getY(), sh.getMagData().getZ());
                // percent equals 0.5 plus the relative deviation. Example: a field measured 10%
                // above the model gives 0.1·2+1 = 1.2, halved to 0.6. A deviation of ±50% or more
                // clamps to 1 or 0.
                float percent = (measuredF - f) / f * 2 + 1;
                percent = (percent / 2f);
                if (percent > 1f)
                    percent = 1f;
                else if (percent < 0f)
                    percent = 0f;
                setValue(percent);
            } else {
                setValue(0.5f);
                // Set after setValue, which in this mode would otherwise pick green for 0.5.
                destColor = Color.GRAY;
            }
        }
        
        long now = System.currentTimeMillis();
        // Gaps over 0.2 s, including the first frame, give no step, so the marker never jumps
        // after a pause.
        float diffT = ((now - prevT) / 1000f);
        if (diffT > 0.2f)
            diffT = 0f;
        updatePos(diffT);
        updateColor(diffT);
        
        // A negative vertical offset of 0.8 of the text size lifts the label off the stroke.
        canvas.drawTextOnPath(mainLabel, arc, 0f, -0.8f * textPaint.getTextSize(), textPaint);
        
        if (zeroPositionMark)
            canvas.drawTextOnPath("|", arc, 0f, zeroPosAdjVert, zeroPosPaint);
        // When flipped, the path runs from the top down to the right end, so 1 − currentPos keeps
        // value 0 at the lower end in both orientations.
        float x = flipHorizontally ? (((1f - currentPos)) * pathLength) - measureAdjustmentHorz : (currentPos * pathLength) - measureAdjustmentHorz;  
        canvas.drawTextOnPath("|", arc, x, measureAdjustmentVert, measurePaint);
        // The stroke is drawn after the marker, so it lies on top of the marker.
        canvas.drawPath(arc, arcPaint);
        
        canvas.drawText(upperLabel, posXUpperLabel, posYUpperLabel, textPaint);
        canvas.drawText(lowerLabel, posXLowerLabel, posYLowerLabel, textPaint);
        
        prevT = now;
        
        // Live sensor targets can change on any frame, so anomaly mode redraws every frame.
        if (isMagneticAnomaly)
            invalidate();
        if (!posIsAtDest() || !colorIsAtDest()) {
            invalidate();
        }
        
    }
    
    /**
     * Colour zones: in anomaly mode red at 0.9 and above or 0.1 and below, orange from 0.75 or
     * 0.25 outward, green in the middle; otherwise green below 0.45, red above 0.55 and yellow
     * between. The value is not clamped here.
     */
    public void setValue(float value) {
        this.destPos = value;
        
        if (isMagneticAnomaly) {
            if (value >= 0.9f || value <= 0.1f)
                destColor = Color.RED;
            else {
                if (value >= 0.75f || value <= 0.25f)
                    destColor = Color.rgb(255, (int) (255 * 0.75f), 0);
                else
                    destColor = Color.GREEN;
            }
        } else {
            if (value < 0.45f)
                destColor = Color.GREEN;
            else if (value > 0.55f)
                destColor = Color.RED;
            else
                destColor = Color.YELLOW;
        }
        // No redraw is needed when both the position and the colour are already reached.
        if (posIsAtDest() && colorIsAtDest())
            return;
        invalidate();
    }
    
    /**
     * This also snaps currentPos to destPos once it is within 0.005, so the approach ends exactly
     * on the target.
     */
    private boolean posIsAtDest() {
        if (Math.abs(currentPos - destPos) < 0.005f) {
            currentPos = destPos;
            return true;
        }
        return false;
    }
    
    private boolean colorIsAtDest() {
        return (currentColor == destColor ? true : false);
    }
    
    private void updatePos(float deltaT) {
        if (posIsAtDest())
            return;
        
        // The marker moves half a unit per second, so a full sweep from 0 to 1 takes 2 s; with the
        // 0.2 s clamp, no frame moves it more than 0.1.
        float step = deltaT / 2f;
        if (currentPos < destPos) {
            currentPos += step;
            if (currentPos > destPos)
                currentPos = destPos;
        }
        else if (currentPos > destPos) {
            currentPos -= step;
            if (currentPos < destPos)
                currentPos = destPos;
        }
    }
    
    private void updateColor(float deltaT) {
        // Ints are compared; snapping here also resets the paint when the target colour was set
        // again.
        if (colorIsAtDest()) {
            currentColor = destColor;
            measurePaint.setColor(currentColor);
            return;
        }
        
        float r = Color.red(destColor);
        float g = Color.green(destColor);
        float b = Color.blue(destColor);
        
        // Each channel changes by up to 500 per second, so a full 0→255 change takes about half a
        // second.
        float step = 500f * deltaT;
        
        // Clamping to the target makes the truncated channels hit it exactly, so currentColor can
        // come to equal destColor and the redraws stop.
        if ((int) currentR != r) {
            if (currentR < r) {
                currentR += step;
                if (currentR > r)
                    currentR = r;
            }
            else if (currentR > r) {
                currentR -= step;
                if (currentR < r)
                    currentR = r;
            }
        }
        if ((int) currentG != g) {
            if (currentG < g) {
                currentG += step;
                if (currentG > g)
                    currentG = g;
            }
            else if (currentG > g) {
                currentG -= step;
                if (currentG < g)
                    currentG = g;
            }
        }
        if ((int) currentB != b) {
            if (currentB < b) {
                currentB += step;
                if (currentB > b)
                    currentB = b;
            }
            else if (currentB > b) {
                currentB -= step;
                if (currentB < b)
                    currentB = b;
            }
        }
        
        // Color.rgb gives full alpha, which matches the opaque target colours used by setValue.
        currentColor = Color.rgb((int) currentR, (int) currentG, (int) currentB);
        measurePaint.setColor(currentColor);
    }
    
}
