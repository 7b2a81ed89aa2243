/*
 * Draws a miniature row of equalizer sliders, one per entry in levels. Each slider is a track
 * drawable with a knob drawable placed by its level within minLevel..maxLevel. onSizeChanged sets
 * the drawables' bounds for a single cell and derives the track height. onMeasure sizes the view
 * to hold every cell plus padding. onDraw reuses those single-cell bounds by translating the
 * canvas from cell to cell.
 */
package com.valreVel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.valreVel.androidPlayer.R;

public class EqPresetSchematic extends View {

    public EqPresetSchematic(Context context) {
        this(context, null);
    }

    public EqPresetSchematic(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EqPresetSchematic(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        sliderDrawable = context.getResources().getDrawable(R.drawable.eq_mini_slider);
        knobDrawable = context.getResources().getDrawable(R.drawable.eq_mini_slider_knob);
    }

    /**
     * Default levels in the same units as minLevel and maxLevel; setLevels keeps the caller's
     * array by reference.
     */
    private short levels[] = {0,750,1500,2250,3000};
    private int gap = 0;
    private int cellWidth = 0;
    private int maxLevel = 1500;
    private int minLevel = -1500;
    private int sliderTop = 0;
    /**
     * Both insets are subtracted from the track drawable's intrinsic height when sizing the track.
     */
    private int topInset = 6;
    private int bottomInset = 6;
    private int trackHeight = 0;
    /**
     * knobOffset lifts the knob by a fixed number of pixels; knobMargin is the part of the track
     * height excluded from knob travel.
     */
    private int knobOffset = 6;
    private int knobMargin = 12;
    
    private Drawable sliderDrawable = null;
    private Drawable knobDrawable = null;

    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        int sliderWidth  = sliderDrawable.getIntrinsicWidth();
        int knobWidth = knobDrawable.getIntrinsicWidth();
        
        int sliderHeight = sliderDrawable.getIntrinsicHeight() - topInset - bottomInset;
        int knobHeight = knobDrawable.getIntrinsicHeight();
        
        // Centres the trimmed track vertically; for example, h 100 and a track height of 80 give
        // sliderTop 10.
        sliderTop = (h - sliderHeight)/2;
        
        int sliderXOffset=0;
        int knobXOffset=0;
        
        // A cell is as wide as the wider drawable, with the narrower one centred in it: a 20 px
        // track and a 30 px knob give offsets 5 and 0 and cellWidth 30.
        if( sliderWidth > knobWidth )
        {
            sliderXOffset = 0;
            knobXOffset = (sliderWidth - knobWidth)/2;
            cellWidth = sliderWidth;
        }
        else
        {
            sliderXOffset = (knobWidth - sliderWidth)/2;
            knobXOffset = 0;
            cellWidth = knobWidth;
        }   
        
        sliderDrawable.setBounds(sliderXOffset, sliderTop, sliderXOffset + sliderWidth, sliderTop + sliderHeight);
        // Knob bounds start at y 0; onDraw moves the knob vertically by translating the canvas.
        knobDrawable.setBounds(knobXOffset, 0, knobXOffset + knobWidth, knobHeight);
        
        trackHeight = sliderHeight;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	int maxWidth = Math.max(sliderDrawable.getIntrinsicWidth(), knobDrawable.getIntrinsicWidth());
    	int desiredHeight = sliderDrawable == null ? 0 : getPaddingTop() + sliderDrawable.getIntrinsicHeight() + getPaddingBottom();
        // One cell per level plus gaps between cells: five levels with a 30 px widest drawable and
        // gap 0 need 150 px plus padding.
        int desiredWidth = levels.length*maxWidth + (levels.length - 1)*gap + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(
        		resolveSize(desiredWidth, widthMeasureSpec),             
        		resolveSize(desiredHeight, heightMeasureSpec));             
    };
    
    public void onDraw(Canvas canvas)
    {
    	super.onDraw(canvas);
    	
    	if( levels != null )
    	{
    		canvas.save();
    		
    		canvas.translate(getPaddingLeft(), getPaddingTop());

    		int numSliders = levels.length;
    		for( int i=0; i < numSliders; ++i )
    		{
    			sliderDrawable.draw(canvas);
    			canvas.save();
    			
    			int rawLevel = levels[i];
    			int range = maxLevel - minLevel;
    			// Knob travel is the track height less knobMargin, mapped linearly from the level:
    			// trackHeight 80, range -1500..1500 and level 750 give travel 68 and offset
    			// 68*2250/3000 = 51.
    			int y = trackHeight - knobMargin;
    			int knobOffset = y * (rawLevel - minLevel) / range;
    			// Places the knob up from the bottom of the trimmed track by its offset plus the
    			// knobOffset field, which the local of the same name shadows here.
    			canvas.translate(0,sliderTop + trackHeight - bottomInset - knobOffset - this.knobOffset);
    			knobDrawable.draw(canvas);
    			
    			canvas.restore();
    			// Moves to the next cell; the outer save and restore undo the accumulated shift.
    			canvas.translate(cellWidth+gap,0);
    		}
    		
    		canvas.restore();
    	}
    };

    public void setLevels( short[] levels )
    {
    	this.levels = levels;
    	invalidate();
    }
    
    /**
     * Nothing clamps levels, so a level outside this range puts the knob past the ends of its
     * track.
     */
    public void setLevelRange( short minLevel, short maxLevel )
    {
    	this.minLevel = minLevel;
    	this.maxLevel = maxLevel;
    	invalidate();
    }
}
