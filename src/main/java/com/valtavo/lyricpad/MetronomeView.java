/*
 * Draws a beat indicator as a circle split by spokes into one sector per beat, with a filled wedge
 * sweeping clockwise from the top to show how far through the bar the current beat is. onMeasure
 * converts the dp diameter and line width to pixels, fixes the centre, radius and spoke ends, and
 * sizes the view as a square; onDraw paints from those cached values. startTicker sets the tick
 * interval from the tempo and runs onTick, which advances the beat, redraws, notifies the listener
 * and reposts itself on the handler until stopTicker removes it.
 */
package com.valtavo.lyricpad;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.valtavo.lyricpad2.R;

import java.util.ArrayList;

public class MetronomeView extends View {

    // overridable parameters
    private int mLineThickness = 2;
    private int mStartingAngleDeg = -90;  // in degrees, -90 is the top of the circle
    /**
     * Diameter in dp, converted to pixels in onMeasure.
     */
    private int mDiameter = 70;
    
    // private variables
    private Paint mPaintOutline = null;
    private Paint mPaintComplete = null;
    private Paint mPaintIncomplete = null;
    
    private int mCenterX = 0;
    private int mCenterY = 0;
    private int mRadius = 0;
    private RectF mOval = null;
    private float mSegAngle = 0;
    private ArrayList<Float> mLineArrayX = null;
    private ArrayList<Float> mLineArrayY = null;
    
    private int mBeatsPerBar = 4;
    /**
     * Beat in the range 1 to mBeatsPerBar. When it equals mBeatsPerBar, the full circle is drawn
     * in the on-beat color.
     */
    private int mBeatCurrent = 4;
    private int mBeatsPerMin = 120;
    /**
     * Milliseconds between ticks, set in startTicker.
     */
    private long mTickDelay = 0;
    
	private boolean mBeatsPerBarSet = false;
	private boolean mBeatsPerMinSet = false;
	private boolean mIsTicking = false;
    
    onTickListener callback; 
    /**
     * new Handler() binds to the Looper of the thread that constructs the view, so the ticks run
     * on that thread.
     */
    private Handler handler = new Handler();
    private Runnable runnable = new Runnable()    
    {
	    @Override
	    public void run() 
	    {
	    	onTick();
	    }
    };
    
    
    public MetronomeView(Context context) 
    {
    	super(context);
        init();
    }
    
