/*
 * Checks that StreamService's type, description, camera index and orientation read back as set,
 * the back camera's device index being 1. It also checks that updateFrame passes a frame to the
 * engine shadow only when it has a size: the 640 by 480 frame, with a buffer of 640 * 480 * 3 / 2
 * = 460800 bytes, is counted and the zero-width one is not.
 */
package cn.garretix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.engine.ShadowService;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class StreamServiceTest {

    @Test
    public void settingsRoundTripAndFramesNeedASize() {
        StreamService service = new StreamService();
        service.setServiceType("camera");
        service.setServiceDesc("back camera stream");
        service.setCameraType(SystemDeviceType.BackCamera.getCppDeviceIndex());
        service.setOrientation(90);
        assertEquals("camera", service.getServiceType());
        assertEquals("back camera stream", service.getServiceDesc());
        assertEquals(1, service.getCameraType());
        assertEquals(90, service.getOrientation());

        ShadowService engine = Shadow.extract(service);
        service.updateFrame(new byte[640 * 480 * 3 / 2], 17, 640, 480);
        service.updateFrame(new byte[16], 17, 0, 480);
        assertEquals(1, engine.framesReceived());
    }
}
