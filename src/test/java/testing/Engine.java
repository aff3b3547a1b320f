package testing;

import static org.junit.Assert.fail;

import android.app.Activity;

import cn.garretix.PlayerView;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import standin.engine.ShadowPlayerView;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helpers for screens on the engine stand-in. Outside the instrumented cn.garretix, so that
 * its clock is the real one.
 */
public final class Engine {
    private Engine() {
    }

    /**
     * Lets the main looper and the render thread run until the condition holds (5 s at most).
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * A PlayerView shown on a screen, with its surface created.
     */
    public static PlayerView attachedView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerView view = new PlayerView(activity);
        activity.setContentView(view);
        await(() -> ReflectionHelpers.callInstanceMethod(view, "getRouteCenter") != null);
        return view;
    }

    public static ShadowPlayerView engine(PlayerView view) {
        return Shadow.extract(view);
    }
}
