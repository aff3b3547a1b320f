/*
 * Drives the home and QR-code screens through their two tabs and checks which panel shows, each
 * label's colour and each icon. It also checks how Home routes the result of a QR scan. Scan is
 * the tab shown first, and tapping the introduce tab and then back returns to it. Scan results are
 * fed through the activity's shadow as if the scan screen had answered request 111.
 */
package com.mibenia.arscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.yzq.zxinglibrary.android.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * When introduce is true, the introduce panel shows, its label is #FFC41E and the scan label
     * is #747474; false swaps all of these.
     */
    private static void assertTab(Activity activity, boolean introduce) {
        assertEquals(introduce ? View.VISIBLE : View.GONE, activity.findViewById(R.id.rl_introduce_detail).getVisibility());
        assertEquals(introduce ? View.GONE : View.VISIBLE, activity.findViewById(R.id.rl_scan_detail).getVisibility());
        int yellow = Color.parseColor("#FFC41E");
        int grey = Color.parseColor("#747474");
        assertEquals(introduce ? yellow : grey, ((TextView) activity.findViewById(R.id.tv_introduce)).getCurrentTextColor());
        assertEquals(introduce ? grey : yellow, ((TextView) activity.findViewById(R.id.tv_scan)).getCurrentTextColor());
        assertSameDrawable(activity, R.id.iv_introduce, introduce ? R.drawable.ic_introduce_pressed : R.drawable.ic_introduce);
        assertSameDrawable(activity, R.id.iv_scan, introduce ? R.drawable.ic_scan_normal : R.drawable.ic_scan);
    }

    /**
     * Two drawables loaded from the same resource share one ConstantState, so comparing those
     * tells which resource a view's background came from without comparing pixels.
     */
    private static void assertSameDrawable(Activity activity, int viewId, int drawableId) {
        assertSame(activity.getDrawable(drawableId).getConstantState(),
                activity.findViewById(viewId).getBackground().getConstantState());
    }

    private static void switchTabsAndBack(Activity activity) {
        assertTab(activity, false);
        activity.findViewById(R.id.rl_introduce).performClick();
        assertTab(activity, true);
        activity.findViewById(R.id.iv_back).performClick();
        assertTab(activity, false);
    }

    @Test
    public void homeTabsSwitchAndBackReturnsToScan() {
        switchTabsAndBack(Robolectric.buildActivity(HomeActivity.class).setup().get());
    }

    @Test
    public void qrCodeScreenHasTheSameTabsAndAnEndlessScanLine() {
        QRCodeActivity activity = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
        switchTabsAndBack(activity);
        // The scan line's animation moves the line and restarts without end, each pass taking 2000
        // ms.
        Animation line = activity.findViewById(R.id.iv_line).getAnimation();
        assertTrue(line instanceof TranslateAnimation);
        assertEquals(Animation.INFINITE, line.getRepeatCount());
        assertEquals(2000, line.getDuration());
    }

    @Test
    public void scanResultOpensRecordingForAVideoLinkOnly() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.iv_video).performClick();
        ShadowActivity.IntentForResult scan = shadow.getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(111, scan.requestCode);
        // The scan start is also queued among plain started activities; taking it off here leaves
        // that queue empty for the checks that follow.
        shadow.getNextStartedActivity();

        // The link's last path segment, 42, becomes the videoID extra passed to the recording
        // screen.
        shadow.receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("codedContent", "https://qrvideo.example/videos/42"));
        Intent record = shadow.getNextStartedActivity();
        assertEquals(ARRecordActivity.class.getName(), record.getComponent().getClassName());
        assertEquals("42", record.getStringExtra("videoID"));

        // Text that is not such a link gives a toast and starts nothing.
        shadow.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("codedContent", "hello"));
        assertEquals("请扫描正确的二维码！", ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivity());

        shadow.receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadow.getNextStartedActivity());
        // The valid link and the cancel showed no toast, so the count stays at the one from the
        // bad text.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void testQrScreenOpens() {
        TestQRActivity activity = Robolectric.buildActivity(TestQRActivity.class).setup().get();
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        // The test QR screen shows exactly one visible root view.
        assertEquals(1, content.getChildCount());
        assertTrue(content.getChildAt(0).isShown());
    }
}
