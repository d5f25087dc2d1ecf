/*
 * Turns one touch gesture into a swipe or tap callback. ACTION_DOWN stores the start point, and
 * ACTION_UP compares it with the end point. A horizontal move over 100 px picks left or right;
 * otherwise a vertical move over 100 px picks up or down; otherwise the gesture is a tap. Left and
 * right are optional no-ops.
 */
package app.gesture;

import android.view.MotionEvent;
import android.view.View;

public abstract class SwipeTouchListener implements View.OnTouchListener {
	private static final float SWIPE_THRESHOLD = 100F;
	private float downX;
	private float downY;
	private float upX;
	private float upY;

	public abstract void onSwipeDown();

	public abstract void onSwipeUp();

	public abstract void onTap(int x, int y);

	public void onSwipeRight() {
	}

	public void onSwipeLeft() {
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// Action 0 is ACTION_DOWN and 1 is ACTION_UP.
		switch (motionEvent.getAction()) {
			case 0: {
				downX = motionEvent.getX();
				downY = motionEvent.getY();
				break;
			}
			case 1: {
				upX = motionEvent.getX();
				upY = motionEvent.getY();
				// Deltas are start minus end, so a finger moving from x=300 to x=150 gives deltaX
				// 150, which counts as a left swipe.
				float deltaX = downX - upX;
				float deltaY = downY - upY;
				// Horizontal is tested first, so a diagonal move past 100 on both axes counts as
				// left or right.
				if (Math.abs(deltaX) <= SWIPE_THRESHOLD) {
					if (Math.abs(deltaY) <= SWIPE_THRESHOLD) {
						// A tap is reported but the event is not consumed.
						onTap((int) upX, (int) upY);
						return false;
					}
					if (deltaY < 0F) {
						onSwipeDown();
						break;
					}
					if (deltaY > 0F) {
						onSwipeUp();
						break;
					}
				} else {
					if (deltaX < 0F) {
						onSwipeRight();
						break;
					}
					if (deltaX > 0F) {
						onSwipeLeft();
						break;
					}
				}
				break;
			}
			default: {
				// Other actions, such as moves, are not consumed.
				return false;
			}
		}

		return true;

	}

}
