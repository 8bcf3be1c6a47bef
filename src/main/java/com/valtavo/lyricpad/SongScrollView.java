/*
 * Scrolls the song text view (R.id.songview) at a steady pixel rate. It pauses for a set number of
 * seconds when chosen lines pass the top, and stops at a target line or when scrolling stalls. One
 * Runnable drives every step and is reposted on a Handler every sbrUpdateTime ms. The start and
 * stop methods post or remove it, and lifting a finger toggles it. Most settings and progress
 * fields are static, so all instances share them, while the pause timer, the check counter and the
 * Handler belong to each view.
 */
package com.valtavo.lyricpad;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valtavo.lyricpad2.R;

import java.util.ArrayList;

public class SongScrollView extends ScrollView {
    /**
     * Target speed in pixels per second, set by startAutoScroll(int, int), the three-argument
     * scrollToLine or setScrollSpeed, and read only when startAutoScroll hands it to scrollByRate.
     */
    private static float mAutoScrollDYSecond = 0;
    private static boolean mUseAutoScroll = false;
    private static int mScrollStopCheck= 0;

    /**
     * Parallel lists, where index i pairs a pause length in seconds with the line that triggers
     * it; the tick only inspects index 0, so entries must be ordered by line.
     */
    private static ArrayList<Float> pauseEventListTime = new ArrayList<Float>();
    private static ArrayList<Integer> pauseEventListLine = new ArrayList<Integer>();

    /**
     * Added to every line number passed to isCurrentTopLine, so pause lines and scroll targets
     * count from this starting line.
     */
    private static int mOffset = 0;
    private static boolean mScollToLine = false;
    private static int mScrollLineTarget = 0;

    private static int mLastScrollY = -1;

    //slow auto scroller
    private static int sbrUpdateTime = 50; //FPS 20/sec .05sec
    /**
     * Holds a per-second rate, the ceiling of mAutoScrollDYSecond, even though each tick moves
     * only a fraction of it.
     */
    private static int sbrUpdatePixels = 16;
    private static float mScrollUpdateDY = 0;
    private int mScrollCheckCounter = 0;
    private long mPauseTimeStart = 0;
    /**
     * Whole seconds, rounded from the Float pause length when the pause begins.
     */
    private int mCurrPauseDelay = 0;
    private int prevScrollStateLine = -1;
    private boolean mIsPaused = false;

