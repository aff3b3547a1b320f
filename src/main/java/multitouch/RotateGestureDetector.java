package multitouch;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Follows the angle of the line through the first two pointers. The current angle is measured
 * against the line where the gesture began; the delta is the change since the last step the
 * listener accepted, so a listener returning false lets small steps add up. Both are wrapped into
 * (-pi, pi], so a small twist across the line where atan2 jumps stays small.
 */
public class RotateGestureDetector {

    public interface OnRotateGestureListener {
        boolean onRotate(RotateGestureDetector detector);

        boolean onRotateBegin(RotateGestureDetector detector);

        void onRotateEnd(RotateGestureDetector detector);
    }

    private final OnRotateGestureListener mListener;
    private boolean mInProgress = false;
    private float mStartRadian;
    private float mPrevRadian;
    private float mCurRadian;

    public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
        mListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (!mInProgress && event.getPointerCount() >= 2) {
                    mStartRadian = mPrevRadian = mCurRadian = lineRadian(event);
                    mInProgress = mListener.onRotateBegin(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mInProgress && event.getPointerCount() >= 2) {
                    mCurRadian = lineRadian(event);
                    if (mListener.onRotate(this)) {
                        mPrevRadian = mCurRadian;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mInProgress) {
                    mInProgress = false;
                    mListener.onRotateEnd(this);
                }
                break;
            default:
                break;
        }
        return mInProgress;
    }

    private static float lineRadian(MotionEvent event) {
        return (float) Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0));
    }

    private static float wrap(double radian) {
        while (radian > Math.PI) {
            radian -= 2 * Math.PI;
        }
        while (radian <= -Math.PI) {
            radian += 2 * Math.PI;
        }
        return (float) radian;
    }

    public float getRotationCurRadian() {
        return wrap((double) mCurRadian - mStartRadian);
    }

    public float getRotationRadianDelta() {
        return wrap((double) mCurRadian - mPrevRadian);
    }
}
