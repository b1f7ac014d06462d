package gov.priretec.ngdc.wmm.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import gov.priretec.ngdc.wmm2.R;

/**
 * The SphereView defines a custom view that shows a 3D ellipsoid that
 * represents the magnetic field shape. It can be rotated with screen touch
 * events if the user wants to look at it from different direction.
 * 
 */
public class SphereView extends View {
    private int width;
    private int height;
    private int centerX;
    private int centerY;
    private int radiusScalar;
    private int xColor;
    private int yColor;
    private int zColor;

    private Paint paint;
    private Path path;

    private boolean xPos;
    private boolean yPos;
    private boolean zPos;
    private float destWidth;
    private float destHeight;
    private float destLength;

    private float currentWidth;
    private float currentHeight;
    private float currentLength;

    private SensorsHandler sensorsHandler;

    // remember individual touch points
    private float prevX;
    private float prevY;
    // actually use only azimuth and elevation for 3D shape rotation
    private float azimuth = 65;
    private float elevation = -30;
    private long prevT = 0;
    private float destAzimuth;
    private float destElevation;

    // resetting the angles shouldn't take user input
    private boolean resetingAngles = false;

    /**
     * Constructor for adding the view programatically
     * 
     * @param context the activity context
     */
    public SphereView(Context context) {
        super(context);
        setup(context);
    }

    /**
     * Constructor for adding the view from layout xml
     * 
     * @param context the activity context
     * @param attrs the attributes from the layout xml
     */
    public SphereView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    /**
     * Common setup method for constructors.
     * 
     * @param context the activity context
     */
    private void setup(Context context) {

        // save SensorsHandler singleton
        sensorsHandler = SensorsHandler.getInstance(context);

        // init used objects
        paint = new Paint();
        path = new Path();

        // get rgb colors from resources
        xColor = getResources().getColor(R.color.red);
        yColor = getResources().getColor(R.color.orange);
        zColor = getResources().getColor(R.color.blue);

        // init values, start sphere directly at its default size
        reset();
        // Copying the targets makes the first frame start at the default size instead of growing
        // to it.
        currentWidth = destWidth;
        currentHeight = destHeight;
        currentLength = destLength;
    }

    public boolean isResetingAngles() {
        return resetingAngles;
    }

    public void resetAngles() {
        // Same values as the initial azimuth and elevation fields, so a reset returns to the
        // opening view.
        destAzimuth = 65;
        destElevation = -30;
        resetingAngles = true;
        // make sure azimuth is [0,360]
        azimuth %= 360.0f;
        // Java's % keeps the sign of the dividend, e.g. -30 % 360 is -30, which this step turns
        // into 330.
        if (azimuth < 0) {
            azimuth += 360.0f;
        }
        // the abs() makes sure the correct direction is choosen
        float deltaNegative = Math.abs(azimuth - (destAzimuth - 360.0f));
        float deltaPositive = Math.abs(azimuth - (destAzimuth + 360.0f));
        float deltaRegular = Math.abs(azimuth - destAzimuth);
        // Of destAzimuth - 360, destAzimuth and destAzimuth + 360, the one nearest the normalized
        // azimuth wins, so the reset turns the short way. Example: azimuth 350 gives deltas 645,
        // 285 and 75, so the target becomes 425 and the view turns 75 degrees forward instead of
        // 285 back.
        if (deltaNegative < deltaRegular && deltaNegative < deltaPositive) {
            destAzimuth = destAzimuth - 360.0f;
        } else if (deltaRegular < deltaNegative && deltaRegular < deltaPositive) {
            destAzimuth = destAzimuth;
        } else {
            // Ties also end here. The target can lie outside [0,360), e.g. 425; the next
            // resetAngles call normalizes azimuth again.
            destAzimuth = destAzimuth + 360.0f;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // calculate time since last call of onDraw and save time
        long curT = System.currentTimeMillis();
        // prevT starts at 0, so the first difference is the whole clock value and is discarded
        // below.
        float deltaT = (float) (curT - prevT) / 1000;
        // deltaT is huge after the first time onDraw() is called when
        // starting to use the view, so ignore first rendering timestep
        if (deltaT > 0.2f) {
            // Any gap over 200 ms also becomes a zero step, so animations hold for that frame
            // rather than jump.
            deltaT = 0.0f;
        }

        // draw the 3D ellipse
        drawEllipse(canvas, (int) (currentWidth * radiusScalar), (int) (currentHeight * radiusScalar),
                (int) (currentLength * radiusScalar), (int) azimuth, (int) elevation);

        // so some animations to move from current values to dest values
        SensorsHandler.MagContainer rawMagData = sensorsHandler.getRawMagData();
        float curF = WMMCalc.calculateF(rawMagData.getX(), rawMagData.getY(), rawMagData.getZ());
        // The shape is only retargeted when the field magnitude exceeds 0.4. setParams divides by
        // it, so zero or tiny values never reach that division. Below the threshold the previous
        // targets stay.
        if (curF > 0.4) {
            setParams(rawMagData.getY(), rawMagData.getZ(), rawMagData.getX(), curF);
        }
        // Sizes move linearly at 0.5 units per second, so a change from 0 to 1 takes two seconds.
        float animSpeed = deltaT / 2.0f;
        currentWidth = moveToDest(currentWidth, destWidth, animSpeed);
        currentLength = moveToDest(currentLength, destLength, animSpeed);
        currentHeight = moveToDest(currentHeight, destHeight, animSpeed);

        if (resetingAngles) {
            // animation to reset the view
            animSpeed = deltaT * 200.0f;
            // Angles move at 200 degrees per second, about 3.3 degrees per frame at 60 frames per
            // second.
            elevation = moveToDest(elevation, destElevation, animSpeed);
            azimuth = moveToDest(azimuth, destAzimuth, animSpeed);
            // check for remaining difference
            if (Math.abs(azimuth - destAzimuth) < 0.05 && Math.abs(elevation - destElevation) < 0.05) {
                // moveToDest lands exactly on the target, so this check does become true. Touch
                // rotation resumes afterwards.
                resetingAngles = false;
            }
        }

        // save current time for next round
        prevT = curT;

        // schedule repaint for animation
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // get width and height given by parent
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);

        // Only the sizes of the specs are read, not their modes, so the view always takes the full
        // size offered.
        setMeasuredDimension(width, height);

        // pre-calculate center of view and size for the 3D ellipse
        centerX = width / 2;
        // For example, a 1000 x 1600 view gives radiusScalar 800. A size target of 0.5 then yields
        // an axis parameter of 400 and a half-axis drawn 200 px long.
        centerY = height / 2;
        // radius should be 80% of available space so it all can be visible
        radiusScalar = (int) (Math.min(width, height) * 0.8f);
    }

