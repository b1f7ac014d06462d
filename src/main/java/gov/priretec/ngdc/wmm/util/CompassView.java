package gov.priretec.ngdc.wmm.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import gov.priretec.ngdc.wmm2.R;

/**
 *  View with nested compasses, cartesian bubble display and drifting declination arc.
 */
public class CompassView extends View {
	//black
	static final int INSIDE_CIRCLE_COLOR = Color.BLACK;
	//green
	static final int OUTSIDE_COMPASS_COLOR_TRI = Color.rgb(0, 146, 61);
	//orange
	static final int INSIDE_COMPASS_COLOR_TRI = Color.rgb(245, 130, 0);
	//light blue
	static final int BUBBLE_COLOR = Color.rgb(0, 174, 239);
	//kelly green!
	public static final int OUTSIDE_COMPASS_COLOR = Color.rgb(120, 178, 43);
	//golden yellow (orangish)
	public static final int INSIDE_COMPASS_COLOR = Color.rgb(215, 218, 39);
	
	/**
	 * Derived in onLayout from the view's size, so they are only valid after the first layout
	 * pass.
	 */
	private float centerX, centerY, width, height;

	private float outsideCompassRadius, insideCompassRadius, insideCircleRadius, bubbleRadius;
	private float bubbleRadiusPositionScalar;
	private float halfLineThickness, halfLineLength;
	private float outsideCompassLength, insideCompassLength;
	private float directionLeftShift, directionUpShift, angleUpShift, arrowUpShift;
	
	/**
	 * Each dest/current pair animates: the setters write dest, and the update methods move current
	 * toward it every frame.
	 */
	private float destOutsideCompassAngle, currentOutsideCompassAngle, destMagneticDec,
	currentMagneticDec, destBubbleX, currentBubbleX, destBubbleY, currentBubbleY;
	
	private SensorsHandler sh;
	
	private Paint outsideCompassPaint, insideCompassPaint, insideCirclePaint, 
	compassBorderPaint, linePaint, directionPaint, anglePaint, insideCompassTrianglePaint, 
	outsideCompassTrianglePaint, bubblePaint, arrowArcPaint, arrowPaint;
	
	private Path outsideCompassPath, insideCompassPath, insideCompassTrianglePath, 
	outsideCompassTrianglePath, arcPath;
	
	/**
	 * Zero makes the first deltaT huge, so the 0.2 s clamp in onDraw freezes the first frame
	 * instead of jumping.
	 */
	private long prevT = 0;
	
	public CompassView(Context context) {
		super(context);
		init(context);
	}
	
	public CompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public CompassView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		sh = SensorsHandler.getInstance(context);
		
		destOutsideCompassAngle = 0;
		currentOutsideCompassAngle = 0;
		destMagneticDec = 0;
		currentMagneticDec = 0;
		destBubbleX = 0;
		currentBubbleX = 0;
		destBubbleY = 0;
		currentBubbleY = 0;
		
		arcPath = new Path();
		outsideCompassPath = new Path();
		insideCompassPath = new Path();
		outsideCompassTrianglePath = new Path();
		insideCompassTrianglePath = new Path();
		
		outsideCompassPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		outsideCompassPaint.setStyle(Paint.Style.FILL);
		outsideCompassPaint.setColor(OUTSIDE_COMPASS_COLOR);
		
		insideCompassPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		insideCompassPaint.setStyle(Paint.Style.FILL);
		insideCompassPaint.setColor(INSIDE_COMPASS_COLOR);

		insideCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		insideCirclePaint.setStyle(Paint.Style.FILL);
		insideCirclePaint.setColor(INSIDE_CIRCLE_COLOR);

		compassBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		compassBorderPaint.setStyle(Paint.Style.STROKE);
		compassBorderPaint.setColor(Color.WHITE);
		compassBorderPaint.setStrokeWidth(5.0f);
		
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		linePaint.setColor(Color.WHITE);
		
		directionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		directionPaint.setStyle(Paint.Style.FILL);
		directionPaint.setColor(Color.WHITE);
		
		anglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		anglePaint.setStyle(Paint.Style.FILL);
		anglePaint.setColor(Color.WHITE);
		
		halfLineThickness = compassBorderPaint.getStrokeWidth() / 2.0f;
		
		outsideCompassTrianglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		outsideCompassTrianglePaint.setColor(OUTSIDE_COMPASS_COLOR_TRI);
		outsideCompassTrianglePaint.setStyle(Paint.Style.FILL);
		
		arrowArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		arrowArcPaint.setStyle(Paint.Style.STROKE);
		arrowArcPaint.setStrokeWidth(10.0f);
		
		arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		arrowPaint.setStyle(Paint.Style.STROKE);
		arrowPaint.setTextAlign(Paint.Align.RIGHT);
		
		insideCompassTrianglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		insideCompassTrianglePaint.setStyle(Paint.Style.FILL);
		insideCompassTrianglePaint.setColor(INSIDE_COMPASS_COLOR_TRI);

		bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bubblePaint.setStyle(Paint.Style.FILL);
		bubblePaint.setColor(BUBBLE_COLOR);
	}
	
	//square view: the width spec is used for both dimensions
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Passing the width spec for both dimensions makes the view square, so the height comes
		// from the width.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
		
	@Override
	protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
	    super.onLayout(changed, left, top, right, bottom);
	        
		width = getWidth();
		height = getHeight();
		
		centerX = width/2.0f;
		centerY = height/2.0f;
		
		// Half the border stroke is subtracted so the outer border stays inside the view instead
		// of being clipped at the edge.
		outsideCompassRadius = Math.min(width,height) / 2.0f - compassBorderPaint.getStrokeWidth() / 2.0f;
		insideCompassRadius = outsideCompassRadius * 0.68f;
		insideCircleRadius = outsideCompassRadius * 0.35f;
		bubbleRadius = outsideCompassRadius * 0.04f;
		// A bubble at unit distance touches the edge of the centre circle. With an outer radius of
		// 100: inner circle 35, bubble 4, scalar 31.
		bubbleRadiusPositionScalar = insideCircleRadius - bubbleRadius;
		
		halfLineLength = insideCircleRadius / 1.5f;
		
		outsideCompassPath.reset();
		outsideCompassPath.addCircle(centerX, centerY, outsideCompassRadius, Path.Direction.CW);
		
		//rotate the path so that text on it starts at the top
		Matrix outsideMatrix = new Matrix();
		
		RectF computedBounds = new RectF();
		outsideCompassPath.computeBounds(computedBounds, true);
		// A quarter turn back (270°) moves the circle path's start to 12 o'clock, so text offsets
		// measured along the path line up with compass bearings.
		outsideMatrix.postRotate(270, computedBounds.centerX(), computedBounds.centerY());
		outsideCompassPath.transform(outsideMatrix);
		
		insideCompassPath.reset();
		insideCompassPath.addCircle(centerX, centerY, insideCompassRadius, Path.Direction.CW);
		
		Matrix insideMatrix = new Matrix();
		// computedBounds is reused for the inner circle, and its values are overwritten here.
		insideCompassPath.computeBounds(computedBounds, true);
		insideMatrix.postRotate(270, computedBounds.centerX(), computedBounds.centerY());
		insideCompassPath.transform(insideMatrix);
		
		// The length is 2πr, and label offsets are fractions of it. For r = 100 the length is
		// about 628, so east at 0.25 is about 157 along the path.
		outsideCompassLength = new PathMeasure(outsideCompassPath, false).getLength();
		insideCompassLength = new PathMeasure(insideCompassPath, false).getLength();
		
	    //adjusting text size to the view size
		directionPaint.setTextSize(outsideCompassRadius/8.0f);
		anglePaint.setTextSize(outsideCompassRadius/10.0f);
		arrowPaint.setTextSize(outsideCompassRadius/4.0f);
		
		Rect textBounds = new Rect(0, 0, 0 ,0);
		directionPaint.getTextBounds("N", 0, 1, textBounds);
		float textheight = textBounds.bottom - textBounds.top;
		float textwidth = textBounds.right - textBounds.left;
		
		//shifting text to half its width to the left
		directionLeftShift = -textwidth/2.0f;
		//shift text down from the path by a multiple of its height
		directionUpShift = textheight * 2.05f;
		angleUpShift = textheight * 3.3f;
		
		// Measured with directionPaint, so arrowUpShift follows the direction-letter size, not
		// arrowPaint's larger size.
		directionPaint.getTextBounds("▸", 0, 1, textBounds);
		float arrowTextheight = textBounds.bottom - textBounds.top;	
		arrowUpShift = (arrowTextheight*2.0f);

		float triangleLeft = centerX - textwidth*1.9f;
		float triangleRight = centerX + textwidth*1.9f;
		// The triangle base sits just below the N label (1.1 × its downward shift), and the apex
		// points outward toward the rim.
		float triangleTop = centerY - outsideCompassRadius + directionUpShift*1.1f;
		float triangleHeight = textheight*2.2f;
		
		outsideCompassTrianglePath.reset();
		outsideCompassTrianglePath.setFillType(Path.FillType.EVEN_ODD);
		outsideCompassTrianglePath.moveTo(triangleLeft, triangleTop);
		outsideCompassTrianglePath.lineTo(triangleRight, triangleTop);
		outsideCompassTrianglePath.lineTo(centerX, triangleTop - triangleHeight);
		outsideCompassTrianglePath.lineTo(triangleLeft, triangleTop);
		outsideCompassTrianglePath.close();
		
		// The inner triangle reuses the outer triangle's width and height; only its vertical
		// position follows the smaller radius.
		triangleTop = centerY - insideCompassRadius + directionUpShift*1.1f;
		insideCompassTrianglePath.reset();
		insideCompassTrianglePath.setFillType(Path.FillType.EVEN_ODD);
		insideCompassTrianglePath.moveTo(triangleLeft, triangleTop);
		insideCompassTrianglePath.lineTo(triangleRight, triangleTop);
		insideCompassTrianglePath.lineTo(centerX, triangleTop - triangleHeight);
		insideCompassTrianglePath.lineTo(triangleLeft, triangleTop);
		insideCompassTrianglePath.close();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		//hacked-in delta time for independent velocity
		long currentT = System.currentTimeMillis();
		// deltaT is in seconds and scales every animation step below.
		float deltaT = (currentT - prevT) / 1000.0f;
		
		//get value in degrees
		float magneticDec = WMMCalc.getCurrentDec(sh.getLocationData());
		
		// Android canvas rotation is clockwise, so subtracting heading and declination turns the
		// dial back to put its north at true north.
		setOutsideCompassAngle( 360 - sh.getCompassDeg() - magneticDec );
		setMagneticDec(magneticDec);
		
		//bubble view of accelerometers, in multiples of gravity
		float[] accelerometers = sh.getAccelerometers();
		// Dividing by 9.8 gives multiples of gravity, so a flat device reads near (0, 0).
		float x = accelerometers[0]/9.8f;
		float y = accelerometers[1]/9.8f;
		
		setBubbleCoord(x, y);
		
		//time more that 0.2s ago
		if(deltaT > 0.200f) {
			//not animate if there is a considerable delay
			deltaT = 0;
		}
		
		// The targets must be set before these updates, so each frame moves toward the newest
		// sensor values.
		updateMagneticDec(deltaT);
		updateOutsideCompassAngle(deltaT);
		updateBubbleCoord(deltaT);
				
		//proportional-ish font spacing of angle numbers in the arc
		anglePaint.setLetterSpacing(anglePaint.getTextSize()/250.0f);
		float oneDigitShift = -anglePaint.measureText("0")/2.0f;
		float twoDigitShift = -anglePaint.measureText("00")/2.0f;
		float threeDigitShift = -anglePaint.measureText("000")/2.0f;
		
		//OUTSIDE COMPASS
		canvas.save();
		// This rotation stays in effect for the inner compass, whose own rotation stacks on
		// top. The restore after the inner compass undoes both.
		canvas.rotate(currentOutsideCompassAngle, centerX, centerY);

		float east = 0.250f;
		float south = 0.500f;
		float west = 0.750f;
		
		canvas.drawCircle(centerX, centerY, outsideCompassRadius, outsideCompassPaint);
		canvas.drawPath(outsideCompassTrianglePath, outsideCompassTrianglePaint);
		canvas.drawPath(outsideCompassTrianglePath, compassBorderPaint);
		canvas.drawTextOnPath("N", outsideCompassPath, directionLeftShift*1.2f, directionUpShift, directionPaint);
		canvas.drawTextOnPath("0", outsideCompassPath, oneDigitShift, angleUpShift, anglePaint);
		canvas.drawTextOnPath("45", outsideCompassPath, twoDigitShift+(outsideCompassLength*0.125f), angleUpShift, anglePaint);		
		canvas.drawTextOnPath("E", outsideCompassPath, directionLeftShift+(outsideCompassLength*(east)), directionUpShift, directionPaint);
		canvas.drawTextOnPath("90", outsideCompassPath, twoDigitShift+(outsideCompassLength*(east)), angleUpShift, anglePaint);
		canvas.drawTextOnPath("135", outsideCompassPath, threeDigitShift+(outsideCompassLength*0.375f), angleUpShift, anglePaint);		
		canvas.drawTextOnPath("S", outsideCompassPath, directionLeftShift+(outsideCompassLength*(south)), directionUpShift, directionPaint);
		canvas.drawTextOnPath("180", outsideCompassPath, threeDigitShift+(outsideCompassLength*(south)), angleUpShift, anglePaint);
		canvas.drawTextOnPath("225", outsideCompassPath, threeDigitShift+(outsideCompassLength*0.625f), angleUpShift, anglePaint);
		canvas.drawTextOnPath("W", outsideCompassPath, directionLeftShift+(outsideCompassLength*(west)), directionUpShift, directionPaint);
		canvas.drawTextOnPath("270", outsideCompassPath, threeDigitShift+(outsideCompassLength*(west)), angleUpShift, anglePaint);
		canvas.drawTextOnPath("315", outsideCompassPath, threeDigitShift+(outsideCompassLength*0.875f), angleUpShift, anglePaint);
		//border on top
		canvas.drawCircle(centerX, centerY, outsideCompassRadius, compassBorderPaint);

		//INSIDE COMPASS
		//proportional-ish font spacing of angle numbers in the arc
		anglePaint.setLetterSpacing(anglePaint.getTextSize()/125.0f);
		oneDigitShift = -anglePaint.measureText("0")/2.0f;
		twoDigitShift = -anglePaint.measureText("00")/2.0f;
		threeDigitShift = -anglePaint.measureText("000")/2.0f;
		
		// The rotation is added to the outer angle, so the inner M points at magnetic north: true
		// north offset by the declination.
		canvas.rotate(currentMagneticDec, centerX, centerY);
		canvas.drawCircle(centerX, centerY, insideCompassRadius, insideCompassPaint);
		canvas.drawPath(insideCompassTrianglePath, compassBorderPaint);
		canvas.drawPath(insideCompassTrianglePath, insideCompassTrianglePaint);
		canvas.drawTextOnPath("M", insideCompassPath, directionLeftShift*1.2f, directionUpShift, directionPaint);
		canvas.drawTextOnPath("0", insideCompassPath, oneDigitShift, angleUpShift, anglePaint);
		canvas.drawTextOnPath("E", insideCompassPath, directionLeftShift+(insideCompassLength*(east)), directionUpShift, directionPaint);
		canvas.drawTextOnPath("90", insideCompassPath, twoDigitShift+(insideCompassLength*(east)), angleUpShift, anglePaint);
		canvas.drawTextOnPath("S", insideCompassPath, directionLeftShift+(insideCompassLength*(south)), directionUpShift, directionPaint);
		canvas.drawTextOnPath("180", insideCompassPath, threeDigitShift+(insideCompassLength*(south)), angleUpShift, anglePaint);
		canvas.drawTextOnPath("W", insideCompassPath, directionLeftShift+(insideCompassLength*(west)), directionUpShift, directionPaint);
		canvas.drawTextOnPath("270", insideCompassPath, threeDigitShift+(insideCompassLength*(west)), angleUpShift, anglePaint);
		//border on top
		canvas.drawCircle(centerX, centerY, insideCompassRadius, compassBorderPaint);
		canvas.restore();

		//Draw drifting arrow - always magnetic by definition
		float threshold = arrowPaint.getTextSize()/50.0f;
		float degrees = currentMagneticDec;
		
		boolean drawArrow = true;
		// Below the threshold the arc keeps its full small sweep but gets no head.
		if(Math.abs(degrees) < threshold) {
			//don't draw arrow
			threshold = 0.0f;
			drawArrow = false;
		}
		int arrowColor;
		float sweepAngle;
		// Zero declination takes the west branch, with an arc of zero sweep.
		if(degrees > 0.0f) {
			//east
			arrowColor = Color.RED;
			sweepAngle = degrees - threshold;
		} else {
			//west
			arrowColor = getResources().getColor(R.color.light_blue);
			sweepAngle = degrees + threshold;	
		}
		
		arrowArcPaint.setColor(arrowColor);
		arrowPaint.setColor(arrowColor);
		arrowPaint.setStyle(Paint.Style.FILL);
		arcPath.reset();

		// The arc is drawn after restore, so the outer angle is added by hand. -90 moves addArc's
		// 3 o'clock zero to 12 o'clock, and the sweep equals the declination in degrees.
		arcPath.addArc(centerX - insideCompassRadius, centerY - insideCompassRadius, 
				centerX + insideCompassRadius, centerY + insideCompassRadius, 
				currentOutsideCompassAngle - 90, sweepAngle);
		
		canvas.drawPath(arcPath, arrowArcPaint);
		
		if(drawArrow) {
			//large offset places the arrow head at the end of the arc
			canvas.drawTextOnPath("▸", arcPath, 9999.0f, arrowUpShift, arrowPaint);
		}
		
		//draw circle with border at center
		canvas.drawCircle(centerX, centerY, insideCircleRadius, insideCirclePaint);
		canvas.drawCircle(centerX, centerY, insideCircleRadius, compassBorderPaint);

		//draw big + at center
		canvas.drawRect(centerX - halfLineThickness, centerY - halfLineLength,
				centerX + halfLineThickness, centerY + halfLineLength, linePaint);
		canvas.drawRect(centerX - halfLineLength, centerY - halfLineThickness,
				centerX + halfLineLength, centerY + halfLineThickness, linePaint);
		
		//cartesian display of accelerometer
		float bubbleX = centerX + currentBubbleX * bubbleRadiusPositionScalar;
		float bubbleY = centerY + currentBubbleY * bubbleRadiusPositionScalar;

		canvas.drawCircle(bubbleX, bubbleY, bubbleRadius, bubblePaint);
		canvas.drawCircle(bubbleX, bubbleY, bubbleRadius, compassBorderPaint);

		// invalidate redraws continuously, and prevT makes the next frame's deltaT the real frame
		// interval.
		prevT = currentT;
		invalidate();
	}
	
	/** 
	 * Returns the current true heading in degrees, clockwise from north.
	 * @return The heading in [0, 360)
	 */
	public float getCurrentTrueHeading() {
		//convert to clockwise from north
		return ((360.0f - currentOutsideCompassAngle) % 360.0f + 360.0f) % 360.0f;
	}
	
	/** 
	 * Sets the direction of the bubble in x and y, relative to the center of the view. 
	 * @param x The x direction in [-1, 1]
	 * @param y The y direction in [-1, 1]
	 */
	private void setBubbleCoord(float x, float y) {
		//setting destination coordinates
		float r = Math.min((float) Math.sqrt(x*x + y*y), 1.0f);
		//"proportionality" of the component = the cosine
		float theta = (float) Math.toDegrees(Math.atan(y/x));
		//fix for quadrants II and III
		if(x < 0.0f) {
			// atan returns only (-90°, 90°), so 180° is added for negative x. With x = 0, y/x is
			// infinite and atan gives ±90°.
			theta += 180.0f;
		}
		
		//cartesian y = -radius to maintain nature
		destBubbleX = (float) (r*Math.cos(Math.toRadians(theta)));
		// Screen y grows downward, so y is negated to keep the bubble's vertical sense. Example: x
		// = 1, y = 1 gives r = 1 after clamping, θ = 45°, giving (0.707, -0.707).
		destBubbleY = (float) (-r*Math.sin(Math.toRadians(theta)));
	}
	
	/**
	 * Shift bubble coordinates
	 * @param deltaT Time difference to scale by 
	 */
	private void updateBubbleCoord(float deltaT) {
		//animation speed factor
		float velocityChange = 5.0f;

		// The step is a fraction of the remaining gap, which gives an easing-out motion. At 60 fps
		// about 8% is covered per frame. deltaT ≤ 0.2 keeps the factor ≤ 1, so one step never
		// passes the target.
		float step = Math.abs(destBubbleX - currentBubbleX)*deltaT*velocityChange;
		//x direction
		if(currentBubbleX < destBubbleX) {
			currentBubbleX += step;
			if(currentBubbleX > destBubbleX) {
				currentBubbleX = destBubbleX;
			}
		} else if (currentBubbleX > destBubbleX) {
			currentBubbleX -= step;
			if(currentBubbleX < destBubbleX) {
				currentBubbleX = destBubbleX;
			}
		}

		step = deltaT*Math.abs(destBubbleY - currentBubbleY)*velocityChange;
		//y direction
		if(currentBubbleY < destBubbleY) {
			currentBubbleY += step;
			if(currentBubbleY > destBubbleY) {
				currentBubbleY = destBubbleY;
			}
		} else if (currentBubbleY > destBubbleY) {
			currentBubbleY -= step;
			if(currentBubbleY < destBubbleY) {
				currentBubbleY = destBubbleY;
			}
		}
	}
	
	/**
	 * Sets the absolute heading based on the deg mod 360.
	 * The rotation takes the fastest route.
	 * @param deg The heading in degrees
	 */
	private void setOutsideCompassAngle(float deg) {
		//finding nearest path for setting outside compass	
		float nearestRotation = (deg+360) % 360;
		// Normalising current keeps angles bounded across calls, since dest can lie in [-360,
		// 720).
		currentOutsideCompassAngle = (currentOutsideCompassAngle+360) % 360;
		// Example: current 350, target 10 gives candidates -350, 10 and 370 at distances 700, 340
		// and 20, so it rotates +20 to 370 instead of -340.
		float x1 = nearestRotation - 360;
		float x2 = nearestRotation;
		float x3 = nearestRotation + 360;
		//compare with distances from current to extremes
		float d1 = Math.abs(currentOutsideCompassAngle - x1);
		float d2 = Math.abs(currentOutsideCompassAngle - x2);
		float d3 = Math.abs(currentOutsideCompassAngle - x3);
		
		// Ties fall through to x3.
		if(d1 < d2 && d1 < d3) {
			destOutsideCompassAngle = x1;
		} else if (d2 < d1 && d2 < d3) {
			destOutsideCompassAngle = x2;
		} else {
			destOutsideCompassAngle = x3;
		}
	}

	/**
	 * Sets the magnetic declination to the value of degrees.
	 * This declination value is animated until it reaches the 
	 * current declination value. 
	 * @param deg The declination in degrees
	 */
	private void setMagneticDec(float deg) {
		this.destMagneticDec = deg;
	}
	
	/**
	 * Shift magnetic declination
	 * @param deltaT Time difference to scale by 
	 */
	private void updateMagneticDec(float deltaT) {
		// With no speed factor, each frame covers deltaT of the gap (at most 20%), so this eases
		// more slowly than the bubble.
		float step = deltaT*Math.abs(destMagneticDec - currentMagneticDec);
		if(currentMagneticDec < destMagneticDec) {
			currentMagneticDec += step;
			if(currentMagneticDec > destMagneticDec) {
				currentMagneticDec = destMagneticDec;
			}
		} else if (currentMagneticDec > destMagneticDec) {
			currentMagneticDec -= step;
			if(currentMagneticDec < destMagneticDec) {
				currentMagneticDec = destMagneticDec;
			}
		}
	}
	
	/**
	 * Shift outside compass by a little
	 * @param deltaT Time difference to scale by 
	 */
	private void updateOutsideCompassAngle(float deltaT) {
		// The step is proportional to the gap, so a long turn starts fast and slows near its
		// target.
		float step = deltaT*Math.abs(destOutsideCompassAngle - currentOutsideCompassAngle);
		
		if(currentOutsideCompassAngle < destOutsideCompassAngle) {
			currentOutsideCompassAngle += step;
			if(currentOutsideCompassAngle > destOutsideCompassAngle) {
				currentOutsideCompassAngle = destOutsideCompassAngle;
			}
		} else if (currentOutsideCompassAngle > destOutsideCompassAngle) {
			currentOutsideCompassAngle -= step;
			if(currentOutsideCompassAngle < destOutsideCompassAngle) {
				currentOutsideCompassAngle = destOutsideCompassAngle;
			}
		}	
	}

}