    private Handler handlerscr = new Handler();
    private Runnable runnablescr = new Runnable() {
        public void run() {
            long timenow=System.currentTimeMillis();

            if (mIsPaused) {
                double elapsedTime = timenow - mPauseTimeStart;
                int elapsedseconds= (int) Math.floor((elapsedTime) / 1000);

                // Elapsed time is floored to seconds, so a pause of 3 ends on the first tick at or
                // after 3000 ms; resuming posts a fresh tick, which is why this branch returns
                // without reposting.
                if (elapsedseconds >= mCurrPauseDelay) {
                    mCurrPauseDelay = 0;
                    mIsPaused = false;
                    mPauseTimeStart=0;
                    if (prevScrollStateLine >= 0)
                        scrollToLine(prevScrollStateLine);
                    else
                        startAutoScroll();
                    // the call above has posted the next tick
                    return;
                }

                //run the event so it is still running in the back ground
                handlerscr.postDelayed(this, sbrUpdateTime);

                return;
            }

            if (!mUseAutoScroll) return;

            // Only the head pause event is tested; once its line has passed the top it is removed,
            // so each event fires once.
            if (pauseEventListLine.size()>0) {
                int nextPauseCheckLine = pauseEventListLine.get(0);
                if (isCurrentTopLine(nextPauseCheckLine)) {
                    int nextPauseTime = Math.round(pauseEventListTime.get(0));
                    mIsPaused = true;
                    mCurrPauseDelay = nextPauseTime;
                    mPauseTimeStart = timenow;
                    pauseEventListTime.remove(0);
                    pauseEventListLine.remove(0);

                    // stopAutoScroll removes pending ticks and clears mUseAutoScroll, so the
                    // repost below must come after it, or the paused branch would never run and
                    // the pause would never end.
                    stopAutoScroll();

                    //add self back to the pool in case mIsPaused reset to false while this is still running
                    //will ensure next pass of the runnable will be treated as false in reset case
                    handlerscr.postDelayed(this, sbrUpdateTime);

                    return;
                }
            }

            if (mScollToLine && isCurrentTopLine(mScrollLineTarget)) {
                mScollToLine = false;
                stopAutoScroll();
                return;
            }

            //accumulate fractional pixels, scroll only by whole pixels
            mScrollUpdateDY += ((float) sbrUpdateTime) / 1000.0 * ((float) sbrUpdatePixels);

            // With sbrUpdatePixels 16, each 50 ms tick adds 0.8: tick 1 moves nothing, tick 2
            // reaches 1.6, scrolls 1 px and keeps 0.6, averaging 16 px per second.
            if (mScrollUpdateDY >= 1) {
                int roundDY = (int) Math.floor(mScrollUpdateDY);
                mScrollUpdateDY -= roundDY;
                smoothScrollBy(0,roundDY);
            }

            // 1000 / 50 gives 20 ticks, so the stall check runs about once a second.
            int updatesPerSecond = (int) Math.ceil((1000 / sbrUpdateTime));

            if (mScrollCheckCounter>= updatesPerSecond) {

                //not always reached -- instead use counting
                int cycy=getScrollY();
                // A stalled check leaves mScrollCheckCounter at its limit, so later ticks check
                // again at once; the fifth stalled check in a row stops scrolling, while any
                // forward movement resets both counters.
                if ((cycy <= mLastScrollY) && mScrollStopCheck >= 4) {
                    mScrollStopCheck = 0;
                    mScrollCheckCounter = 0;
                    stopAutoScroll();
                    return;
                } else if (cycy <=mLastScrollY) {
                    mScrollStopCheck++;
                    //let counter run during stop scroll state
                } else {
                    //update positions and positive checks
                    mLastScrollY = cycy;
                    mScrollStopCheck = 0;
                    mScrollCheckCounter=0;
                }
            } else {
                mScrollCheckCounter++;
            }

            // Reposting keeps the chain alive; any earlier return, apart from the pause branch,
            // ends auto scrolling until a start method posts again.
            handlerscr.postDelayed(this, sbrUpdateTime);
        }
    };

    public SongScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SongScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SongScrollView(Context context) {
        super(context);
    }

    /**
     * Keeps the caller's lists themselves, so the runnable's removals and resetToTop's clear act
     * on them.
     */
    public void loadPauseData(ArrayList<Integer> eventPauseLine, ArrayList<Float> eventPauseSeconds) {
        SongScrollView.pauseEventListTime = eventPauseSeconds;
        SongScrollView.pauseEventListLine = eventPauseLine;
    }

    public void setOffsetLines(int startingLine) {
        mOffset = startingLine;
    }

    public void startAutoScroll() {
        mUseAutoScroll = true;
        mLastScrollY = 0;
        prevScrollStateLine = -1;

        scrollByRate(mAutoScrollDYSecond);
    }

    /**
     * Integer division truncates: 50 ms and 16 px give 1000 / 50 * 16 = 320 px per second, while
     * 30 ms gives 1000 / 30 = 33, times 16 is 528.
     */
    public void startAutoScroll(int millisecondsIncrement, int pixelsPerIncrement) {
        //determine seconds DY from a single time increment
        mAutoScrollDYSecond = 1000 / millisecondsIncrement * pixelsPerIncrement;
        startAutoScroll();
    }

    public void toggleScroll() {
        if (mUseAutoScroll) {
            stopAutoScroll();
        } else {
            startAutoScroll();
        }
    }

    public void stopAutoScroll() {
        stopScrollByRate();
        mUseAutoScroll = false;
        mLastScrollY = 0;
    }