    /**
     * Draws the 3D ellipsoid for the magnetic field data describing point
     * P(x,y,z). The size of the ellipsoid is related to the parameters a,b,c of
     * the defined formula. A line is drawn along each axis, starting at the
     * origin and being the length of the ellipsoid in that direction. Finally,
     * for better viewer orientation, the connected areas between the axis
     * endpoints are outlined.
     * 
     * Angles = = = = = = Starting from X axis made clockwise: (step 1: +x ->
     * -y, positive azimuth; step 2: +y -> -z; positive elevation)
     * 
     *   (-y)  -azimuth +azimuth (+y)
     * 
     *     | /        \ |
     *     |/          \|
     * -elevation --X-- +elevation
     *     |\          /|
     *     | \        / |
     *   (+z)         (-z)
     * 
     * 
     * @param canvas the canvas
     * @param a the ellipsoid's size along the Y axis
     * @param b the ellipsoid's size along the Z axis
     * @param c the ellipsoid's size along the X axis
     * @param viewAzimuth angle in degrees between positive X and negative Y axis
     * @param viewElevation angle in degrees between positive X and negative Z axis
     */
    private void drawEllipse(Canvas canvas, int a, int b, int c, int viewAzimuth, int viewElevation) {
        // Column j of the result describes axis j (0 = X, 1 = Y, 2 = Z) for its half-axis. Row 1
        // holds the horizontal screen offset from the center and row 2 the vertical one. The sign
        // of row 0 decides which half of that axis is treated as the front.
        float[][] vectors = calcVectors(a, b, c, viewAzimuth, viewElevation);

        // calculate which octant the ellipsoid view is in
        // for cardinal viewing angles, use current coordinate
        int octantX = -(int) Math.signum(vectors[0][0]);
        // Each octant value is +1 or -1. A zero depth component, e.g. X at azimuth 90 or an axis
        // size below 2, falls back to +1 so the multiplications below never collapse a half-axis
        // to nothing.
        if (octantX == 0)
            octantX = 1;
        int octantY = -(int) Math.signum(vectors[0][1]);
        if (octantY == 0)
            octantY = 1;
        int octantZ = -(int) Math.signum(vectors[0][2]);
        if (octantZ == 0)
            octantZ = 1;

        // draw back semi-circles (positive X, Y and Z)
        paint.setStyle(Style.STROKE);
        // The back half-axes and arcs go first and thin (3 px), so the thick (10 px) front strokes
        // drawn afterwards paint over them.
        paint.setStrokeWidth(3);
        // X
        paint.setColor(xColor);
        canvas.drawLine(centerX, centerY, centerX + vectors[1][0] * -octantX, centerY + vectors[2][0] * -octantX,
                paint);
        // Y
        paint.setColor(yColor);
        canvas.drawLine(centerX, centerY, centerX + vectors[1][1] * -octantY, centerY + vectors[2][1] * -octantY,
                paint);
        // Z
        paint.setColor(zColor);
        canvas.drawLine(centerX, centerY, centerX + vectors[1][2] * -octantZ, centerY + vectors[2][2] * -octantZ,
                paint);
        // ellipse connections period semi-circle
        paint.setColor(Color.WHITE);
        // For each pair of axes these nine arcs cover the three quarters that include a back
        // half-axis. The front pass draws the remaining quarter.
        drawArcPath(canvas, vectors[1][0] * -octantX, vectors[2][0] * -octantX, vectors[1][1] * -octantY,
                vectors[2][1] * -octantY);
        drawArcPath(canvas, vectors[1][0] * -octantX, vectors[2][0] * -octantX, vectors[1][1] * octantY,
                vectors[2][1] * octantY);
        drawArcPath(canvas, vectors[1][0] * octantX, vectors[2][0] * octantX, vectors[1][1] * -octantY,
                vectors[2][1] * -octantY);
        drawArcPath(canvas, vectors[1][1] * -octantY, vectors[2][1] * -octantY, vectors[1][2] * -octantZ,
                vectors[2][2] * -octantZ);
        drawArcPath(canvas, vectors[1][1] * -octantY, vectors[2][1] * -octantY, vectors[1][2] * octantZ,
                vectors[2][2] * octantZ);
        drawArcPath(canvas, vectors[1][1] * octantY, vectors[2][1] * octantY, vectors[1][2] * -octantZ,
                vectors[2][2] * -octantZ);
        drawArcPath(canvas, vectors[1][0] * -octantX, vectors[2][0] * -octantX, vectors[1][2] * -octantZ,
                vectors[2][2] * -octantZ);
        drawArcPath(canvas, vectors[1][0] * -octantX, vectors[2][0] * -octantX, vectors[1][2] * octantZ,
                vectors[2][2] * octantZ);
        drawArcPath(canvas, vectors[1][0] * octantX, vectors[2][0] * octantX, vectors[1][2] * -octantZ,
                vectors[2][2] * -octantZ);

        // draw front semi-circles (negative X, Y and Z)
        paint.setStrokeWidth(10);
        // X
        paint.setColor(xColor);
        canvas.drawLine(centerX, centerY, centerX + vectors[1][0] * octantX, centerY + vectors[2][0] * octantX, paint);
        // Y
        paint.setColor(yColor);
        canvas.drawLine(centerX, centerY, centerX + vectors[1][1] * octantY, centerY + vectors[2][1] * octantY, paint);
        // Z
        paint.setColor(zColor);
        canvas.drawLine(centerX, centerY, centerX + vectors[1][2] * octantZ, centerY + vectors[2][2] * octantZ, paint);
        // ellipse connections period semi-circle
        paint.setColor(Color.WHITE);
        drawArcPath(canvas, vectors[1][0] * octantX, vectors[2][0] * octantX, vectors[1][1] * octantY, vectors[2][1]
                * octantY);
        drawArcPath(canvas, vectors[1][1] * octantY, vectors[2][1] * octantY, vectors[1][2] * octantZ, vectors[2][2]
                * octantZ);
        drawArcPath(canvas, vectors[1][0] * octantX, vectors[2][0] * octantX, vectors[1][2] * octantZ, vectors[2][2]
                * octantZ);

        // draw axes labels along ellipsoid axes (after lines to be on top)
        drawAxesLabels(canvas, vectors, a, b, c);
    }

