package cn.garretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.engine.ShadowPlayerView;
import org.robolectric.shadows.ShadowLog;
import testing.Engine;

@RunWith(RobolectricTestRunner.class)
public class PlayerViewTest {
    private static final int SECOND_FINGER_DOWN =
            MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    private static final int SECOND_FINGER_UP =
            MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    @Test
    public void loadPackageFinishesOnlyForAFileThatExists() throws Exception {
        PlayerView view = Engine.attachedView();
        File scene = File.createTempFile("scene", ".ezp");
        final List<String> finished = new ArrayList<String>();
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
        assertEquals(view.getWidth(), shot[0].getWidth());
        assertEquals(view.getHeight(), shot[0].getHeight());
        assertEquals(ShadowPlayerView.FRAME_COLOR, shot[0].getPixel(1, 1));
    }

    @Test
    public void postRenderNodesAreCalledUntilRemoved() throws Exception {
        PlayerView view = Engine.attachedView();
        final AtomicInteger frames = new AtomicInteger();
        final int[] size = new int[2];
        IRenderNode node = new IRenderNode() {
            @Override
            public void onRender(int width, int height, int type) {
                size[0] = width;
                size[1] = height;
                frames.incrementAndGet();
            }
        };
        view.addPostRenderNode(node);
        Engine.await(() -> frames.get() > 2);
        assertEquals(view.getWidth(), size[0]);
        assertEquals(view.getHeight(), size[1]);

        view.removePostRenderNode(node);
        Thread.sleep(100);
        int stopped = frames.get();
        Thread.sleep(100);
        assertEquals(stopped, frames.get());

        view.removePostRenderNode(new IRenderNode() {
            @Override
            public void onRender(int width, int height, int type) {
            }
        });
        Engine.await(() -> ShadowLog.getLogsForTag("GarreTix").stream()
                .anyMatch(log -> log.msg.equals("RenderNode not registered")));
    }

    @Test
    public void servicesReachTheEngineAndDisposeReturns() {
        PlayerView view = Engine.attachedView();
        ShadowPlayerView engine = Engine.engine(view);
        StreamService service = new StreamService();
        view.registerService(service);
        Engine.await(() -> engine.services.contains(service));
        view.unregisterService(service);
        Engine.await(() -> engine.services.isEmpty());
        assertTrue(engine.engineAttached);

        view.dispose();
        assertFalse(engine.engineAttached);
        assertEquals(null, view.getRouteCenter());
    }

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
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                view.getWidth() / 2f, view.getHeight() / 2f, 0));
        Engine.await(() -> !engine.received.isEmpty());
        assertEquals("down 0 0.50 0.50 1.00", engine.received.get(0));
    }

    @Test
    public void pinchReportsScaleStepsOverFivePercent() {
        PlayerView view = Engine.attachedView();
        ShadowPlayerView engine = Engine.engine(view);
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
        view.dispatchTouchEvent(twoFingers(SECOND_FINGER_DOWN, 100, 200, 300, 200));
        view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 100, 200, 300, 205));
        view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 100, 200, 300, 220));
        Engine.await(() -> !received(engine, "rotate").isEmpty() && !received(engine, "pan").isEmpty());
        assertEquals(List.of("rotate 0 0.00 0.00 0.10, 1 0.00 0.00 0.10"), received(engine, "rotate"));
        assertTrue(received(engine, "pan").get(0).startsWith("pan 2 0 0.63 "));

        // the second finger to the left of the first: a 0.06 rad twist across +-pi stays small
        view.dispatchTouchEvent(twoFingers(SECOND_FINGER_UP, 100, 200, 300, 220));
        view.dispatchTouchEvent(twoFingers(SECOND_FINGER_DOWN, 300, 200, 100, 200));
        view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, 300, 200, 100, 188));
        Engine.await(() -> received(engine, "rotate").size() == 2);
        assertEquals("rotate 0 0.00 0.00 0.06, 1 0.00 0.00 0.06", received(engine, "rotate").get(1));
    }
}