    public MetronomeView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        init();
    }     

    public MetronomeView(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init()
    {
    	int Clrline;
    	int ClrOnbeat;
    	int ClroffBeat;    	
    	
    	mLineArrayX  = new ArrayList<Float>();
    	mLineArrayY = new ArrayList<Float>();        
        
    	Clrline = getResources().getColor(R.color.verylightgrey);
    	ClrOnbeat = getResources().getColor(R.color.highlight_red_dark);
    	ClroffBeat = getResources().getColor(R.color.highlight_blue_dark);
    	
        mPaintOutline = new Paint(Paint.ANTI_ALIAS_FLAG); 
        mPaintOutline.setColor(Clrline);
        mPaintOutline.setStyle(Paint.Style.STROKE); 
        mPaintOutline.setStrokeWidth(mLineThickness);
       
        
        mPaintComplete = new Paint(Paint.ANTI_ALIAS_FLAG); 
        mPaintComplete.setStyle(Paint.Style.FILL); 
        mPaintComplete.setColor(ClrOnbeat);
                
        mPaintIncomplete = new Paint(Paint.ANTI_ALIAS_FLAG); 
        mPaintIncomplete.setStyle(Paint.Style.FILL); 
        mPaintIncomplete.setColor(ClroffBeat);
        
        mOval = new RectF();
        
        setWillNotDraw(false);
        invalidate();      
        
    }
    
    @Override    
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {        
    	Resources r = this.getResources();
    	
    	// Both sizes are dp converted to pixels and truncated. With the defaults at density 2.0,
    	// linewidth is 4 and dia is 140, which gives radius 70, centre (74, 74) and a 148 by 148
    	// view.
    	int linewidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mLineThickness, r.getDisplayMetrics());	        
	    int dia = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mDiameter, r.getDisplayMetrics());	    
	        	        
    	
        float dr = dia / 2;
        
        mCenterX = linewidth + Math.round(dr);
        mCenterY = linewidth + Math.round(dr);
        
        mRadius = Math.round(dr);        
        
        mLineArrayX.clear();
        mLineArrayY.clear();
                
        double anglestart     = mStartingAngleDeg;        
        // Integer division. With 4 beats each sector is 90 degrees, so the spoke ends fall at -90,
        // 0, 90 and 180 degrees, which are top, right, bottom and left on screen.
        double parttsize = 360 / mBeatsPerBar;
                
        for (int i=0; i < mBeatsPerBar; i++)  
        {            
            double anglerads = Math.toRadians(anglestart);
            double cosine    = Math.cos(anglerads);
            double sine      = Math.sin(anglerads);
    
            mLineArrayX.add( (float) ( mCenterX + cosine * mRadius));
            mLineArrayY.add( (float)( mCenterY + sine   * mRadius));
            
            anglestart += parttsize;
        }

        mOval.set(linewidth, linewidth, dia + linewidth, dia + linewidth);
        
        // the filled arc, a full bar as 360
        updateDrawOnBeat();
        
        // add in space for the linewidth, and set the final size and shape
        dia = dia + (linewidth * 2);
        
        // The parent's measurement is replaced at once by the fixed square size, so the incoming
        // measure specs play no part.
        super.onMeasure(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
        setMeasuredDimension( dia, dia );
    } 
    
    @Override    
    protected void onDraw(Canvas canvas) 
    {
       // Order matters: the off-beat fill goes first, the on-beat wedge over it, then the outline
       // and spokes on top so they stay visible.
       canvas.drawCircle(this.mCenterX, this.mCenterY, this.mRadius, this.mPaintIncomplete);      	
       // With useCenter set to true, a pie wedge is drawn to the centre rather than a bare arc.
       canvas.drawArc(this.mOval, this.mStartingAngleDeg, this.mSegAngle, true, this.mPaintComplete);  
       canvas.drawCircle(this.mCenterX, this.mCenterY, this.mRadius, this.mPaintOutline); 
       
       for (int i=0; i < this.mLineArrayX.size(); i++)
       {
            canvas.drawLine(this.mCenterX, this.mCenterY, this.mLineArrayX.get(i), this.mLineArrayY.get(i), this.mPaintOutline);
       }               
    }
    
    private void updateDrawOnBeat()
    {
    	if(mBeatCurrent == mBeatsPerBar)
    	{
    		mSegAngle =  360;
    	}
    	else
    	{
    		// With 4 beats, beat 1 sweeps 90 degrees, beat 2 sweeps 180 and beat 3 sweeps 270. The
    		// last beat takes the branch above and fills 360.
    		mSegAngle =  (float) (( 360 / mBeatsPerBar) * (double) mBeatCurrent);
    	}
    	
        invalidate();
    }
    
    public void setColor(int color) 
    {
    	this.mPaintOutline.setColor(color);
    }
    
    /**
     * Sets the paint's stroke width in pixels now, while onMeasure reads the same value as dp on
     * the next measure.
     */
    public void setLineWidth(int linewidth) 
    {
    	mLineThickness = linewidth;
    	this.mPaintOutline.setStrokeWidth(linewidth);
    }
    
    public void setBeatColor(int onbeatclr) 
    {
    	this.mPaintComplete.setColor(onbeatclr);
    }
    
    @Override
    public void setBackgroundColor(int offBeatclr) 
    {
    	this.mPaintIncomplete.setColor(offBeatclr);
    }
    
    /**
     * Non-positive values are ignored. A new diameter takes effect only the next time onMeasure
     * runs.
     */
    public void setDiameter(int diameter) 
    {
    	if (diameter > 0)
    	{
    		mDiameter = diameter;
    	}
    }
    
    
    public boolean isSet()
    {
    	return(mBeatsPerBarSet && mBeatsPerMinSet);
    }
    
    public int getBeatsPerMinute()
    {
    	return(mBeatsPerMin);
    }
    
    public int getBeatsPerBar()
    {
    	return(mBeatsPerBar);
    }
    
    /**
     * The set flag is raised even when bpm is rejected, so isSet shows that both setters were
     * called, not that their values were valid.
     */
    public void setBeatsPerMinute(int bpm) 
    {
    	if (bpm > 0)
    	{
    		mBeatsPerMin = bpm;
    	}
    	
    	mBeatsPerMinSet = true;
    }
    
    public void setBeatsPerBar(int bpb) 
    {
    	if (bpb > 0)
    	{
    		mBeatsPerBar = bpb;
    	}
    	// Resets to the last beat so the circle shows full until the first tick. The spokes keep
    	// the old count until the next onMeasure.
    	mBeatCurrent = mBeatsPerBar;
    	mBeatsPerBarSet = true;
    }
    
    
    public void startTicker() 
    {
    	if(mIsTicking)
    	{
    		stopTicker();
    	}
    	
    	// For example, 120 bpm gives 60000 / 120 = 500 ms; integer division drops any remainder.
    	mTickDelay = 60 * 1000 / mBeatsPerMin;    	
    	// onTick steps on before drawing, so the first tick wraps round to beat 1.
    	mBeatCurrent = mBeatsPerBar;
    	mIsTicking = true;
    	onTick();
    }
    
    public void stopTicker() 
    {
    	mBeatCurrent = 1;
    	mIsTicking = false;
    	// Removing the pending runnable ends the chain that onTick keeps reposting. The reset to
    	// beat 1 is not drawn until something invalidates the view.
    	handler.removeCallbacks(runnable); 
    	
    }
    
   
    private void onTick() 
    {                   	       		      	
    	mBeatCurrent++;
    	if(mBeatCurrent > mBeatsPerBar)
    	{
    		mBeatCurrent = 1;
    	}
    	
    	updateDrawOnBeat();
    	
    	if(callback != null)
    	{
    		callback.onTick(mBeatCurrent);    		
    	}
    	
    	// This repost is unconditional, so the ticker keeps going until stopTicker's
    	// removeCallbacks ends it.
    	handler.postDelayed(runnable, mTickDelay); 
    }
    
    /**
     * Receives the beat just drawn, from 1 to mBeatsPerBar, through the package-visible callback
     * field.
     */
    interface onTickListener 
    {
        public void onTick (int beat);
    }
}
