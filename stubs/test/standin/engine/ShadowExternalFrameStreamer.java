/*
 * Keeps the last non-null image, a started flag and the camera parameters as set; peek wraps that
 * image's native pointer in a new Frame, or gives null before any input.
 */
package standin.engine;

import cn.garretix.CameraParameters;
import cn.garretix.ExternalFrameStreamer;
import cn.garretix.Frame;
import cn.garretix.Image;
import cn.garretix.RefBase;

import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the engine's external frame streamer (the engine is not rebuilt): a handle, a
 * started flag, the camera parameters set, and the last frame put in.
 */
@Implements(ExternalFrameStreamer.class)
public class ShadowExternalFrameStreamer {
    private static final AtomicLong lastHandle = new AtomicLong();
    private boolean started = false;
    private CameraParameters parameters = null;
    private Image lastFrame = null;

    @Implementation
    protected static long _ctor() {
        return lastHandle.incrementAndGet();
    }

    @Implementation
    protected synchronized boolean input(Image frame) {
        if (frame == null) {
            return false;
        }
        lastFrame = frame;
        return true;
    }

    @Implementation
    protected synchronized boolean start() {
        started = true;
        return true;
    }

    @Implementation
    protected synchronized boolean stop() {
        started = false;
        return true;
    }

    @Implementation
    protected synchronized CameraParameters cameraParameters() {
        return parameters;
    }

    @Implementation
    protected synchronized void setCameraParameters(CameraParameters val) {
        parameters = val;
    }

    @Implementation
    protected synchronized Frame peek() {
        if (lastFrame == null) {
            return null;
        }
        long ptr = ReflectionHelpers.getField(lastFrame, "mNativePtr");
        return ReflectionHelpers.callConstructor(Frame.class, ClassParameter.from(long.class, ptr),
                ClassParameter.from(RefBase.class, null));
    }
}
