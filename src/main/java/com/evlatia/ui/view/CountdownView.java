package com.evlatia.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.evlatia.ui.R;

/**
 * A view that can draw a circle with a variable sized portion filed with a solid color.
 *
 * <p>Custom Attributes:
 *
 * <ul>
 *   <li>{@code timerSize}: the size of the circle in px.
 *   <li>{@code timerColor}: the fill and border color of the circle as a color integer (0xAARRGGBB).
 * </ul>
 */
public class CountdownView extends View {
  private static final String TAG = "CountdownView";

  private static final int DEFAULT_COLOR = 0xff3060c0;

  /** Area to draw on the canvas. */
  private RectF mDrawingRect;

  /** Paint for the border. */
  private final Paint mBorderPaint;

  /** Paint for the arc fill. */
  private final Paint mArcFillPaint;

  /** The size of the timer as set in it's XML drawing parameters. */
  private final float mTimerSize;

  /** The phase of the cycle between 0.0 and 1.0. */
  private double mPhase;

  public CountdownView(Context c) {
    this(c, null);
  }

  
  public CountdownView(Context c, AttributeSet attrs) {
    super(c, attrs);

    // Load the styled attributes and set their properties
    TypedArray attributes = c.getTheme().obtainStyledAttributes(attrs, R.styleable.CountdownView, 0, 0 );

    int timerColor;
    
    try {
      // Falls back to black when timerColor is not set.
      timerColor = attributes.getColor(
          R.styleable.CountdownView_timerColor, Color.BLACK);
      mTimerSize = attributes.getDimension(R.styleable.CountdownView_timerSize, 0);
    } finally {
      // Recycling in finally returns the TypedArray even if reading an attribute throws.
      attributes.recycle();
    }

    mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // The 1px stroke matches the 1px inset of mDrawingRect, so the border stays within the view
    // bounds.
    mBorderPaint.setStrokeWidth(1);
    mBorderPaint.setStyle(Paint.Style.STROKE);
    mBorderPaint.setColor(timerColor);

    mArcFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    mArcFillPaint.setColor(timerColor);

    // Define drawing area, 1px border offset
    mDrawingRect = new RectF(1, 1, mTimerSize - 1, mTimerSize - 1);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The cast drops any fractional pixel of timerSize; with no timerSize set, both dimensions
    // measure 0 unless the parent says EXACTLY.
    int width = measureDimension((int) mTimerSize, widthMeasureSpec);
    int height = measureDimension((int) mTimerSize, heightMeasureSpec);

    setMeasuredDimension(width, height);
  }

  /**
   * Determines one dimension of this view
   * 
   * @param desiredSize The size set in the XML
   * @param measureSpec A measureSpec packed into an int
   * @return The size of the view, honoring constraints from measureSpec
   */
  private int measureDimension(int desiredSize, int measureSpec) {
    int specMode = MeasureSpec.getMode(measureSpec);
    int specSize = MeasureSpec.getSize(measureSpec);

    int result = desiredSize;
    if (specMode == MeasureSpec.EXACTLY) {
      result = specSize;
    } else if (specMode == MeasureSpec.AT_MOST) {
      result = Math.min(result, specSize);
    }

    // Logs only when the parent's constraint shrinks the view below timerSize; an EXACTLY size
    // larger than timerSize is accepted silently.
    if (result < desiredSize) {
      Log.e(TAG, "timerSize is too large, the content will be clipped.");
    }

    return result;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    final float totalArcSize = 360.0f;
    final float cycleStartingPoint = 270.0f;
    
    // Draw the arc fill, centred on the bottom of the circle
    float arcSize = (float) (totalArcSize * mPhase);
    
    // Only phase 1.0 reaches 360, and it takes the full-oval branch instead.
    if( arcSize < totalArcSize ) {
    	// The start angle always centres the wedge on 90°, the bottom of the circle; for example,
    	// phase 0.25 gives arcSize 90 and start 270 − 135 − 90 = 45, so the wedge spans 45° to
    	// 135°.
    	float startingPoint = cycleStartingPoint - (totalArcSize - arcSize) / 2.0f - arcSize;
    	
    	canvas.drawArc(mDrawingRect, startingPoint, arcSize, true, mArcFillPaint);
    } else {
    	// Fill the whole circle if phase is 1.0
    	canvas.drawOval(mDrawingRect, mArcFillPaint);
    }

    // Stroke the outer circle
    canvas.drawOval(mDrawingRect, mBorderPaint);
  }

  /**
   * Updates the drawing portion of the component.
   *
   * @param phase cycle fraction as between 0.0 (starting point) and 1.0.
   * @throws IllegalArgumentException if {@code phase} is not between 0.0 and 1.0
   */
  public void setPhase(double phase) {
    if (phase < 0 || phase > 1) {
      throw new IllegalArgumentException("phase: " + phase);
    }
    this.mPhase = phase;
    // Schedules onDraw so the new phase is drawn.
    invalidate();
  }

}
