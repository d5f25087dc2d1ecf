package widget;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that detects swipes and taps
 */
public abstract class SwipeTouchListener implements View.OnTouchListener {

    /**
     * Positions are in pixels relative to the touched view.
     */
    private float downX, downY, upX, upY;

    /**
     * Listener for swipes and taps
     */
    public SwipeTouchListener() {
    }

    /**
     * Method to perform an action when swipe down occurs
     */
    public abstract void onSwipeDown();

    /**
     * Method to perform an action when swipe up occurs
     */
    public abstract void onSwipeUp();

    /**
     * Method to perform an action when swipe left occurs
     */
    public void onSwipeLeft() {
        // OVERRIDE THE METHOD
    }

    /**
     * Method to perform an action when swipe right occurs
     */
    public void onSwipeRight() {
        // OVERRIDE THE METHOD
    }

    /**
     * Method to perform an action when tap occurs
     * @param pX int with the position to the left of the window
     * @param pY int with the position from the top of the window
     */
    public abstract void onTap(int pX, int pY);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // Consuming DOWN is what makes Android deliver the matching UP event.
                return true;
            case MotionEvent.ACTION_UP:
                upX = event.getX();
                upY = event.getY();

                // Positive means the finger moved left or up. Example: down at x=300, up at x=150
                // gives 150, which is over 100, so onSwipeLeft() runs.
                float deltaXLEFT = downX - upX;
                float deltaYUP = downY - upY;

                // horizontal swipe detection
                if (Math.abs(deltaXLEFT) > MINIMUM_DISTANCE)
                {
                    // Horizontal wins: once x moved over 100 pixels, vertical movement is not
                    // checked.
                    if (deltaXLEFT < 0) {
                        onSwipeRight();
                        return true;
                    }
                    if (deltaXLEFT > 0) {
                        onSwipeLeft();
                        return true;
                    }
                }
                else
                    // vertical swipe detection
                    if (Math.abs(deltaYUP) > MINIMUM_DISTANCE)
                    {
                        if (deltaYUP < 0) {
                            onSwipeUp();
                            return true;
                        }
                        if (deltaYUP > 0) {
                            onSwipeDown();
                            return true;
                        }
                    }
                    else {
                        // A tap needs both moves at most 100 pixels; onTap gets truncated
                        // coordinates and the event is reported as not consumed.
                        onTap((int) upX, (int) upY);
                    }
                return false;
        }
        // Other actions, such as moves, are not consumed.
        return false;
    }
    /**
     * A move must be strictly greater than this to count as a swipe.
     */
    private static int MINIMUM_DISTANCE = 100;
}
