/*
 * Turns a down/up touch pair into swipe or tap callbacks. ACTION_DOWN stores the start point, and
 * ACTION_UP compares it with the end point. Horizontal movement is checked first: more than 100
 * pixels calls onSwipeRight or onSwipeLeft. Otherwise, vertical movement of more than 100 pixels
 * calls onSwipeDown or onSwipeUp. Anything smaller is a tap at the release point. Swipes return
 * true; taps and all other actions return false.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

public abstract class SwipeTouchListener implements View.OnTouchListener {
 
    public SwipeTouchListener (){}
 
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        boolean b;
        // This first switch lets only plain up and down events through. getAction() also encodes
        // the pointer index for extra fingers, so secondary pointers never match.
        b=false;
        
        switch (motionEvent.getAction()) {
        case MotionEvent.ACTION_UP:
      	   b=true; break;
        case MotionEvent.ACTION_DOWN:
      	   b=true; break;     
        }
        
   	    if (!b) return false;
    	
        switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                	downX = motionEvent.getX();
                    downY = motionEvent.getY();
                    // Consuming ACTION_DOWN is what makes the view deliver the rest of the
                    // gesture, including ACTION_UP.
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                	upX = motionEvent.getX();
                    upY = motionEvent.getY();
     
                    // For example, a press at x=300 released at x=150 gives deltaX=150, which
                    // calls onSwipeLeft; a press at x=100 released at x=250 gives deltaX=-150,
                    // which calls onSwipeRight.
                    float deltaX = downX - upX;
                    float deltaY = downY - upY;
     
                    // The horizontal test wins even when vertical movement is larger: deltaX=120
                    // with deltaY=400 still counts as a horizontal swipe.
                    if (Math.abs(deltaX) > MIN_DISTANCE) {
                        // left or right
     
                    	if (deltaX < 0) { onSwipeRight(); return true; }
                        if (deltaX > 0) { onSwipeLeft(); return true; }
                    
                    }
                    else
                        if (Math.abs(deltaY) > MIN_DISTANCE) {
                        // top or down
                        
               			if (deltaY < 0) { onSwipeDown(); return true; }
               			if (deltaY > 0) { onSwipeUp(); return true; }
                        
                    }
               		else onTap( (int)upX, (int)upY ); 
                    // Every swipe branch returns earlier, so only a tap reaches this line.
                    return false; // We don't consume the event
                }
        }
        return false;
    }
    
   
    /**
     * Coordinates are in pixels and the test is strictly greater, so a movement of exactly 100
     * counts as a tap.
     */
    private static final int MIN_DISTANCE = 100;
    private float downX, downY, upX, upY;

    
    public abstract void onSwipeUp();
	public abstract void onTap( int x, int y ); 
    public abstract void onSwipeDown();
    
    /**
     * These two have empty defaults, so a subclass only needs to override them to react to
     * horizontal swipes.
     */
    public void onSwipeRight() { };
    public void onSwipeLeft() { };
    
}
