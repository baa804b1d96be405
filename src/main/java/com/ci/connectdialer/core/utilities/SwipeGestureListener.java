package com.ci.connectdialer.core.utilities;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Only vertical distance counts: moves under 200 px are not consumed. Downward flings report
 * View.GONE, and upward ones are consumed without a callback.
 */
public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener{
	private SwipeListener swipeListener;
	
	/**
	 * Must be set before a downward fling arrives, because onFling calls it without a null check.
	 */
	public void setSwipeListener(SwipeListener listener){
		swipeListener = listener;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
		 float diffY = e2.getY() - e1.getY();
		 float diffX = e2.getX() - e1.getX();
		 float SWIPE_THRESHOLD = 200;
        if(Math.abs(diffY) < SWIPE_THRESHOLD){
            return false;
        }else if(diffY > 0){ //Down
        	swipeListener.onSwipe(View.GONE);
        }
        return true;
	}
}
