/*
 * Robolectric tests of ARScamActivity through the ArScreens fixture, which supplies the activity,
 * its PlayerView, the OC server, the messages exchanged with the scene client TS, and startup and
 * snapshot helpers. They check that start loads the environment and the first asset, and that the
 * buttons send the switch and music messages. They also check that scene messages change which
 * controls show and how far back goes, that a snapshot is shown and saved, and that test messages
 * load assets with a one-time hint. WeChat sharing is checked to send scaled images and to show a
 * toast for each answer.
 */
package com.mibenia.arscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import cn.garretix.GarreTixDictionary;
import cn.garretix.Message;

import com.mibenia.arscan.garretix.MessageID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import standin.engine.ShadowPlayerView;
import standin.wechat.WeChatStandIn;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;

import java.io.File;
import testing.Engine;

@RunWith(RobolectricTestRunner.class)
public class ARScamActivityTest {
    private ArScreens screen;

    @Before
    public void setUp() throws Exception {
        // A fresh screen per test, closed in tearDown.
        screen = new ArScreens();
    }

    @After
    public void tearDown() {
        screen.close();
    }

    private int visibility(int id) {
        // Visibility of a view in the activity, looked up by resource id.
        return screen.activity.findViewById(id).getVisibility();
    }

    @Test
    public void startLoadsTheEnvironmentAndConnectsToTheScene() {
        // The environment package is loaded before started() is called; after that, the message
        // client's destination is TS and the first asset's package is loaded too.
        Engine.await(() -> Engine.engine(screen.view).loadedPackages.stream().anyMatch(p -> p.endsWith("environment.ezp")));
        screen.started();
        assertEquals("TS", ReflectionHelpers.getField(screen.activity.mTheMessageClient, "_dest"));
        assertTrue(Engine.engine(screen.view).loadedPackages.stream()
                .anyMatch(p -> p.endsWith(ArScreens.FIRST_ASSET + ".ezp")));
        // Once started, the activity's mPlayerView holds a recorder.
        Object wrapper = ReflectionHelpers.getField(screen.activity, "mPlayerView");
        assertTrue(ReflectionHelpers.getField(wrapper, "mRecorder") != null);
    }

    @Test
    public void controlsSendToTheScene() {
        screen.started();
        // The switch click sends message 1000, then each music click flips the voice: off sends 0
        // and on sends 1.
        screen.activity.findViewById(R.id.iv_switch).performClick();
        screen.activity.findViewById(R.id.iv_music).performClick();
        screen.activity.findViewById(R.id.iv_music).performClick();
        Engine.await(() -> screen.toTs.size() == 3);
        assertEquals(1000, screen.toTs.get(0).getId());
        Message off = screen.toTs.get(1);
        assertEquals(MessageID.SwitchMusic.getId(), off.getId());
        assertEquals(0, off.getBody().getInt32("voice"));
        assertEquals(1, screen.toTs.get(2).getBody().getInt32("voice"));
        // Drawables are compared by constant state, since each getDrawable call may return a new
        // instance.
        assertSame(screen.activity.getDrawable(R.drawable.ic_music_on).getConstantState(),
                screen.activity.findViewById(R.id.iv_music).getBackground().getConstantState());

        // The operation hint is shown by hand here, and the i-know button hides it.
        screen.activity.findViewById(R.id.rl_operation).setVisibility(View.VISIBLE);
        screen.activity.findViewById(R.id.iv_i_know).performClick();
        assertEquals(View.GONE, visibility(R.id.rl_operation));
    }

