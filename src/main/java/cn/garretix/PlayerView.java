/*
 * Hosts a native OpenGL ES 2 renderer inside a GLSurfaceView and connects Android input, lifecycle
 * and service calls to it. Setup picks an EGL config and context and installs a Renderer. Each
 * onDrawFrame throttles to the set frame rate, dispatches RouteCenter messages, applies queued
 * post-render and file-system registrations, posts queued package and service actions to the UI
 * thread, takes any requested snapshot and then calls the native draw. Touch events are normalized
 * to the view size and passed to native code on the renderer thread through queueEvent;
 * two-pointer events also feed the scale, rotate and move detectors. dispose blocks its caller
 * until the renderer thread has cleared the RouteCenter and run the native detach.
 */
package cn.garretix;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

import multitouch.MoveGestureDetector;
import multitouch.RotateGestureDetector;

public class PlayerView extends GLSurfaceView
{
    private String TAG = "GarreTix" ;

    /**
     * startTime and endTime are used only by onDrawFrame. interval is set by setFPS and is the
     * minimum gap in milliseconds between frame wakes; 0 means no waiting.
     */
    private long startTime, endTime, interval;
    private long fps;
    private long internal;

    private RouteCenter mCenter ;

    /**
     * Actions from runOnLoaded wait here until the next frame. The concurrent queue lets any
     * thread add while the renderer thread polls.
     */
    private ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<Runnable>();
    /**
     * The snapshot request state is set by snapShot and cleared by onResume or after the snapshot.
     * Every change happens on the renderer thread through queueEvent or onDrawFrame.
     */
    private AsyncCallback<Bitmap> callback;

    private boolean needSnapshot = false;
    
    // config for customization
    private boolean manualDispose = false;
    /**
     * dispose waits on this lock until the detach event on the renderer thread sets detachDone and
     * notifies.
     */
    private Object disposeLock = new Object(); 
    private boolean detachDone = false;

    /**
     * This is the result channel for snapShot. The callback object is passed directly to the
     * native onSnapShot.
     */
    public interface AsyncCallback<T> {
        void onSuccess(T r);
        void onFail(Throwable e);
    }

    public interface OnLoadPackageFinish {
        void onFinish();
    }
        
    /**
     * initialize reads these options once: enableMSAA and enableTransparent become ConfigChooser's
     * static flags before the renderer is set.
     */
    public class PlayerViewOption {
        public boolean enableMSAA      = true;
        public boolean enableTransparent = false;
    }

