/*
 * Answers commands from its own fields: a service takes an id from a shared counter at its first
 * command, and a StreamService counts a frame only when it carries an image buffer and positive
 * width and height.
 */
package standin.engine;

import cn.garretix.GarreTixDictionary;
import cn.garretix.Service;
import cn.garretix.StreamService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the engine's services behind Service and StreamService (the engine is not
 * rebuilt): state per service, answering the command ids that Service.java and StreamService.java
 * write; any other id, or a stream command to a plain service, gives false.
 */
@Implements(Service.class)
public class ShadowService {
    private static int lastServiceId = 0;

    @RealObject
    private Service realService;
    private int serviceId = 0;
    private String type = "";
    private String desc = "";
    private boolean started = false;
    private int cameraType = 0;
    private int orientation = 0;
    private int frames = 0;

    @Implementation
    protected void nativeInit() {
    }

    @Implementation
    protected void nativeDispose() {
    }

    @Implementation
    protected synchronized boolean nativeCommand(int cid, GarreTixDictionary in, GarreTixDictionary out) {
        if (serviceId == 0) {
            synchronized (ShadowService.class) {
                serviceId = ++lastServiceId;
            }
        }
        switch (cid) {
            case 1806281: out.setInt32("id", serviceId); return true;
            case 1806282: out.setString("type", type); return true;
            case 1807041: type = in.getString("type"); return true;
            case 1806283: out.setString("desc", desc); return true;
            case 1806284: desc = in.getString("desc"); return true;
            default: break;
        }
        if (!(realService instanceof StreamService)) {
            return false;
        }
        switch (cid) {
            case 1806285: started = true; return true;
            case 1806286: started = false; return true;
            case 1806287:
                if (!in.isBufferVariant("image") || in.getInt32("width") <= 0 || in.getInt32("height") <= 0) {
                    return false;
                }
                frames++;
                return true;
            case 1806291: out.setInt32("cameraType", cameraType); return true;
            case 1806292: cameraType = in.getInt32("cameraType"); return true;
            case 1806293: out.setInt32("orientation", orientation); return true;
            case 1806294: orientation = in.getInt32("orientation"); return true;
            default: return false;
        }
    }

    public synchronized int framesReceived() {
        return frames;
    }
}