    /**
     * Draws axes labels along ellipsoid axes.
     * 
     * @param canvas the canvas
     * @param vectors pre-calculated 3D point coordinates for source points and dest points
     * @param a the ellipsoid's size along the Y axis
     * @param b the ellipsoid's size along the Z axis
     * @param c the ellipsoid's size along the X axis
     */
    private void drawAxesLabels(Canvas canvas, float[][] vectors, int a, int b, int c) {
        paint.setStyle(Style.FILL);
        final int textSize = 50;
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        // X
        float adjust = c == 0 ? 0 : -vectors[1][0] / c * textSize;
        // Only leftward nudges survive, and only for labels left of the center. drawText extends
        // the text to the right of its anchor, so this keeps it clear of the axis end. Since the
        // horizontal offset never exceeds the half-size, the nudge is at most 25 px.
        if (adjust > 0 && xPos || adjust < 0 && !xPos) {
            adjust = 0;
        }
        paint.setColor(xColor);
        if (xPos) {
            // Labels sit 8% beyond the axis end. The added 15 px (0.3 × 50) lowers the baseline
            // toward that point. Which end gets the label follows xPos, the sign of the measured
            // component, not which end faces the viewer.
            canvas.drawText("+X", centerX + -vectors[1][0] * 1.08f + adjust, centerY + (-vectors[2][0] * 1.08f)
                    + textSize * 0.3f, paint);
        } else {
            canvas.drawText("-X", centerX + vectors[1][0] * 1.08f - adjust, centerY + (vectors[2][0] * 1.08f)
                    + textSize * 0.3f, paint);
        }
        // Y
        adjust = a == 0 ? 0 : vectors[1][1] / a * textSize;
        if (adjust > 0 && yPos || adjust < 0 && !yPos) {
            adjust = 0;
        }
        paint.setColor(yColor);
        if (yPos) {
            canvas.drawText("+Y", centerX + vectors[1][1] * 1.08f + adjust, centerY + (vectors[2][1] * 1.08f)
                    + textSize * 0.3f, paint);
        } else {
            canvas.drawText("-Y", centerX - vectors[1][1] * 1.08f - adjust, centerY + (-vectors[2][1] * 1.08f)
                    + textSize * 0.3f, paint);
        }
        // Z
        adjust = b == 0 ? 0 : vectors[2][2] / b * textSize * 0.5f;
        // For Z the nudge is vertical and at most 12.5 px. Only downward shifts survive, applied
        // to labels below the center, because text rises above its baseline.
        if (adjust < 0 && zPos || adjust > 0 && !zPos) {
            adjust = 0;
        }
        paint.setColor(zColor);
        if (zPos) {
            // vectors[1][2] is always 0, so this is a fixed 10 px sideways step that keeps the
            // label off the vertical Z line.
            canvas.drawText("+Z", centerX + (vectors[1][2] + textSize * 0.2f), centerY
                    + (vectors[2][2] * 1.08f + adjust), paint);
        } else {
            canvas.drawText("-Z", centerX - (vectors[1][2] + textSize * 0.2f), centerY
                    + (-vectors[2][2] * 1.08f - adjust), paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // decide which action was done
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                prevX = event.getRawX();
                prevY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // if view is just resetting it's angles then ignore user
                // events, but remember last coordinate to stable repositioning
                if (resetingAngles) {
                    // reset temporary to get rid of accumulated touch
                    prevX = event.getRawX();
                    prevY = event.getRawY();
                } else {
                    // rotate sphere with difference between current touch
                    // coordinates and previous change azimuth and elevation
                    azimuth += (event.getRawX() - prevX) / 5.0f;
                    // 5 px of finger travel is one degree. Elevation is clamped to ±90, but
                    // azimuth grows without bound until resetAngles wraps it.
                    elevation -= (event.getRawY() - prevY) / 5.0f;
                    // stay between limits
                    if (elevation >= 90.0f) {
                        elevation = 90;
                    } else if (elevation <= -90.0f) {
                        elevation = -90;
                    }
                    // save current touch coordinate
                    prevX = event.getRawX();
                    prevY = event.getRawY();
                }
                break;
            case MotionEvent.ACTION_UP:
            default:
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Performs all needed trigonometry to calculate dest points coordinates for
     * 3D cube. Starting vectors on X, Y and Z axis. The new coordinates of all
     * starting points are multiplied with a rotation matrix for using the given
     * azimuth. At last the position values for the axes are calculated with
     * the elevation.
     * 
     * @param a the ellipsoid's size along the Y axis
     * @param b the ellipsoid's size along the Z axis
     * @param c the ellipsoid's size along the X axis
     * @param viewAzimuth angle in degrees between positive X and negative Y axis
     * @param viewElevation angle in degrees between positive X and negative Z axis
     * @return calculated 3D point coordinates for source points and dest points
     */
    private float[][] calcVectors(int a, int b, int c, int viewAzimuth, int viewElevation) {
        // use radians for easier trigonometry
        float azimuthRads = (float) Math.toRadians(viewAzimuth);
        // The half-sizes in startPoints use int division before widening to float, e.g. c = 465
        // gives 232.0.
        float elevationRads = (float) Math.toRadians(viewElevation);

        // first array is original start coordinates for 3D cube
        // it's 3x3 for 3 dimensions and if the point on an axis the third
        // dimension has got the value 0
        float[][] startPoints = new float[][] { { c / 2, 0, 0 }, { 0, a / 2, 0 }, { 0, 0, -b / 2 } };
        // create a Rotation Matrix (3x3) for the given azimuth
        float[][] rotationMatrix = new float[][] { { (float) Math.cos(azimuthRads), (float) Math.sin(azimuthRads), 0 },
                { -(float) Math.sin(azimuthRads), (float) Math.cos(azimuthRads), 0 }, { 0, 0, 1 } };

        // multiply the rotation with the starting points coordinates
        float[][] result = new float[3][3];
        // init result matrix
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                result[i][j] = 0;
            }
        }
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                for (int k = 0; k < 3; k++) {
                    // startPoints is diagonal, so each product reduces to rotationMatrix[i][j]
                    // times the half-size of axis j. Row 2 of the product is replaced just below.
                    result[i][j] += rotationMatrix[i][k] * startPoints[k][j];
                }
            }
        }

