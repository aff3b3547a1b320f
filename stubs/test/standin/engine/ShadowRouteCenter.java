package standin.engine;

import android.util.Log;

import cn.garretix.PlayerView;
import cn.garretix.RouteCenter;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the engine's message routing behind RouteCenter (the engine is not rebuilt): the
 * name/uid registry of each PlayerView, kept by ShadowPlayerView. A dispatched message goes to its
 * destination uid by the RouteCenter's own postMessageOnbehalfRouteCenter, as the engine calls
 * back; a message for a uid nobody holds is dropped with a log line.
 */
@Implements(RouteCenter.class)
public class ShadowRouteCenter {
    private static final String TAG = "EngineStandIn";

    @RealObject
    private RouteCenter realCenter;

    private static ShadowPlayerView engine(PlayerView view) {
        return (ShadowPlayerView) Shadow.extract(view);
    }

    @Implementation
    protected void nativeSetCallback(PlayerView view) {
    }

    @Implementation
    protected void nativeRemoveCallback(PlayerView view) {
    }

    @Implementation
    protected int nativeObtainUid(PlayerView view, String name) {
        return view == null ? 0 : engine(view).obtainUid(name);
    }

    @Implementation
    protected void nativeReleaseUid(PlayerView view, int id) {
        if (view != null) {
            engine(view).releaseUid(id);
        }
    }

    @Implementation
    protected String nativeQueryNameFromUid(PlayerView view, int id) {
        return view == null ? "" : engine(view).nameOf(id);
    }

    @Implementation
    protected int nativeQueryUidFromName(PlayerView view, String name) {
        return view == null ? 0 : engine(view).uidOf(name);
    }

    @Implementation
    protected void nativeDispatchMessage(PlayerView view, @ClassName("cn.garretix.RouteCenter$MessageNative") Object message) {
        int dstId = ReflectionHelpers.getField(message, "dstId");
        if (view == null || engine(view).nameOf(dstId).isEmpty()) {
            Log.i(TAG, "message " + ReflectionHelpers.getField(message, "Id") + " dropped: no endpoint holds uid " + dstId);
            return;
        }
        ReflectionHelpers.callInstanceMethod(realCenter, "postMessageOnbehalfRouteCenter",
                ClassParameter.from(message.getClass(), message));
    }
}
