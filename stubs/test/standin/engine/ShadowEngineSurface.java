package standin.engine;

import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.View;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the engine's GL surface (a renderer and a device are not rebuilt): one render
 * thread per GLSurfaceView, as Android's GL thread. Once a renderer is set and the view is
 * attached with a size, it calls onSurfaceCreated, onSurfaceChanged(width, height), then
 * onDrawFrame about every 16 ms while resumed. queueEvent runnables run on that thread before the
 * next frame, paused or not. Detaching ends the thread once the queued events have run; every
 * thread ends at Robolectric's reset. It replaces Robolectric's own GLSurfaceView shadow.
 */
@Implements(GLSurfaceView.class)
public class ShadowEngineSurface extends ShadowSurfaceView {
    private static final String TAG = "EngineSurface";
    private static final Set<RenderThread> threads = ConcurrentHashMap.newKeySet();

    @RealObject
    private GLSurfaceView realView;
    private final ConcurrentLinkedQueue<Runnable> events = new ConcurrentLinkedQueue<Runnable>();
    private volatile GLSurfaceView.Renderer renderer;
    private volatile boolean attached = false;
    private volatile boolean paused = false;
    private RenderThread thread;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        startThread();
        realView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                attached = true;
                startThread();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // called after the view's own onDetachedFromWindow, so PlayerView's dispose has run
                attached = false;
                if (thread != null) {
                    thread.finish();
                    thread = null;
                }
            }
        });
        attached = realView.isAttachedToWindow();
    }

    private void startThread() {
        if (thread == null) {
            thread = new RenderThread();
            threads.add(thread);
            thread.start();
        }
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        events.add(r);
    }

    @Implementation
    protected void onPause() {
        paused = true;
    }

    @Implementation
    protected void onResume() {
        paused = false;
    }

    /**
     * Called by StandInReset at Robolectric's reset.
     */
    public static void reset() {
        for (RenderThread t : threads) {
            t.finish();
        }
        threads.clear();
    }

    private class RenderThread extends Thread {
        private volatile boolean exit = false;

        RenderThread() {
            super("GLThread-standin");
            setDaemon(true);
        }

        void finish() {
            exit = true;
            if (Thread.currentThread() != this) {
                try {
                    join(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        @Override
        public void run() {
            int width = 0, height = 0;
            boolean created = false;
            while (!exit) {
                runEvents();
                int w = realView.getWidth(), h = realView.getHeight();
                if (attached && w > 0 && h > 0) {
                    if (!created) {
                        guarded(() -> renderer.onSurfaceCreated(null, null));
                        created = true;
                    }
                    if (w != width || h != height) {
                        width = w;
                        height = h;
                        final int fw = w, fh = h;
                        guarded(() -> renderer.onSurfaceChanged(null, fw, fh));
                    }
                    if (!paused) {
                        guarded(() -> renderer.onDrawFrame(null));
                    }
                }
                try {
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                    break;
                }
            }
            runEvents();
            threads.remove(this);
        }

        private void runEvents() {
            Runnable r;
            while ((r = events.poll()) != null) {
                guarded(r);
            }
        }

        private void guarded(Runnable r) {
            try {
                r.run();
            } catch (Throwable t) {
                Log.e(TAG, "render thread: " + t);
            }
        }
    }
}