        // also calc the coordinates for the axes position
        result[2][0] = (float) (c / 2 * Math.sin(elevationRads) * Math.cos(azimuthRads));
        // Row 2 gets the elevation-tilted vertical offsets. Row 0 column 2 gets sin(elevation)
        // alone, which only serves as the Z depth sign. Row 1 column 2 stays 0, so the Z axis is
        // always drawn vertically.
        result[2][1] = (float) (a / 2 * Math.sin(elevationRads) * Math.sin(azimuthRads));
        result[2][2] = (float) (-b / 2 * Math.cos(elevationRads));
        result[0][2] = (float) Math.sin(elevationRads);

        return result;
    }

    /**
     * Draws an arc from (x,y) to (x0,y0), both relative to the view center.
     * A cubic bezier path is used to create the curvature.
     * 
     * @param canvas the canvas
     * @param x horizontal offset of the start point
     * @param y vertical offset of the start point
     * @param x0 horizontal offset of the end point
     * @param y0 vertical offset of the end point
     */
    private void drawArcPath(Canvas canvas, float x, float y, float x0, float y0) {
        // one cubic path version
        path.reset();
        // The shared path is cleared first; otherwise every earlier arc would be redrawn too.
        path.moveTo(centerX + x, centerY + y);
        // The control points are the start and the sum of both offsets, the far corner of the
        // parallelogram they span. This bends the curve outward between the two axis ends.
        path.cubicTo(centerX + x, centerY + y, centerX + x + x0, centerY + y + y0, centerX + x0, centerY + y0);
        canvas.drawPath(path, paint);
    }

    public void reset() {
        // Only targets and label signs change here. onDraw then animates the current sizes toward
        // 0.58, and the angles are untouched.
        this.destWidth = 0.58f;
        this.destHeight = 0.58f;
        this.destLength = 0.58f;
        this.xPos = true;
        this.yPos = true;
        this.zPos = true;
    }

    public void setParams(float y, float z, float x, float f) {
        // A component of exactly 0 counts as negative.
        if (x > 0) {
            xPos = true;
        } else {
            xPos = false;
        }
        if (y > 0) {
            yPos = true;
        } else {
            yPos = false;
        }
        if (z > 0) {
            zPos = true;
        } else {
            zPos = false;
        }
        // Each target is the component divided by f, e.g. y = 3, z = 4, x = 0 with f = 5 gives
        // 0.6, 0.8 and 0.
        destWidth = Math.abs(y) / f;
        destHeight = Math.abs(z) / f;
        destLength = Math.abs(x) / f;
    }

    /**
     * Interpolates the value to the final destination. If it comes within
     * animSpeed distance the value is clamped.
     * 
     * @param val value moving towards dest
     * @param dest destination value
     * @param animSpeed speed of animation
     * @return new interpolated value
     */
    private float moveToDest(float val, float dest, float animSpeed) {
        // move value towards dest but if the difference is lower than it 
        // should add, just use the dest as new value
        if (val < dest) {
            // The step is fixed rather than proportional, so motion is linear and never
            // overshoots. A step of 0 leaves the value unchanged.
            val += animSpeed;
            if (val >= dest) {
                val = dest;
            }
        } else if (val > dest) {
            val -= animSpeed;
            if (val <= dest) {
                val = dest;
            }
        }
        return val;
    }
}