    /**
     * Uses the default options, so MSAA is requested and the surface is opaque.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public PlayerView(Activity activity) {
        super(activity);
        PlayerViewOption config = new PlayerViewOption();
        initialize(activity, config);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public PlayerView (Activity activity, PlayerViewOption config) {
        super(activity);
        initialize(activity, config);
    }

    @Override
    public void onResume() {
        super.onResume();
        onResumeNative();
        // Clears any snapshot request made before the pause, on the GL thread that reads it; its
        // callback is then never called.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                needSnapshot = false;
                callback = null;
            }
        });
    }

    @Override
    public void onPause() {
        // Native code is told first, while the renderer thread is still running; super.onPause
        // then pauses that thread.
        onPauseNative();
        super.onPause();
    }

    private void initialize(Activity activity, PlayerViewOption config) {
        // Asks GLSurfaceView to keep the EGL context across a pause where the device allows it.
        // When it is kept, onSurfaceCreated and the re-registration it does need not run after
        // each resume.
        setPreserveEGLContextOnPause(true);
        setEGLContextFactory(new ContextFactory());

        ConfigChooser chooser = new ConfigChooser();
        // These flags are static, so every PlayerView shares them. Whichever view was initialized
        // last sets the values any chooser sees when it runs.
        ConfigChooser.isMSAA         = config.enableMSAA;
        ConfigChooser.isTransparent  = config.enableTransparent;

        setEGLConfigChooser(chooser);
        mScaleGestureDetector = new ScaleGestureDetector(activity.getApplicationContext(), new ScaleGestureListener());
        mRotateGestureDetector = new RotateGestureDetector(activity.getApplicationContext(), new RotateGestureListener());
        mMoveGestureDetector = new MoveGestureDetector(activity.getApplicationContext(), new MoveGestureListener());

        Renderer renderer = new Renderer() {

            @Override
            public void onDrawFrame(final GL10 gl) {
                // When the time since the last wake is below interval, the loop sleeps in 1 ms
                // steps until at most 1 ms remains. Example: with interval 33 and a frame starting
                // 10 ms after endTime, it sleeps about 22 times before going on.
                startTime = System.currentTimeMillis();
                long duration  = startTime - endTime;

                // A negative duration, from the wall clock moving back, skips the wait. So does
                // interval 0.
                if (duration >= 0 && duration < interval) {
                    duration     = interval - duration;
                    while (duration > 1L) {
                        try {
                            Thread.sleep(1L);
                        } catch (Exception e) {
                            // An interrupted sleep ends the wait early and the frame goes on at
                            // once.
                            break;
                        }
                        startTime    = System.currentTimeMillis();
                        duration     = interval - (startTime - endTime);
                    }
                }
                // endTime marks the wake after waiting but before messages and drawing. So
                // interval spans wake to wake and includes the frame's own work.
                endTime = System.currentTimeMillis();

                // mCenter exists only between onSurfaceCreated and the detach event, so frames
                // outside that span skip message dispatch.
                if (mCenter != null)
                    mCenter.dispatchMessages();

                // The lock is held while the runnables execute. Add, remove and file-system calls
                // from other threads therefore block until this pass is done.
                synchronized (mRegisterItemLock) {
                    //call add callback
                    int i;
                    // Runs each pending item in list order, removals included, and marks it added.
                    // An add followed by a remove of the same node before one frame therefore
                    // registers the node and then unregisters it.
                    for(i = 0; i < mServiceChangeItems.size(); i++) {
                        if (mServiceChangeItems.get(i).status == ServiceItemStatus.toAdd) {
                            Runnable temp = mServiceChangeItems.get(i).mItemRunnable;
                            temp.run();
                            mServiceChangeItems.get(i).status = ServiceItemStatus.added;
                        }
                    }

                    //check add/remove pair
                    for (i = 0; i < mServiceChangeItems.size(); i++) {
                        ServiceChangeItem sci = mServiceChangeItems.get(i);
                        // Each remove item, whatever its status, cancels the nearest earlier add
                        // item for the same object, compared by identity, and both are dropped.
                        // What stays is adds still in force and file-system items, which
                        // onSurfaceCreated replays.
                        if (sci.mItemRunnable instanceof RemovePostRenderCallback) {
                            boolean found = false;
                            for (int j = i-1; j >= 0; j--) {
                                ServiceChangeItem sciPrevious = mServiceChangeItems.get(j);
                                if ((sciPrevious.mItemRunnable instanceof AddPostRenderCallback)
                                        && (sci.mItemObject == sciPrevious.mItemObject)) {
                                    sciPrevious.status = ServiceItemStatus.removed;
                                    sci.status = ServiceItemStatus.removed;
                                    found = true;
                                    break;
                                }
                            }
                            // A remove with no earlier add in the list is still dropped, so it is
                            // never replayed.
                            if (!found) {
                                Log.i(TAG,"PostRenderCallback add/remove not paired");
                                sci.status = ServiceItemStatus.removed;
                            }
                        }
                    }

                    //remove flaged items
                    Iterator<ServiceChangeItem> ir = mServiceChangeItems.iterator();
                    // Deleting only after the pairing pass keeps indexes stable while that pass
                    // scans backwards.
                    while(ir.hasNext())
                    {
                        ServiceChangeItem next = ir.next();
                        if (next.status == ServiceItemStatus.removed)
                            ir.remove();
                    }
                }

                Runnable r;
                // Queued package and service actions are not run here. They are posted to the
                // view's UI-thread handler, so their native calls run there, in the order they
                // were queued.
                while ((r = queue.poll()) != null) {
                    post(r);
                }

                // The snapshot uses the current view size and is taken before this frame's native
                // draw. The request is then cleared so it is handled only once.
                if (needSnapshot) {
                    onSnapShot(getWidth(), getHeight(), callback);
                    needSnapshot = false;
                    callback = null;
                }
                PlayerView.this.onDrawFrame();
            }

            @Override
            public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
                PlayerView.this.onSurfaceChanged(width, height);
            }

            @Override
            public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
                // Native setup gets the view's current size; onSurfaceChanged follows with the
                // size GLSurfaceView reports.
                PlayerView.this.onSurfaceCreated(getWidth(), getHeight());

                // register old callback
                synchronized (mRegisterItemLock) {
                    // Every item left in the list is run again, including ones already added. This
                    // repeats registrations made against an earlier context for the new one.
                    for (int i = 0; i < mServiceChangeItems.size(); i++) {
                        Runnable temp = mServiceChangeItems.get(i).mItemRunnable;
                        temp.run();
                        mServiceChangeItems.get(i).status = ServiceItemStatus.added;
                    }
                }

                // create route center
                mCenter = new RouteCenter(PlayerView.this);
                // The RouteCenter is created after native setup and registrations. Until the first
                // surface exists, addClient and removeClient do nothing.
                mCenter.initialize();
            }
        };
        setRenderer(renderer);

        // Each call reads the event on the UI thread and copies what it needs into final locals.
        // The runnables run later on the renderer thread, when the MotionEvent may already have
        // been recycled.
        final View.OnTouchListener mTouchListener = new View.OnTouchListener() {
            int touchCount = 0;

            public boolean onTouch(View v, final MotionEvent event) {
                // touchCount is the pointer count of this event only; it decides below whether the
                // gesture detectors get the event.
                touchCount = event.getPointerCount();
                boolean bRet = false;
                
                // The view size is stored for MoveGestureListener, which normalizes focus points
                // with it. It stays 0 until the first touch.
                view_width = v.getWidth();
                view_height = v.getHeight();

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP: {
                        // For ACTION_DOWN and ACTION_UP the only pointer is at index 0; secondary
                        // pointers report their index through getActionIndex.
                        final int pointerIndex =
                            event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN
                            || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ?
                                event.getActionIndex() : 0;
                        final boolean isUp =
                            event.getActionMasked() == MotionEvent.ACTION_UP
                            || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP;
                        final int pointerId = event.getPointerId(pointerIndex);
                        final float width = v.getWidth();
                        final float height = v.getHeight();
                        // Coordinates are divided by the view size, so they run from 0 to 1 inside
                        // the view. For example, x 540 in a 1080-wide view becomes 0.5.
                        final float x = event.getX(pointerIndex) / width;
                        final float y = event.getY(pointerIndex) / height;
                        final float pressure = event.getPressure(pointerIndex);
                        if (!isUp) {
                            // Down and up reach native code on the renderer thread with the
                            // pointer id. The id stays the same for a finger while it is down,
                            // unlike its index.
                            queueEvent(new Runnable() {

                                public void run() {
                                    onTouchDown(pointerId, x, y, pressure);
                                }
                            });
                        } else {
                            queueEvent(new Runnable() {

                                public void run() {
                                    onTouchUp(pointerId, x, y, pressure);
                                }
                            });
                        }
                        bRet = true;
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        final float width_move = v.getWidth();
                        final float height_move = v.getHeight();
                        // All pointers go together in one array. The previous position is the
                        // event's oldest batched sample, history index 0, and equals the current
                        // position when the event has no history.
                        final int _historySize = event.getHistorySize();
                        final int _pointerCount = event.getPointerCount();
                        final TouchMoveFinger[] fingers = new TouchMoveFinger[_pointerCount];
                        for (int index = 0; index < _pointerCount; index++) {
                            final int pointerId = event.getPointerId(index);
                            final float x = event.getX(index) / width_move;
                            final float y = event.getY(index) / height_move;
                            float xPrevious = x, yPrevious = y;
                            if (_historySize != 0) {
                                xPrevious = event.getHistoricalX(index, 0) / width_move;
                                yPrevious = event.getHistoricalY(index, 0) / height_move;
                            }
                            final float pressure = event.getPressure(index);
                            TouchMoveFinger finger = new TouchMoveFinger();
                            finger.fingerId = pointerId;
                            finger.x = x;
                            finger.y = y;
                            finger.xPrevious = xPrevious;
                            finger.yPrevious = yPrevious;
                            finger.pressure = pressure;
                            fingers[index] = finger;
                        }
                        queueEvent(new Runnable() {

                            public void run() {
                                onTouchMove(fingers);
                            }
                        });
                        bRet = true;
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                        // Cancel carries no coordinates; native code is only told the touch
                        // sequence was cancelled.
                        queueEvent(new Runnable() {

                            public void run() {
                                onTouchCancel();
                            }
                        });
                        bRet = true;
                        break;
                    default:
                        break;
                }

                // with two fingers the result comes from the gesture detectors only
                if (touchCount == 2) {
                    // Only events with exactly two pointers reach the detectors, so they never see
                    // one-pointer or three-pointer events.
                    bRet = mScaleGestureDetector.onTouchEvent(event);
                    bRet |= mRotateGestureDetector.onTouchEvent(event);
                    bRet |= mMoveGestureDetector.onTouchEvent(event);
                }

                return bRet;
            }
        };
        
        this.setOnTouchListener(mTouchListener);
    }

    /**
     * Picks an EGL config from a fixed list of attribute sets, relaxing the request until one
     * matches. It then prefers an 8-bit RGB config with at least a 16-bit depth buffer.
     */
    private static class ConfigChooser implements EGLConfigChooser
    {
        static boolean isMSAA = true;
        static boolean isTransparent = false;

