/*
 * Robolectric tests of PlayerView against ShadowPlayerView, reached through testing.Engine. They
 * cover package-loading callbacks, snapshots, and post-render nodes and their removal across a
 * detach and reattach. They also cover the EGL config candidates chosen for the MSAA and
 * transparency options, services and dispose, and how touches, pinches and twists become lines the
 * engine records. Most steps are asynchronous, so tests poll with Engine.await before asserting.
 * The gesture tests build two-pointer events with twoFingers and filter the engine's received
 * lines by their leading word.
 */
package cn.garretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.engine.ShadowPlayerView;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import testing.Engine;

@RunWith(RobolectricTestRunner.class)
public class PlayerViewTest {
    /**
     * Pointer-down for the pointer at index 1: ACTION_POINTER_DOWN (5) with the index placed above
     * ACTION_POINTER_INDEX_SHIFT (8), that is 5 | 256 = 261.
     */
    private static final int SECOND_FINGER_DOWN =
            MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    /**
     * Same encoding for the pointer at index 1 going up: ACTION_POINTER_UP (6) | 256 = 262.
     */
    private static final int SECOND_FINGER_UP =
            MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    @Test
    public void loadPackageFinishesOnlyForAFileThatExists() throws Exception {
        PlayerView view = Engine.attachedView();
        File scene = File.createTempFile("scene", ".ezp");
        final List<String> finished = new ArrayList<String>();
        // Only the existing file's callback may run, so once any callback has arrived the list
        // must hold just "scene".
        view.loadPackage(scene.getPath() + ".missing", () -> finished.add("missing"));
        view.loadPackage(scene.getPath(), () -> finished.add("scene"));
        Engine.await(() -> !finished.isEmpty());
        assertEquals(List.of("scene"), finished);
    }

