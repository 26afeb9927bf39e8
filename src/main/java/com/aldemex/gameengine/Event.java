package com.aldemex.gameengine;

import android.view.MotionEvent;

import com.aldemex.cinterface.AndroidInterface;

/**
 * Slot of the engine's event ring: a touch (types 1 press, 2 move, 3 release, 4 cancel) or a key
 * (type 100). The pointer arrays grow only when an event has more pointers than before.
 */
public class Event {

	int eventType;
	int keyCode;
	int numTouches;
	int touchId[];
	float touchX[], touchY[];
	int touchIndex;
	float x, y;
	long downTime, eventTime;

	void set(MotionEvent motionEvent) {

		switch ( motionEvent.getActionMasked() ) {

		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			eventType = AndroidInterface.EVENTTOUCH_TYPE_PRESS;
			break;
		case MotionEvent.ACTION_MOVE:
			eventType = AndroidInterface.EVENTTOUCH_TYPE_MOVE;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			eventType = AndroidInterface.EVENTTOUCH_TYPE_RELEASE;
			break;
		case MotionEvent.ACTION_CANCEL:
			eventType = AndroidInterface.EVENTTOUCH_TYPE_CANCEL;
			break;
		default:
			eventType = 0;

		}

		numTouches = motionEvent.getPointerCount();

		if ( touchId == null || touchId.length < numTouches ) {

			touchId = new int[numTouches];
			touchX = new float[numTouches];
			touchY = new float[numTouches];

		}

		for ( int i = 0 ; i < numTouches ; i++ ) {

			touchId[i] = motionEvent.getPointerId(i);
			touchX[i] = motionEvent.getX(i);
			touchY[i] = motionEvent.getY(i);

		}

		touchIndex = motionEvent.getActionIndex();
		x = motionEvent.getX(touchIndex);
		y = motionEvent.getY(touchIndex);
		downTime = motionEvent.getDownTime();
		eventTime = motionEvent.getEventTime();

	}

	/** Copies the touches of another event (a press that the engine compares moves with). */
	void set(Event event) {

		numTouches = event.numTouches;
		touchX = event.touchX.clone();
		touchY = event.touchY.clone();

	}

	void set(int keyCode) {

		eventType = 100;
		this.keyCode = keyCode;
		numTouches = 0;

	}

	public final int getEventType() {

		return eventType;

	}

	public final int getNumTouches() {

		return numTouches;

	}

	/** The pointer id of the touch that the event is about, as native's touchEvent takes it. */
	public final int getTouchId() {

		return touchId[touchIndex];

	}

	public final float getX() {

		return x;

	}

	public final float getY() {

		return y;

	}

	public final float getX(int touchIdx) {

		return touchX[touchIdx];

	}

	public final float getY(int touchIdx) {

		return touchY[touchIdx];

	}

}