        /**
         * eglChooseConfig is called twice: first with no array to count the matches, then to fill
         * an array of that size. Returns null when nothing matches, which makes chooseConfig try
         * the next set.
         */
        EGLConfig[] tryChooseConfig(EGL10 egl, EGLDisplay display, int[] attrib) {
            int[] num_config = new int[1];
            egl.eglChooseConfig(display, attrib, null, 0, num_config);

            int numConfigs = num_config[0];

            if (numConfigs > 0) {
                EGLConfig[] configs = new EGLConfig[numConfigs];
                egl.eglChooseConfig(display, attrib, configs, numConfigs,
                                    num_config);
                return configs;
            }

            return null;
        }

        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            // Candidates are tried in order: 4x MSAA with depth 24 and stencil, then depth 16 and
            // stencil, then depth 16 only, then the first two without MSAA, and last a bare config
            // asking only for 4-bit color and 8-bit alpha. EGL_OPENGL_ES2_BIT matches the version 2
            // context made by ContextFactory.
            int[] attrib1 =
                new int[] {
                // Opengl ES
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                // RGBA
                EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8,
                // Stencil and depth
                EGL10.EGL_STENCIL_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 24,
                // MSAA
                EGL10.EGL_SAMPLE_BUFFERS, 1, EGL10.EGL_SAMPLES, 4,
                                EGL10.EGL_NONE
            };

