/*
 * Tracks the mean position of all pointers on every touch event and reports a move gesture to a
 * listener. A gesture begins on a pointer going down when none is in progress, and continues on
 * moves. It ends when any pointer goes up or the gesture is cancelled. onMoveBegin's result
 * decides whether the gesture starts, and onMove's result is ignored.
 */
package multitouch;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Follows the focus point, the mean position of the pointers down, in pixels.
 */
public class MoveGestureDetector {

    public interface OnMoveGestureListener {
        boolean onMove(MoveGestureDetector detector);

        boolean onMoveBegin(MoveGestureDetector detector);

        void onMoveEnd(MoveGestureDetector detector);
    }

    private final OnMoveGestureListener mListener;
    private boolean mInProgress = false;
    private float mFocusX;
    private float mFocusY;
    private int mFingerNumber;

    public MoveGestureDetector(Context context, OnMoveGestureListener listener) {
        mListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        // The focus is computed before the action is handled, so on an up event the lifting
        // pointer is still counted. For example, pointers at x 100 and 300 give a focus x of 200.
        mFingerNumber = event.getPointerCount();
        float sumX = 0, sumY = 0;
        for (int i = 0; i < mFingerNumber; i++) {
            sumX += event.getX(i);
            sumY += event.getY(i);
        }
        mFocusX = sumX / mFingerNumber;
        mFocusY = sumY / mFingerNumber;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (!mInProgress) {
                    mInProgress = mListener.onMoveBegin(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mInProgress) {
                    mListener.onMove(this);
                }
                break;
            // Lifting any one of several pointers ends the gesture. A later pointer down asks
            // onMoveBegin again.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mInProgress) {
                    mInProgress = false;
                    mListener.onMoveEnd(this);
                }
                break;
            default:
                break;
        }
        // True while a gesture accepted by onMoveBegin is in progress.
        return mInProgress;
    }

    public float getFocusX() {
        return mFocusX;
    }

    public float getFocusY() {
        return mFocusY;
    }

    public int getFingerNumber() {
        return mFingerNumber;
    }
}