    @Test
    public void sceneMessagesChangeTheScreenAndBackLevels() {
        screen.started();
        // Back does nothing before the scene allows it.
        screen.activity.onBackPressed();
        assertTrue("back is held until the scene allows it", !screen.activity.isFinishing());

        // scanSuccess from the scene leaves the scan screen: the scan overlay hides, record,
        // switch and music show, and the title changes.
        screen.fromTs(MessageID.scanSuccess.getId(), null);
        Engine.await(() -> visibility(R.id.rl_scan) == View.GONE);
        assertEquals(View.VISIBLE, visibility(R.id.iv_record));
        assertEquals(View.VISIBLE, visibility(R.id.iv_switch));
        assertEquals(View.VISIBLE, visibility(R.id.iv_music));
        assertEquals("梦想换装秀", ((TextView) screen.activity.findViewById(R.id.tv_title)).getText().toString());

        // At this level back is also held until canClickBack arrives.
        screen.activity.onBackPressed();
        assertEquals(View.GONE, visibility(R.id.rl_scan));
        screen.fromTs(MessageID.canClickBack.getId(), null);
        // Back is pressed on each poll because canClickBack arrives asynchronously; presses before
        // it are held, as just shown, and polling stops once the scan screen is back.
        Engine.await(() -> {
            screen.activity.onBackPressed();
            return visibility(R.id.rl_scan) == View.VISIBLE;
        });
        // Returning to scan sends hideMode to the scene, resets the title and hides the record
        // button.
        Engine.await(() -> !screen.toTs.isEmpty());
        assertEquals(MessageID.hideMode.getId(), screen.toTs.get(0).getId());
        assertEquals("扫描", ((TextView) screen.activity.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.GONE, visibility(R.id.iv_record));

        // At the scan level, back finishes the activity.
        screen.activity.onBackPressed();
        assertTrue(screen.activity.isFinishing());
    }

    @Test
    public void snapshotIsShownAndSaved() {
        screen.started();
        // The snapshot matches the view's width and the frame colour, and the switch and music
        // buttons hide while it is shown.
        Bitmap shot = screen.snapshot();
        assertEquals(screen.view.getWidth(), shot.getWidth());
        assertEquals(ShadowPlayerView.FRAME_COLOR, shot.getPixel(0, 0));
        assertEquals(View.GONE, visibility(R.id.iv_switch));
        assertEquals(View.GONE, visibility(R.id.iv_music));

        // The first save confirms with a success toast, a second press on the same shot reports
        // that it is already saved, and a non-empty .jpg appears in the mibenia folder of external
        // storage.
        screen.activity.findViewById(R.id.iv_save).performClick();
        assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
        screen.activity.findViewById(R.id.iv_save).performClick();
        assertEquals("已保存！", ShadowToast.getTextOfLatestToast());
        File[] saved = new File(Environment.getExternalStorageDirectory(), "mibenia").listFiles();
        assertTrue(saved.length >= 1 && saved[0].getName().endsWith(".jpg") && saved[0].length() > 0);

        // Back closes the share panel, brings the music button back and leaves the engine running.
        screen.activity.onBackPressed();
        assertEquals(View.GONE, visibility(R.id.rl_share));
        assertEquals(View.VISIBLE, visibility(R.id.iv_music));
        assertTrue(!Engine.engine(screen.view).enginePaused);
    }

    @Test
    public void testMessageLoadsItsAssetWithTheFirstRunHintOnce() throws Exception {
        screen.started();
        // The asset named second is written to the server's data before the scene asks for it by
        // its ezp name.
        screen.oc.write("assets/second", "second scene");
        GarreTixDictionary body = new GarreTixDictionary();
        body.setString("ezp", "second");
        screen.fromTs(MessageID.testMessage.getId(), body);
        // The first test message shows the operation hint once the package loads, with the
        // download overlay gone and the controls shown.
        Engine.await(() -> visibility(R.id.rl_operation) == View.VISIBLE);
        assertTrue(Engine.engine(screen.view).loadedPackages.stream().anyMatch(p -> p.endsWith("second.ezp")));
        assertEquals(View.GONE, visibility(R.id.rl_anim));
        assertEquals(View.VISIBLE, visibility(R.id.iv_record));
        assertEquals(View.VISIBLE, visibility(R.id.iv_switch));
        assertEquals(View.VISIBLE, visibility(R.id.iv_music));

        // After the hint is dismissed, a later asset loads without showing the hint again.
        screen.activity.findViewById(R.id.iv_i_know).performClick();
        screen.oc.write("assets/third", "third scene");
        body.setString("ezp", "third");
        screen.fromTs(MessageID.testMessage.getId(), body);
        Engine.await(() -> Engine.engine(screen.view).loadedPackages.stream().anyMatch(p -> p.endsWith("third.ezp")));
        assertEquals(View.GONE, visibility(R.id.rl_operation));

        // while an asset is on its way the download overlay shows
        screen.oc.server.stop();
        screen.fromTs(MessageID.testMessage.getId(), body);
        Engine.await(() -> visibility(R.id.rl_anim) == View.VISIBLE);
    }

    private static void assertSent(SendMessageToWX.Req req, int scene, Bitmap shot) {
        // Checks the request: the scene, a transaction starting with img, an image a quarter of
        // the shot's width and height, and a 30 by 30 thumbnail.
        assertEquals(scene, req.scene);
        assertTrue(req.transaction.startsWith("img"));
        byte[] image = ((WXImageObject) req.message.mediaObject).imageData;
        Bitmap sent = BitmapFactory.decodeByteArray(image, 0, image.length);
        assertEquals(shot.getWidth() / 4, sent.getWidth());
        assertEquals(shot.getHeight() / 4, sent.getHeight());
        Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
        assertEquals(30, thumb.getWidth());
        assertEquals(30, thumb.getHeight());
    }

    @Test
    public void weChatShareReachesWeChatAndItsAnswerIsShown() throws Exception {
        // WeChatStandIn is installed before the screen starts and records each request sent to it.
        WeChatStandIn.install();
        screen.started();
        Bitmap shot = screen.snapshot();
        // The moments button sends to the timeline scene, and the chat button to the session
        // scene.
        screen.activity.findViewById(R.id.iv_pyq).performClick();
        SendMessageToWX.Req moments = WeChatStandIn.lastRequest();
        assertSent(moments, SendMessageToWX.Req.WXSceneTimeline, shot);
        screen.activity.findViewById(R.id.iv_wx).performClick();
        SendMessageToWX.Req chat = WeChatStandIn.lastRequest();
        assertSent(chat, SendMessageToWX.Req.WXSceneSession, shot);

        // WeChat answers at the app's .wxapi.WXEntryActivity, an alias of this screen
        Intent answer = WeChatStandIn.answer(moments, BaseResp.ErrCode.ERR_OK);
        // The answer's component has ARScamActivity as its target activity, so starting an
        // activity with that intent delivers the reply to a new ARScamActivity.
        assertEquals(ARScamActivity.class.getName(), screen.activity.getPackageManager()
                .getActivityInfo(answer.getComponent(), 0).targetActivity);
        // OK and user-cancel answers show the success and cancel toasts.
        Robolectric.buildActivity(ARScamActivity.class, answer).setup();
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        Robolectric.buildActivity(ARScamActivity.class, WeChatStandIn.answer(chat, BaseResp.ErrCode.ERR_USER_CANCEL)).setup();
        assertEquals("分享取消", ShadowToast.getTextOfLatestToast());

        // Other codes go straight to onResp, and each shows its own string; sent-failed uses the
        // unknown-error text.
        int[] codes = {BaseResp.ErrCode.ERR_AUTH_DENIED, BaseResp.ErrCode.ERR_UNSUPPORT, BaseResp.ErrCode.ERR_SENT_FAILED};
        int[] texts = {R.string.errcode_deny, R.string.errcode_unsupported, R.string.errcode_unknown};
        for (int i = 0; i < codes.length; i++) {
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            resp.errCode = codes[i];
            screen.activity.onResp(resp);
            assertEquals(screen.activity.getString(texts[i]), ShadowToast.getTextOfLatestToast());
        }
    }
}