    public void resetToTop(){
        stopAutoScroll();
        mUseAutoScroll = false;

        mScrollStopCheck= 0;
        mScrollUpdateDY = 0;
        mAutoScrollDYSecond = 0;
        mScrollCheckCounter = 0;
        mLastScrollY = 0;

        //reset any scroll helpers
        mOffset = 0;
        mScollToLine = false;
        // Any exception from clearing, such as when null lists were loaded, is swallowed so the
        // scroll to the top still happens.
        try {
            pauseEventListTime.clear();
            pauseEventListLine.clear();
        } catch (Exception ex) {
        }

        fullScroll(View.FOCUS_UP);
    }

    public void jumpToLineDelta(float deltaLines) {

        // Floors the delta, so -0.5 moves one line up and 1.9 moves one line down from
        // currentTopLine.
        int moveLine = (int) (currentTopLine()+ Math.floor(deltaLines));

        if (moveLine < 0) moveLine = 0;

        if (moveLine < 0) moveLine = 0;
        TextView tv = (TextView) findViewById(R.id.songview);
        // Clamps to the last line, then places that line's top at the view's top, assuming every
        // line has getLineHeight pixels.
        if (moveLine >= tv.getLineCount()) moveLine = tv.getLineCount()-1;
        int pixelsToOffset = tv.getLineHeight() * moveLine;

        scrollTo(0, pixelsToOffset);
    }

    public void scrollToLine(final int line) {
        if (line <=0) return;

        mScollToLine = true;
        mScrollLineTarget = line;
        prevScrollStateLine = mScrollLineTarget;

        startAutoScroll();
    }

    public void scrollToLine(final int line, int estNumSteps, int perStepIncrement) {
        // Same truncating division as startAutoScroll(int, int); 1000 / 30 steps * 2 px gives 66
        // px per second.
        mAutoScrollDYSecond = 1000 / estNumSteps * perStepIncrement;
        scrollToLine(line);
    }

    public void setScrollSpeed(int bpm) {
        // Only sets the rate; 120 bpm gives 480 px per second, which takes effect at the next
        // startAutoScroll.
        mAutoScrollDYSecond = bpm * 4;
    }

    private boolean isCurrentTopLine(int checkLine) {
        checkLine += mOffset;

        try {
            TextView tv = (TextView) findViewById(R.id.songview);
            final int scrollViewHeight = getHeight();
            // A missing layout or an out-of-range line throws, which is caught below and reported
            // as not reached.
            final int lineTopPix = tv.getLayout().getLineTop(checkLine);
            final int scrollPix= getScrollY();
            // True once the line's top has scrolled above the view's top edge, that is, once it
            // has been passed.
            if (scrollPix >lineTopPix) {
                return true;
            } else if (lineTopPix+scrollViewHeight <=scrollPix) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    private int currentTopLine() {
        TextView tv = (TextView) findViewById(R.id.songview);
        final int scrollPix= getScrollY();

        int lineCount=tv.getLineCount();
        for (int l=0; l< tv.getLineCount(); l++) {
            final int lineTopPix = tv.getLayout().getLineTop(l);

            if (lineTopPix > scrollPix) return l;
        }

        return lineCount;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_UP:
                // Each finger lift toggles auto scrolling, and the event still goes to ScrollView
                // so manual dragging works.
                if (mUseAutoScroll)
                    stopAutoScroll();
                else
                    startAutoScroll();
                break;
        }
        return super.onTouchEvent(ev);
    }

    //when rate specified in "pixels" to scroll in a pre-defined interval of time
    private void scrollByRate(float pixelsPerSecond) {
        sbrUpdatePixels = (int) Math.ceil(pixelsPerSecond);
        // Posts without removing an earlier post, so any pending tick is left in the queue.
        handlerscr.postDelayed(runnablescr, sbrUpdateTime);
    }

    private void stopScrollByRate() {
        // Drops the fractional pixel remainder so the next start begins from zero.
        mScrollUpdateDY = 0;
        handlerscr.removeCallbacks(runnablescr);
    }
}
