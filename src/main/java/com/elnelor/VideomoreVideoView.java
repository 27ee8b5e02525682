/*
 * Video view that turns touches into tap and horizontal swipe callbacks on an OnTapListener. Its
 * background is transparent while playing and black after playback stops. Touches pass from
 * onTouchEvent to a GestureDetector, whose CustomGestureDetector calls the registered listener.
 */
package com.elnelor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.VideoView;

public class VideomoreVideoView extends VideoView {
	
	public interface OnTapListener {
		void onTap();
		void onSwipeRight();
		void onSwipeLeft();
	}
	
	private OnTapListener mTapListener;
	private GestureDetector gestureDetector;
	
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	public VideomoreVideoView(Context context) {
		super(context);
	}

	public VideomoreVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideomoreVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
    @Override
    public boolean onTouchEvent (MotionEvent ev) {
     	// gestureDetector exists only after setOnTapListener runs, so that method must be called
     	// before any touch reaches this view.
     	return gestureDetector.onTouchEvent(ev);
    }
    
    public void setOnTapListener(OnTapListener listener) {
    	mTapListener = listener;
		gestureDetector = new GestureDetector(new CustomGestureDetector());
    }
    
    @Override
    public void start() {
    	super.start();
        setBackgroundResource (android.R.color.transparent);
    }
    
    @Override
    public void stopPlayback() {
    	super.stopPlayback();
        setBackgroundResource (android.R.color.black);
    }

    
	class CustomGestureDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			
			try {
				// A fling that drifts more than 250 pixels vertically is ignored. Otherwise it
				// needs horizontal travel above 120 and speed above 200: x 400 to 200 is a left
				// swipe, and 200 to 400 a right one.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;
				if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					if (mTapListener != null)
						mTapListener.onSwipeLeft();
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					if (mTapListener != null) 
						mTapListener.onSwipeRight();
				}
			} catch (Exception e) {
				// nothing
			}
			// Any exception is swallowed, and the fling is always reported as unhandled.
			return false;
		}
    	
    	@Override
    	public boolean onSingleTapUp(MotionEvent e) {
    		if (mTapListener != null)
    			mTapListener.onTap();
    		return super.onSingleTapUp(e);
    	}

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true claims the gesture at its down event, so the detector keeps receiving
			// it and can report taps and flings.
			return true;
		}    	
    }
}