            int[] attrib2 =
                new int[] {
                // Opengl ES
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                // RGBA
                EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8,
                // Stencil and depth
                EGL10.EGL_STENCIL_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 16,
                // MSAA
                EGL10.EGL_SAMPLE_BUFFERS, 1, EGL10.EGL_SAMPLES, 4,
                                EGL10.EGL_NONE
            };

            int[] attrib3 =
                new int[] {
                // Opengl ES
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                // RGBA
                EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8,
                // Depth
                EGL10.EGL_DEPTH_SIZE, 16,
                // MSAA
                EGL10.EGL_SAMPLE_BUFFERS, 1, EGL10.EGL_SAMPLES, 4,
                                EGL10.EGL_NONE
            };

            int[] attrib4 =
                new int[] {
                // Opengl ES
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                // RGBA
                EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8,
                // Stencil and depth
                EGL10.EGL_STENCIL_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 24,
                                EGL10.EGL_NONE
            };

            int[] attrib5 =
                new int[] {
                // Opengl ES
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                // RGBA
                EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8,
                // Stencil and depth
                EGL10.EGL_STENCIL_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 16,
                                EGL10.EGL_NONE
            };

            int[] attrib6 =
                new int[] {
                // Opengl ES
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                // RGBA
                EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4, EGL10.EGL_ALPHA_SIZE, 8,
                                EGL10.EGL_NONE
            };

            // Without MSAA, the values after EGL_SAMPLE_BUFFERS and EGL_SAMPLES become 0. These
            // are indexes 15 and 17 in the first two sets, and 13 and 15 in the third, which has
            // no stencil pair.
            if (isMSAA == false) {
                attrib1[15] = 0;
                attrib1[17] = 0;
                attrib2[15] = 0;
                attrib2[17] = 0;
                attrib3[13] = 0;
                attrib3[15] = 0;
            }

            // Index 9 holds the EGL_ALPHA_SIZE value in the first three sets. Setting it to 0
            // removes the alpha minimum, so opaque configs can match.
            if (isTransparent == false) {
                attrib1[9] = 0;
                attrib1[9] = 0;
                attrib2[9] = 0;
                attrib2[9] = 0;
                attrib3[9] = 0;
                attrib3[9] = 0;
            }

            // Only the first set that matches anything is used; later sets are not tried once one
            // succeeds.
            EGLConfig[] configs = tryChooseConfig(egl, display, attrib1);
            if (configs == null)
                configs = tryChooseConfig(egl, display, attrib2);
            if (configs == null)
                configs = tryChooseConfig(egl, display, attrib3);
            if (configs == null)
                configs = tryChooseConfig(egl, display, attrib4);
            if (configs == null)
                configs = tryChooseConfig(egl, display, attrib5);
            if (configs == null)
                configs = tryChooseConfig(egl, display, attrib6);
            if (configs == null)
                throw new IllegalArgumentException("fail to choose EGL configs");

