/*
 * Checks the splash screen's permission flow. With the three permissions already granted, Home
 * opens once 1500 ms of main-looper time pass, and the splash finishes. With them still pending,
 * only the permission answer opens Home. On a denial, a toast appears and nothing opens. Each test
 * builds GuideActivity through its full setup and reads the started intents from its shadow.
 */
package com.mibenia.arscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {
    /**
     * Same order as the result arrays passed to onRequestPermissionsResult below, so index 2 is
     * the camera.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    @Test
    public void grantedPermissionsOpenHomeOnceTheSplashHasPassed() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();

        // 1400 ms and then 100 ms more straddle the splash delay: nothing has started at 1400, and
        // Home has started at 1500.
        ShadowLooper.idleMainLooper(1400, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(activity).getNextStartedActivity());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantAnsweredAfterTheSplashOpensHome() {
        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // Nothing is granted here, so setup asks for the permissions with request code 1, which
        // the answer below must carry.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity).getNextStartedActivity(); // the system's permission dialog
        // The full splash delay passes, yet Home still waits for the answer.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Zero is PERMISSION_GRANTED, so all three are granted and Home starts at once, with no
        // further looper time.
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{0, 0, 0});
        assertEquals(HomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deniedPermissionsToastAndStay() {
        Application app = RuntimeEnvironment.getApplication();
        // Only the camera has a rationale set, so the two answers below get different toasts: the
        // first denies only the camera, and the second also denies write storage, which has none.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
        shadowOf(activity).getNextStartedActivity(); // the system's permission dialog
        int denied = PackageManager.PERMISSION_DENIED;

        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{0, 0, denied});
        assertEquals("您拒绝了开启权限,可去设置界面打开", ShadowToast.getTextOfLatestToast());

        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[]{denied, 0, denied});
        assertEquals("您选择了永久拒绝,可在设置界面重新打开", ShadowToast.getTextOfLatestToast());

        // Well past the splash delay, still nothing starts.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
