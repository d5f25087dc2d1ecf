/*
 * Turns one touch gesture into a single callback by comparing where it went down with where it
 * came up. Movement of more than 100 pixels horizontally counts as a left or right swipe. Failing
 * that, more than 100 pixels vertically counts as an up or down swipe, and anything smaller is a
 * tap at the lift point. Right and left swipes do nothing unless overridden.
 */
package app.dialogs;

import android.view.MotionEvent;
import android.view.View;

public abstract class SwipeGestureListener implements View.OnTouchListener {
    private float downX, upX;
    private float downY, upY;

    public abstract void onSwipeDown();
    public abstract void onTap(int x, int y);
    public abstract void onSwipeUp();

    public void onSwipeRight() {}
    public void onSwipeLeft() {}

    @Override
    public boolean onTouch(View arg0, MotionEvent event) {
        switch(event.getAction())
        {
            // Gesture starts
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                // Returning true claims the gesture, so the view keeps sending its later events,
                // including ACTION_UP.
                return true;
            }

            // Gesture ends
            case MotionEvent.ACTION_UP: {
                upX = event.getX();
                upY = event.getY();

                // Deltas are down minus up, so a negative value means the finger moved right or
                // down. Horizontal movement is tested first: down at (50,50) and up at (200,300)
                // give deltaX -150, a right swipe, even though deltaY is -250.
                float deltaX = downX - upX;
                float deltaY = downY - upY;

                // horizontal swipes
                if(Math.abs(deltaX) > 100)
                {
                    // Right swipe (vs.) left swipe
                    if (deltaX < 0) {
                        this.onSwipeRight();
                        return true;
                    }
                    if (deltaX > 0) {
                        this.onSwipeLeft();
                        return true;
                    }
                }
                // vertical swipes
                else if(Math.abs(deltaY) > 100)
                {
                    // Swipe top to bottom (vs.) bottom to top
                    if (deltaY < 0) {
                        this.onSwipeDown();
                        return true;
                    }
                    else if (deltaY > 0) {
                        this.onSwipeUp();
                        return true;
                    }
                }
                else // tapping
                {
                    // Taps fall through to return false, unlike swipes, which return true.
                    this.onTap((int)upX,(int)upY);
                }
            }
        }

        return false;
    }

}