    @Test
    public void snapShotGivesAFrameOfTheViewsSize() {
        PlayerView view = Engine.attachedView();
        final Bitmap[] shot = new Bitmap[1];
        view.snapShot(new PlayerView.AsyncCallback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap r) {
                shot[0] = r;
            }

            @Override
            public void onFail(Throwable e) {
            }
        });
        Engine.await(() -> shot[0] != null);
        // The snapshot is a full frame: width and height match the view, and it is filled with the
        // shadow's frame colour.
        assertEquals(view.getWidth(), shot[0].getWidth());
        assertEquals(view.getHeight(), shot[0].getHeight());
        assertEquals(ShadowPlayerView.FRAME_COLOR, shot[0].getPixel(1, 1));
    }

    @Test
    public void postRenderNodesAreCalledUntilRemoved() throws Exception {
        PlayerView view = Engine.attachedView();
        final AtomicInteger frames = new AtomicInteger();
        final int[] size = new int[2];
        // Records the size passed on each render call and counts calls; the atomic counter is
        // incremented by the callback while the test thread reads it.
        IRenderNode node = new IRenderNode() {
            @Override
            public void onRender(int width, int height, int type) {
                size[0] = width;
                size[1] = height;
                frames.incrementAndGet();
            }
        };
        view.addPostRenderNode(node);
        // Three or more frames prove the node is called on every frame, not once.
        Engine.await(() -> frames.get() > 2);
        assertEquals(view.getWidth(), size[0]);
        assertEquals(view.getHeight(), size[1]);

        // The first sleep lets a frame already under way finish; after that the count must stay
        // the same over the next 100 ms.
        view.removePostRenderNode(node);
        Thread.sleep(100);
        int stopped = frames.get();
        Thread.sleep(100);
        assertEquals(stopped, frames.get());

        // Removing a node that was never added does not throw to the caller; it is logged under
        // the GarreTix tag, which the test waits for.
        view.removePostRenderNode(new IRenderNode() {
            @Override
            public void onRender(int width, int height, int type) {
            }
        });
        Engine.await(() -> ShadowLog.getLogsForTag("GarreTix").stream()
                .anyMatch(log -> log.msg.equals("RenderNode not registered")));

        // a second remove of the node pairs with nothing; the surface made on reattaching replays it
        view.removePostRenderNode(node);
        Thread.sleep(100);
        // A non-null route center after the view is re-added to the same parent shows that the
        // reattached view came back up after the replay.
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        parent.addView(view);
        Engine.await(() -> view.getRouteCenter() != null);
    }

    /**
     * An EGL with no configs that keeps each attribute list it is asked to count. (A Proxy would
     * initialise EGL10, whose constants need the device's EGL.)
     */
    private static class NoConfigs implements EGL10 {
        /**
         * Attribute lists in the order the chooser tried them.
         */
        final List<int[]> asked = new ArrayList<int[]>();

        public boolean eglChooseConfig(EGLDisplay d, int[] attrib, EGLConfig[] configs, int size, int[] num) {
            // Copied so that later writes by the chooser into the same array do not alter the
            // record; num is left as given, so the chooser finds nothing.
            asked.add(attrib.clone());
            return true;
        }
        public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
        public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
        public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
        public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
        public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
        public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
        public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int a, int[] v) { return false; }
        public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int size, int[] num) { return false; }
        public EGLContext eglGetCurrentContext() { return null; }
        public EGLDisplay eglGetCurrentDisplay() { return null; }
        public EGLSurface eglGetCurrentSurface(int readDraw) { return null; }
        public EGLDisplay eglGetDisplay(Object d) { return null; }
        public int eglGetError() { return 0; }
        public boolean eglInitialize(EGLDisplay d, int[] version) { return false; }
        public boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext c) { return false; }
        public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
        public String eglQueryString(EGLDisplay d, int name) { return null; }
        public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
        public boolean eglReleaseThread() { return false; }
        public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglTerminate(EGLDisplay d) { return false; }
        public boolean eglWaitGL() { return false; }
        public boolean eglWaitNative(int engine, Object target) { return false; }
    }

    /**
     * Runs the view's private config chooser against NoConfigs; since no candidate matches, the
     * chooser ends in IllegalArgumentException, by which point it has asked for each candidate
     * list it tries.
     */
    private static List<int[]> askedConfigs(PlayerView view) {
        NoConfigs egl = new NoConfigs();
        GLSurfaceView.EGLConfigChooser chooser = ReflectionHelpers.getField(view, "mEGLConfigChooser");
        assertThrows(IllegalArgumentException.class, () -> chooser.chooseConfig(egl, null));
        return egl.asked;
    }

    /**
     * Reads the value for key from a flat key/value list; stopping at length - 1 keeps i + 1 in
     * range when the list has an odd length, and -1 means the key was not found.
     */
    private static int attribute(int[] attrib, int key) {
        for (int i = 0; i < attrib.length - 1; i += 2) {
            if (attrib[i] == key) {
                return attrib[i + 1];
            }
        }
        return -1;
    }

    @Test
    public void configCandidatesFollowTheMsaaAndTransparencyOptions() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With default options the first candidate asks for no alpha and 4 samples.
        int[] first = askedConfigs(new PlayerView(activity)).get(0);
        assertEquals(0, attribute(first, EGL10.EGL_ALPHA_SIZE));
        assertEquals(4, attribute(first, EGL10.EGL_SAMPLES));

        // PlayerViewOption is an inner class, so a throwaway PlayerView is built only to
        // instantiate it.
        PlayerView.PlayerViewOption options = new PlayerView(activity).new PlayerViewOption();
        options.enableMSAA = false;
        // With MSAA off, six candidate lists are tried; the first three ask for no sample buffers
        // and no samples, and depth falls from 24 in the first to 16 in the third.
        List<int[]> asked = askedConfigs(new PlayerView(activity, options));
        assertEquals(6, asked.size());
        for (int[] attrib : asked.subList(0, 3)) {
            assertEquals(0, attribute(attrib, EGL10.EGL_SAMPLE_BUFFERS));
            assertEquals(0, attribute(attrib, EGL10.EGL_SAMPLES));
        }
        assertEquals(24, attribute(asked.get(0), EGL10.EGL_DEPTH_SIZE));
        assertEquals(16, attribute(asked.get(2), EGL10.EGL_DEPTH_SIZE));
    }

    @Test
    public void servicesReachTheEngineAndDisposeReturns() {
        PlayerView view = Engine.attachedView();
        ShadowPlayerView engine = Engine.engine(view);
        StreamService service = new StreamService();
        view.registerService(service);
        Engine.await(() -> engine.services.contains(service));
        view.unregisterService(service);
        // Unregistering reaches the engine too, but the engine stays attached until dispose.
        Engine.await(() -> engine.services.isEmpty());
        assertTrue(engine.engineAttached);

        // dispose detaches the engine synchronously, since the next line checks without waiting,
        // and it also clears the route center.
        view.dispose();
        assertFalse(engine.engineAttached);
        assertEquals(null, view.getRouteCenter());
    }

    /**
     * Builds a two-pointer event with ids 0 and 1 at the given points and full pressure. Down and
     * event time are both now, with no meta or button state, precision 1, and device, edge flags,
     * source and flags all 0.
     */
    private static MotionEvent twoFingers(int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[][] points = {{x0, y0}, {x1, y1}};
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
            coords[i].pressure = 1;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Keeps the engine's received lines that start with kind, in arrival order, so each gesture
     * kind can be checked on its own.
     */
    private static List<String> received(ShadowPlayerView engine, String kind) {
        List<String> lines = new ArrayList<String>();
        for (String line : engine.received) {
            if (line.startsWith(kind)) {
                lines.add(line);
            }
        }
        return lines;
    }

    @Test
    public void touchReachesTheEngineAsFractionsOfTheView() {
        PlayerView view = Engine.attachedView();
        ShadowPlayerView engine = Engine.engine(view);
        long now = SystemClock.uptimeMillis();
        // A down at the centre reaches the engine with pointer id 0 and both coordinates given as
        // 0.50 of the view's width and height.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                view.getWidth() / 2f, view.getHeight() / 2f, 0));
        Engine.await(() -> !engine.received.isEmpty());
        assertEquals("down 0 0.50 0.50 1.00", engine.received.get(0));
    }

    @Test
    public void pinchReportsScaleStepsOverFivePercent() {
        PlayerView view = Engine.attachedView();
        ShadowPlayerView engine = Engine.engine(view);
        // The fingers start 200 px apart, then move to 280, 290 and 300. The expected lines fit
        // the 280 spread being the base, reported as 1.00. 290 / 280 ≈ 1.04 stays within five
        // percent and sends nothing, while 300 / 280 ≈ 1.07 passes and is reported.
        view.dispatchTouchEvent(twoFingers(SECOND_FINGER_DOWN, 60, 200, 260, 200));
        view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 20, 200, 300, 200));
        view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 15, 200, 305, 200));
        view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 10, 200, 310, 200));
        Engine.await(() -> received(engine, "pinch").size() == 2);
        assertEquals(List.of("pinch 0 0.00 0.00 1.00, 1 0.00 0.00 1.00",
                "pinch 0 0.00 0.00 1.07, 1 0.00 0.00 1.07"), received(engine, "pinch"));
    }

    @Test
    public void rotationReportsTheAngleOnceAStepPassesTheThreshold() {
        PlayerView view = Engine.attachedView();
        ShadowPlayerView engine = Engine.engine(view);
        // The second finger moves 5 px and then 20 px down over a 200 px span. atan(5 / 200) ≈
        // 0.025 rad is below the threshold and sends no rotate line, while atan(20 / 200) ≈ 0.0997
        // rad is reported as 0.10.
        view.dispatchTouchEvent(twoFingers(SECOND_FINGER_DOWN, 100, 200, 300, 200));
        view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 100, 200, 300, 205));
        view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 100, 200, 300, 220));
        Engine.await(() -> !received(engine, "rotate").isEmpty() && !received(engine, "pan").isEmpty());
        assertEquals(List.of("rotate 0 0.00 0.00 0.10, 1 0.00 0.00 0.10"), received(engine, "rotate"));
        // A pan line also reaches the engine during the twist; only its leading fields are
        // checked.
        assertTrue(received(engine, "pan").get(0).startsWith("pan 2 0 0.63 "));

        // the second finger to the left of the first: a 0.06 rad twist across +-pi stays small
        view.dispatchTouchEvent(twoFingers(SECOND_FINGER_UP, 100, 200, 300, 220));
        // The angle from the first finger to the second starts at pi and moves to atan2(-12, -200)
        // ≈ -3.08. The raw difference of about -6.22 rad plus 2pi leaves 0.06.
        view.dispatchTouchEvent(twoFingers(SECOND_FINGER_DOWN, 300, 200, 100, 200));
        view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 300, 200, 100, 188));
        Engine.await(() -> received(engine, "rotate").size() == 2);
        assertEquals("rotate 0 0.00 0.00 0.06, 1 0.00 0.00 0.06", received(engine, "rotate").get(1));
    }
}
