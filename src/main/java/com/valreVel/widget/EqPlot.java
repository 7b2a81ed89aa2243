/*
 * Draws an equalizer response curve, with band positions on x and band levels on y joined into a
 * smooth path and a control-point path fitted to the padded view area. setRange stores the data
 * range and computes scale and translation. onSizeChanged re-runs setRange with the stored range.
 * Every setter that changes points or range rebuilds both paths through updateCurve. draw strokes
 * the curve, optionally the control path in red, then redraws the curve with wider, fainter
 * strokes to form a glow.
 */
package com.valreVel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.View;

import com.valreVel.androidPlayer.Styleable;

public class EqPlot extends View {
	Paint paint = new Paint();

	/**
	 * Once both arrays are set they must have the same length; updateCurve throws otherwise.
	 */
	float[] bandLocations = null;
	float[] bandLevels = null;
	
	int glowIntensity = 1;
	boolean drawControlPoints = false;
	
    float scaleX = 1.f;
    float scaleY = 0.f;
    float translateX = 0.f;
    float translateY = 0.f;
    
    float minX = 0.f;
    float maxX = 0.f;
    float minY = 0.f;
    float maxY = 0.f;
    
    EqCurvePath curve = new EqCurvePath(this, false);
    EqCurvePath controlCurve = new EqCurvePath(this, true);

    public EqPlot(Context context) {
        this(context, null, 0);
    }

    public EqPlot(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EqPlot(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray t = context.obtainStyledAttributes(attrs, Styleable.EqPlot, defStyle, 0);
        // Attribute index 0 of the EqPlot styleable sets the curve colour; the literal default is
        // used when the attribute is absent.
        int color = t.getColor(0, 0xBB9FF1F7);
        paint.setColor(color);
        paint.setStyle(Style.STROKE);
		paint.setAntiAlias(true);		
    }

    public void setBandLocations(float[] bandLocations) {
        this.bandLocations = bandLocations;
        updateCurve();
    }

    /**
     * Reuses the float buffer when the length matches, converting each short level to float; a
     * length change allocates a new array.
     */
    public void setBandLevels(short[] bandLevels) {
        if (this.bandLevels == null || this.bandLevels.length != bandLevels.length) {
            this.bandLevels = new float[bandLevels.length];
        }
        for (int band = 0; band < bandLevels.length; ++band) {
            this.bandLevels[band] = bandLevels[band];
        }
        updateCurve();
    }

    /**
     * Writes into the existing array, so setBandLevels must have run first and band must be a
     * valid index.
     */
    public void setBandLevel(short band, short level) {
        bandLevels[band] = level;
        updateCurve();
    }
    
    public void setGlowIntensity(int glowIntensity)
    {
    	this.glowIntensity = glowIntensity;
    	invalidate();
    }
    
    /**
     * Only stored; it shows up on the next draw, since no invalidate is issued here.
     */
    public void setDrawControlPoints(boolean drawControlPoints) {
    	this.drawControlPoints = drawControlPoints;
    }
    
    public boolean getDrawControlPoints() {
    	return this.drawControlPoints;
    }
    
    public void setRange(float minX, float maxX, float minY, float maxY) {
        // Stash the ranges to refit later when the size changes.
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;

        // Rather than scaling at render, we do it when the curve changes (points or range).
        scaleX = (getWidth() - getPaddingLeft() - getPaddingRight()) / (maxX - minX);
        scaleY = -(getHeight() - getPaddingTop() - getPaddingBottom()) / (maxY - minY);
        translateX = -minX;
        // With a range of -1500 to 1500 and 300 px of content height, level 1500 maps to y 0 and
        // level -1500 to y 300.
        translateY = minY;
        
        updateCurve();
    }

    @Override public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The new size is read back through getWidth and getHeight inside setRange, so w and h are
        // not needed here.
        setRange(minX, maxX, minY, maxY);
    }

    private void updateCurve() {
        // Waits silently until both locations and levels have been supplied.
        if (bandLocations == null || bandLevels == null) {
            return;
        }

        if (bandLevels.length != bandLocations.length) {
            throw new IllegalStateException("Different number of x/y points");
        }

        curve.reset();
        controlCurve.reset();
        
        // Extend a line from our min X to the first band and from the last band to our max X.
        {
            // Together with the point added after the loop, n bands give n+2 points, flat at both
            // ends of the range.
            float y = bandLevels[0];
            curve.addPoint(minX,y);
            controlCurve.addPoint(minX,y);
        }
        for (int i = 0; i < bandLevels.length; ++i) {
            float x = bandLocations[i];
            float y = bandLevels[i];
            curve.addPoint(x, y);
            controlCurve.addPoint(x, y);
        }
        {
            float y = bandLevels[bandLevels.length - 1];
            curve.addPoint(maxX, y);
            controlCurve.addPoint(maxX, y);
        }
        
        curve.finishCurve();
        controlCurve.finishCurve();
        
        Matrix m = new Matrix();
        // preScale then preTranslate compose as scale(translate(p)), so each point is shifted
        // first: x' = (x - minX) * scaleX.
        m.preScale(scaleX, scaleY);
        m.preTranslate(translateX,translateY);
        
        curve.transform(m);
        controlCurve.transform(m);
        
        invalidate();
    }
    
    @Override public void draw(Canvas canvas) {
    	super.draw(canvas);
        canvas.save();

        // Paths are built in content coordinates, so shifting by the padding places them inside
        // the padded area.
        canvas.translate(getPaddingLeft(), getPaddingTop());
        
        paint.setStrokeWidth(2);
        paint.setAlpha(200);
		canvas.drawPath(curve, paint);
		
		if (drawControlPoints) {		
			Paint controlPaint = new Paint();
			controlPaint.setColor(0xFFFF0000);
			controlPaint.setStrokeWidth(2);
			controlPaint.setStyle(Style.STROKE);
			canvas.drawPath(controlCurve, controlPaint);				
		}
		
		// Goes from the widest, faintest layer (c=6: width 16, alpha 4*glowIntensity) to width 4
		// at alpha 32*glowIntensity, on top of the 2 px base line.
		for( int c=glowAlphas.length-1; c >= 0; --c)
		{
			paint.setStrokeWidth(4+2*c);
			paint.setAlpha(glowIntensity*glowAlphas[c]);

			canvas.drawPath(curve, paint);
		}
		
        canvas.restore();
    }
    
    /**
     * Per-layer alpha before multiplying by glowIntensity; the same index c sets the stroke width
     * 4+2c.
     */
    int glowAlphas[] = {32, 24, 16, 8, 8, 4, 4};

}
