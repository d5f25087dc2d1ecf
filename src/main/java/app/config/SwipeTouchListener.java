package app.config;

import android.view.MotionEvent;
import android.view.View;

/**
 * Sorts a down/up pair by how far the touch moved between the two events. A move of more than 100
 * px sideways is a horizontal swipe. Otherwise a move of more than 100 px vertically is a vertical
 * swipe. Anything else is a tap.
 */
public abstract class SwipeTouchListener implements View.OnTouchListener{

    private float startX;
    private float startY;
    private float endX;
    private float endY;

    /**
     * Called when onTouch state is up (no swipe)
     */
    public abstract void onTap(int x, int y);

    /**
     * Called when the gesture is like swiping up, with some arbitrary sensibility threshold
     */
    public abstract void onSwipeUp();

    /**
     * Called when the gesture is like swiping down, with some arbitrary sensibility threshold
     */
    public abstract void onSwipeDown();

    /**
     * Called when the gesture is like swiping left, with some arbitrary sensibility threshold
     */
    public void onSwipeLeft(){}

    /**
     * Called when the gesture is like swiping right, with some arbitrary sensibility threshold
     */
    public void onSwipeRight(){}

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                // Down must return true, or the later up event is not delivered to this listener.
                return true;
            case MotionEvent.ACTION_UP:
                endX = event.getX();
                endY = event.getY();
                // Distance is start minus end. A start of 50 and an end of 250 gives -200, which
                // calls onSwipeRight.
                float distanceX = (startX - endX);
                float distanceY = (startY - endY);

                //Need a minimum distance
                if(Math.abs(distanceX) > 100){
                    if(distanceX < 0){
                        onSwipeRight();
                        return true;
                    } else if(distanceX > 0) {
                        onSwipeLeft();
                        return true;
                    }

                }
                // This is reached only when the horizontal move was 100 px or less, because both
                // horizontal branches return.
                if(Math.abs(distanceY) > 100){
                    if(distanceY < 0){
                        onSwipeDown();
                        return true;
                    } else if(distanceY > 0) {
                        onSwipeUp();
                        return true;
                    }
                } else {
                    // The tap is reported at the up position, with the coordinates truncated to
                    // int.
                    onTap((int)endX, (int)endY);
                }
        }
        // A tap still returns false, as do moves and every other action.
        return false;
    }
}