            // requires RGB888
            for (EGLConfig config : configs) {
                // The first pass wants depth of at least 16 and exactly 8 bits each of red, green
                // and blue, plus 8 bits of alpha when transparency is on. A failed attribute query
                // leaves the value 0, which fails the check.
                int[] val = new int[1];
                int d = 0, r = 0, g = 0, b = 0, a = 0;
                if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_DEPTH_SIZE, val))
                    d = val[0];
                if (d < 16)
                    continue;
                if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_RED_SIZE, val))
                    r = val[0];
                if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_GREEN_SIZE, val))
                    g = val[0];
                if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_BLUE_SIZE, val))
                    b = val[0];
                if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_ALPHA_SIZE, val))
                    a = val[0];
                if (r == 8 && g == 8 && b == 8 && ((a == 8) || !isTransparent))
                    return config;
            }

            // The second pass drops the colour rule and takes the first config with depth of at
            // least 16.
            for (EGLConfig config : configs) {
                int[] val = new int[1];
                int d = 0;
                if (egl.eglGetConfigAttrib(display, config, EGL10.EGL_DEPTH_SIZE, val))
                    d = val[0];
                if (d < 16)
                    continue;
                return config;
            }

            // If no match has 16-bit depth, for example when only the last set matched, EGL's
            // first match is used.
            return configs[0];
        }
    }

    /**
     * Creates each context for OpenGL ES 2 through the EGL_CONTEXT_CLIENT_VERSION attribute,
     * matching the ES2 renderable type the config asked for. It shares with no other context.
     */
    private static class ContextFactory implements EGLContextFactory
    {
        private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
            int[] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
            return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            egl.eglDestroyContext(display, context);
        }

    }

    /**
     * These are implemented in native code. The renderer callbacks and the queueEvent runnables
     * call them on the renderer thread. onResumeNative, onPauseNative and onAttached are called on
     * the UI thread, as are the package and service calls from posted runnables.
     */
    private native void onSurfaceChanged(int width, int height);
    private native void onSurfaceCreated(int width, int height);
    private native void onDrawFrame();
    private native boolean onSnapShot(int width, int height, AsyncCallback<Bitmap> callback);
    private native void onResumeNative();
    private native void onPauseNative();
    private native void onTouchDown(int pointerId, float x, float y, float pressure);
    private native void onTouchUp(int pointerId, float x, float y, float pressure);
    private native void onTouchMove(TouchMoveFinger[] fingers);
    private native void onTouchCancel();
    private native void onLoadPackage(String localPath, OnLoadPackageFinish callback);
    private native void onRegisterService(Service service);
    private native void onUnloadPackage(String localPath);
    private native void onUnregisterService(Service service);
    private native void onFingerPanEnd(final int num, final float x, final float y, final float press);
    private native void onFingerPan(int fingerNum, TouchMoveFinger[] fingers);
    private native void onTwoFingerRotateEnd(final int num, final float x, final float y, final float press);
    private native void onTwoFingerRotate(TouchMoveFinger[] fingers);
    private native void onTwoFingerPinchEnd(final int num, final float x, final float y, final float press);
    private native void onTwoFingerPinch(TouchMoveFinger[] fingers);
    private native void onAttached();
    private native void onDetached();
    private native int onAddPostRenderCallback(IRenderNode iRenderNode);
    private native void onRemovePostRenderCallback(int postRender);

    // runnable for java entry functions
    private static class RegisterFileSystemRunnable implements Runnable {
        private PlayerView mPlayerView = null;
        private IFileSystem mFileSystem = null;

        public RegisterFileSystemRunnable(PlayerView playerView, IFileSystem fileSystem) {
            mPlayerView = playerView;
            mFileSystem = fileSystem;
        }

        @Override
        public void run() {
            // Runs under mRegisterItemLock on the renderer thread, at the first frame after
            // setFileSystem and again for each new surface.
            mPlayerView.setFileSystemImpl(mFileSystem);
        }
    }

    private native void setFileSystemImpl(IFileSystem fileSystem);

    private static class AddPostRenderCallback implements Runnable {
        private PlayerView mPlayerView = null;
        private IRenderNode mRenderNode = null;

        public AddPostRenderCallback(PlayerView playerView, IRenderNode renderNode) {
            mPlayerView = playerView;
            mRenderNode = renderNode;
        }

        @Override
        public void run() {
            // The id returned by native code is stored on the node, and RemovePostRenderCallback
            // reads it back to unregister.
            int id = mPlayerView.onAddPostRenderCallback(mRenderNode);
            mRenderNode.setCallbackId(id);
        }
    }

    private static class RemovePostRenderCallback implements Runnable {
        private PlayerView mPlayerView = null;
        private IRenderNode mRenderNode = null;

        public RemovePostRenderCallback(PlayerView playerView, IRenderNode renderNode) {
            mPlayerView = playerView;
            mRenderNode = renderNode;
        }

        @Override
        public void run() {
            // A callback id of -1 is treated as not registered and is only logged; otherwise the
            // stored id goes to native removal.
            if (mRenderNode.getCallbackId() == -1) {
                Log.e("GarreTix", "RenderNode not registered");
            }
            else {
                mPlayerView.onRemovePostRenderCallback(mRenderNode.getCallbackId());
                mRenderNode = null;
            }
        }
    }

    /**
     * Returns null before the first surface is created and after dispose.
     */
    RouteCenter getRouteCenter() {
        return this.mCenter ;
    }

    // gesture detectors
    private ScaleGestureDetector mScaleGestureDetector = null;
    private RotateGestureDetector mRotateGestureDetector = null;
    private MoveGestureDetector mMoveGestureDetector = null;

    /**
     * Holds one pointer as native code receives it: normalized current and previous position, and
     * pressure. The pinch and rotate listeners reuse pressure to carry their value and set the
     * coordinates to 0.
     */
    private class  TouchMoveFinger {
        public int   fingerId;
        public float x;
        public float y;
        public float xPrevious;
        public float yPrevious;
        public float pressure;
    }

    private float view_width = 0;
    private float view_height = 0;

    /**
     * Guards mServiceChangeItems, which public calls on any thread append to and the renderer
     * thread runs and prunes.
     */
    private Object mRegisterItemLock = new Object();

    /**
     * mItemObject is the node or file system; adds and removes are paired by comparing it by
     * identity. status starts as toAdd.
     */
    class ServiceChangeItem {
        public Object mItemObject = null;
        public Runnable mItemRunnable = null;
        public int status = ServiceItemStatus.toAdd;
    }

    class ServiceItemStatus {
        public static final int added = 1;
        public static final int removed = 2;
        public static final int toAdd = 3;
    }

    private ArrayList<ServiceChangeItem> mServiceChangeItems = new ArrayList<ServiceChangeItem>();

    /**
     * Negative values are ignored and values above 60 are capped at 60. Both 60 and 0 mean no
     * throttling. Otherwise interval is 1000 / fps in whole milliseconds: 24 gives 41 ms, about
     * 24.4 frames per second.
     */
    public void setFPS(int fps) {
        if (fps >= 0) {
            if (fps >= 60)
                this.fps = 60;
            else
                this.fps = fps;

            if (this.fps == 60 || this.fps == 0)
                interval = 0;
            else
                interval = 1000 / this.fps;
        }
    }

    /**
     * Only records the request. The native registration and the node's callback id come at the
     * next frame, on the renderer thread.
     */
    public void addPostRenderNode(IRenderNode iRenderNode) {
        Runnable runnable = new AddPostRenderCallback(this, iRenderNode);
        ServiceChangeItem sci = new ServiceChangeItem();
        sci.mItemObject = iRenderNode;
        sci.mItemRunnable = runnable;

        synchronized (mRegisterItemLock) {
            mServiceChangeItems.add(sci);
        }
    }

    /**
     * Also only queued. At the next frame it runs after any earlier add in list order, and then
     * both are dropped, so neither is replayed on a new surface.
     */
    public void removePostRenderNode(IRenderNode iRenderNode) {
        Runnable runnable = new RemovePostRenderCallback(this, iRenderNode);
        ServiceChangeItem sci = new ServiceChangeItem();
        sci.mItemObject = iRenderNode;
        sci.mItemRunnable = runnable;

        synchronized (mRegisterItemLock) {
            mServiceChangeItems.add(sci);
        }
    }

    /**
     * Queued like the post-render items but never paired, so native code receives the file system
     * again each time a surface is created. Each call adds another entry.
     */
    public void setFileSystem(IFileSystem fileSystem) {
        Runnable runnable = new RegisterFileSystemRunnable(this, fileSystem);
        ServiceChangeItem sci = new ServiceChangeItem();
        sci.mItemObject = fileSystem;
        sci.mItemRunnable = runnable;

        synchronized (mRegisterItemLock) {
            mServiceChangeItems.add(sci);
        }
    }

    /**
     * The request is set on the renderer thread and served at the start of the next frame. Another
     * request before that frame replaces this callback.
     */
    public void snapShot(final AsyncCallback<Bitmap> snapshot) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                callback = snapshot;
                needSnapshot = true;
            }
        });
    }

    private native boolean isContextPreserved();

    /**
     * Turns the platform scale detector's spans into a pinch scale relative to the span at the
     * gesture's start, and sends it to onTwoFingerPinch.
     */
    public class ScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
        private float preScale = 1.0f;
        private float curScale = 1.0f;
        private float firstScalePixel = 0.0f;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float prevScalePixel = detector.getPreviousSpan();
            float curScalePixel = detector.getCurrentSpan();

            // The change since the last handled event is taken as a fraction of the starting span.
            // Returning false keeps the detector's previous span, so small moves add up until they
            // pass 5%. Example: start 400 px, previous 410, current 425 gives 15/400 = 0.0375,
            // which is skipped.
            float scaleRatio = (curScalePixel - prevScalePixel) / firstScalePixel;

            if (Math.abs(scaleRatio) < 0.05) {
                return false;
            }

            // The scale is the current span over the starting span, e.g. 430 / 400 = 1.075. It is
            // sent in the pressure of both fingers.
            curScale = curScalePixel / firstScalePixel;
            TouchMoveFinger[] fingers = new TouchMoveFinger[2];
            TouchMoveFinger finger1 = new TouchMoveFinger();
            finger1.fingerId = 0;
            finger1.x = 0.0f;
            finger1.y = 0.0f;
            finger1.xPrevious = 0.0f;
            finger1.yPrevious = 0.0f;
            finger1.pressure = curScale;
            fingers[0] = finger1;
            TouchMoveFinger finger2 = new TouchMoveFinger();
            finger2.fingerId = 1;
            finger2.x = 0.0f;
            finger2.y = 0.0f;
            finger2.xPrevious = 0.0f;
            finger2.yPrevious = 0.0f;
            finger2.pressure = curScale;
            fingers[1] = finger2;
            final TouchMoveFinger[] fingersCopy = fingers;
            queueEvent(new Runnable() {
                public void run() {
                    onTwoFingerPinch(fingersCopy);
                }
            });
            preScale = curScale;
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // The starting span is the reference for the whole gesture. A scale of 1.0 is sent at
            // once, so native code sees the pinch begin at its neutral value.
            firstScalePixel = detector.getCurrentSpan();
            curScale = 1.0f;
            preScale = 1.0f;
            TouchMoveFinger[] fingers = new TouchMoveFinger[2];
            TouchMoveFinger finger1 = new TouchMoveFinger();
            finger1.fingerId = 0;
            finger1.x = 0.0f;
            finger1.y = 0.0f;
            finger1.xPrevious = 0.0f;
            finger1.yPrevious = 0.0f;
            finger1.pressure = curScale;
            fingers[0] = finger1;
            TouchMoveFinger finger2 = new TouchMoveFinger();
            finger2.fingerId = 1;
            finger2.x = 0.0f;
            finger2.y = 0.0f;
            finger2.xPrevious = 0.0f;
            finger2.yPrevious = 0.0f;
            finger2.pressure = curScale;
            fingers[1] = finger2;
            final TouchMoveFinger[] fingersCopy = fingers;

            queueEvent(new Runnable() {
                public void run() {
                    onTwoFingerPinch(fingersCopy);
                }
            });
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            preScale = curScale;
        }
    }

    public class RotateGestureListener implements RotateGestureDetector.OnRotateGestureListener {
        public boolean onRotate(RotateGestureDetector detector) {
            // Sends the detector's current rotation value in the pressure of both fingers. When
            // the delta is under 0.05 in absolute value, nothing is sent and false is returned.
            float curRadian = detector.getRotationCurRadian();
            float deltaRadian = detector.getRotationRadianDelta();
            if (Math.abs(deltaRadian) < 0.05) {
                return false;
            }

            TouchMoveFinger[] fingers = new TouchMoveFinger[2];
            TouchMoveFinger finger1 = new TouchMoveFinger();
            finger1.fingerId = 0;
            finger1.x = 0.0f;
            finger1.y = 0.0f;
            finger1.xPrevious = 0.0f;
            finger1.yPrevious = 0.0f;
            finger1.pressure = curRadian;
            fingers[0] = finger1;

            TouchMoveFinger finger2 = new TouchMoveFinger();
            finger2.fingerId = 1;
            finger2.x = 0.0f;
            finger2.y = 0.0f;
            finger2.xPrevious = 0.0f;
            finger2.yPrevious = 0.0f;
            finger2.pressure = curRadian;
            fingers[1] = finger2;
            final TouchMoveFinger[] fingersCopy = fingers;

            queueEvent(new Runnable() {
                public void run() {
                    onTwoFingerRotate(fingersCopy);
                }
            });
            return true;
        }

        public boolean onRotateBegin(RotateGestureDetector detector) {
            return true;
        }

        public void onRotateEnd(RotateGestureDetector detector) {
        }
    }

    public class MoveGestureListener implements MoveGestureDetector.OnMoveGestureListener {
        private float prevX = 0.0f;
        private float prevY = 0.0f;

        /**
         * Sends the focus point, normalized by the view size from the last touch, in both finger
         * entries. The previous focus comes from the last onMove or onMoveBegin.
         */
        public boolean onMove(MoveGestureDetector detector) {
            int fingerNum = detector.getFingerNumber();
            float currentX = detector.getFocusX() / view_width;
            float currentY = detector.getFocusY() / view_height;

            TouchMoveFinger[] fingers = new TouchMoveFinger[2];
            TouchMoveFinger finger1 = new TouchMoveFinger();
            finger1.fingerId = 0;
            finger1.x = currentX;
            finger1.y = currentY;
            finger1.xPrevious = prevX;
            finger1.yPrevious = prevY;
            finger1.pressure = 0.0f;
            fingers[0] = finger1;

            TouchMoveFinger finger2 = new TouchMoveFinger();
            finger2.fingerId = 1;
            finger2.x = currentX;
            finger2.y = currentY;
            finger2.xPrevious = prevX;
            finger2.yPrevious = prevY;
            finger2.pressure = 0.0f;
            fingers[1] = finger2;
            final TouchMoveFinger[] fingersCopy = fingers;

            // Native code gets 2 for any finger count above one, and 1 otherwise.
            if (fingerNum > 1) {
                queueEvent(new Runnable() {
                    public void run() {
                        onFingerPan(2, fingersCopy);
                    }
                });
            } else {
                queueEvent(new Runnable() {
                    public void run() {
                        onFingerPan(1, fingersCopy);
                    }
                });
            }

            prevX = currentX;
            prevY = currentY;
            return true;
        }

        /**
         * Seeds the previous point with the starting focus, so the first onMove reports movement
         * since this gesture began rather than from an earlier one.
         */
        public boolean onMoveBegin(MoveGestureDetector detector) {
            float currentX = detector.getFocusX() / view_width;
            float currentY = detector.getFocusY() / view_height;
            prevX = currentX;
            prevY = currentY;
            return true;
        }

        public void onMoveEnd(MoveGestureDetector detector) {
        }
    }

    /**
     * Returns true at once. The native load runs later on the UI thread, once a frame has posted
     * it there, so nothing runs while no frames are drawn.
     */
    public boolean loadPackage(final String localPath, final OnLoadPackageFinish callback)
    {
        runOnLoaded(new Runnable() {
            @Override
            public void run() {
                onLoadPackage(localPath, callback);
            }
        });
        return true;
    }

    public boolean unloadPackage(final String localPath)
    {
        runOnLoaded(new Runnable() {
            @Override
            public void run() {
                onUnloadPackage(localPath);
            }
        });
        return true;
    }

    public void registerService(final Service service)
    {
        runOnLoaded(new Runnable() {
            @Override
            public void run() {
                onRegisterService(service);
            }
        });
    }

    public void unregisterService(final Service service)
    {
        runOnLoaded(new Runnable() {
            @Override
            public void run() {
                onUnregisterService(service);
            }
        });
    }

    /**
     * Each action waits for a frame and then runs on the UI thread, in the order added.
     */
    public void runOnLoaded(final Runnable action)
    {
        queue.add(action);
    }

    DisplayManager.DisplayListener displayListener = null;
    DisplayManager displayManager = null;
    Handler displayListenerHandler = null;

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The display listener is registered, and removed on detach, only when displayManager is
        // non-null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && displayManager != null) {
            displayManager.registerDisplayListener(displayListener,  displayListenerHandler);
        }
        onAttached();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected void onDetachedFromWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && displayManager != null) {
            displayManager.unregisterDisplayListener(displayListener);
        }
        // dispose runs before super.onDetachedFromWindow because the detach event needs the
        // renderer thread, which GLSurfaceView stops in that call. With manual dispose on, the
        // caller has to call dispose while that thread still runs.
        if(manualDispose == false)
            dispose();
        super.onDetachedFromWindow();
    }

    // customization API functions
    public void setManualDispose(boolean enable) {
        manualDispose = enable;
    }

    /**
     * Blocks the calling thread until the renderer thread has run the queued detach event. If the
     * wait is interrupted it returns early, and the detach may still be pending.
     */
    public  void dispose() {
        try {
            synchronized (disposeLock) {
                detachDone = false;
                queueDetachedEvent();
                // The loop rechecks the flag, so a wakeup without notify does not end the wait.
                while (!detachDone)
                    disposeLock.wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    public void addClient(final MessageClient client )
    {
        // The field is read once, so a concurrent detach cannot null it between the check and the
        // call. Clients passed in while no RouteCenter exists are not kept.
        RouteCenter center = mCenter ;
        if (center != null)
            center.addClient(client);
    }

    public void removeClient(final MessageClient client )
    {
        RouteCenter center = mCenter ;
        if (center != null)
            center.removeClient(client);
    }

    private void queueDetachedEvent() {
        queueEvent(new Runnable() {
            public void run() {
                // remove route center
                if (mCenter != null) {
                    // The RouteCenter is cleared and dropped before the native detach. The flag is
                    // set under disposeLock so the waiting dispose sees it after notify.
                    mCenter.clear();
                    mCenter = null;
                }
                onDetached();
                synchronized (disposeLock) {
                    detachDone = true;
                    disposeLock.notify();
                }
            }
        });
    }

}
