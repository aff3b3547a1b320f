/*
 * Covers the recording screen and the video screen that follows it. The same button starts and
 * stops recording, and the test watches the engine's render nodes and render calls. It then reads
 * the intent that opens VideoActivity with a new .mp4 path and the video ID. The video screen is
 * driven through play, pause, saving to the gallery and an upload. The upload target comes from
 * the upload.server system property and is served by a local OcServer that stores what it
 * receives. Engine.await polls the main looper and real time until each asynchronous step shows.
 */
package com.mibenia.arscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import cn.garretix.PlayerView;

import com.easy.occlient.OcServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import standin.engine.ShadowPlayerView;
import testing.Engine;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    /**
     * Only builds the controller, so each test chooses which lifecycle steps to run; the videoID
     * is always 42.
     */
    private static ActivityController<VideoActivity> video(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra("videoPath", path).putExtra("videoID", "42");
        return Robolectric.buildActivity(VideoActivity.class, intent);
    }

    private static void assertBackground(Activity activity, int viewId, int drawableId) {
        assertSame(activity.getDrawable(drawableId).getConstantState(),
                activity.findViewById(viewId).getBackground().getConstantState());
    }

    @Test
    public void recordingOpensTheVideoScreenWithTheFileAndId() throws Exception {
        new OcServer().server.stop();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ARRecordActivity.class).putExtra("videoID", "42");
        ActivityController<ARRecordActivity> controller = Robolectric.buildActivity(ARRecordActivity.class, intent).setup();
        ARRecordActivity activity = controller.get();
        PlayerView view = (PlayerView) ((ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0);
        ShadowPlayerView engine = Engine.engine(view);
        // Recording waits until the scene's environment package has loaded.
        Engine.await(() -> engine.loadedPackages.stream().anyMatch(p -> p.endsWith("environment.ezp")));

        String previous = null;
        // Two takes show that recording works again after returning from the video screen and that
        // each take gets its own file.
        for (int take = 0; take < 2; take++) {
            activity.findViewById(R.id.iv_record).performClick();
            assertEquals(null, shadowOf(activity).getNextStartedActivity());
            // The first tap starts recording without leaving the screen, and recording adds one
            // render node.
            Engine.await(() -> engine.renderNodes().size() == 1);
            int calls = engine.renderCalls.get();
            // More than two further render calls show that frames keep flowing, and the last one
            // was sized to the whole view.
            Engine.await(() -> engine.renderCalls.get() > calls + 2);
            assertEquals(view.getWidth() + "x" + view.getHeight(), engine.lastRenderSize);

            activity.findViewById(R.id.iv_record).performClick();
            Engine.await(() -> engine.renderNodes().isEmpty());
            int stopped = engine.renderCalls.get();
            // No render call within 100 ms shows that frames stopped along with the recording.
            Thread.sleep(100);
            assertEquals(stopped, engine.renderCalls.get());
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
            assertEquals("42", started.getStringExtra("videoID"));
            String path = started.getStringExtra("videoPath");
            // previous is null on the first take, so only the second take is checked against an
            // earlier path.
            assertTrue(path.endsWith(".mp4") && !path.equals(previous));
            previous = path;
            // to the video screen and back
            controller.pause().stop().restart().start().resume();
        }
    }

    @Test
    public void videoPlaysPausesAndSaves() {
        ActivityController<VideoActivity> controller = video("/sdcard/clip.mp4").create();
        // the play button shows only once the video pauses
        assertEquals(View.GONE, controller.get().findViewById(R.id.iv_play).getVisibility());
        // Once the remaining lifecycle steps run, the video path is set; after 200 ms of looper
        // time the video is paused and the play button shows.
        VideoActivity activity = controller.start().postCreate(null).resume().visible().get();
        VideoView videoView = activity.findViewById(R.id.vv_video);
        ShadowVideoView player = shadowOf(videoView);
        assertEquals("/sdcard/clip.mp4", player.getVideoPath());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_play).getVisibility());

        // Play starts the video and hides the button; tapping the video pauses it and shows the
        // button again.
        activity.findViewById(R.id.iv_play).performClick();
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_play).getVisibility());
        videoView.performClick();
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_play).getVisibility());

        activity.findViewById(R.id.iv_save).performClick();
        // Saving asks the media scanner to index the file by its file URI; a second save gives a
        // different toast.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.parse("file:///sdcard/clip.mp4"), scan.getData());
        assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.iv_save).performClick();
        assertEquals("已保存！", ShadowToast.getTextOfLatestToast());

        // The upload button opens the confirm panel with its uploading background.
        activity.findViewById(R.id.iv_upload).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_upload_bg).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_sure).getVisibility());
        assertBackground(activity, R.id.rl_upload, R.drawable.bg_uploading);

        activity.findViewById(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Opens the upload panel, confirms it, then answers the resulting ACTION_PICK request with the
     * clip's file URI, as a gallery would.
     */
    private static void pickAndUpload(VideoActivity activity, File clip) {
        activity.findViewById(R.id.iv_upload).performClick();
        activity.findViewById(R.id.iv_sure).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
    }

    @Test
    public void pickedVideoIsUploadedAndTheResultShown() throws Exception {
        OcServer oc = new OcServer();
        // The file written here is both the clip the screen plays and the one picked for upload.
        File clip = oc.write("clip.mp4", "video bytes");
        try {
            System.setProperty("upload.server", oc.url());
            VideoActivity activity = video(clip.getPath()).setup().get();
            pickAndUpload(activity, clip);
            // The loading overlay shows as soon as the pick is answered and hides when the upload
            // ends, in each of the three outcomes below.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_loading_two).getVisibility());
            Engine.await(() -> activity.findViewById(R.id.rl_loading_two).getVisibility() == View.GONE);
            assertBackground(activity, R.id.rl_upload, R.drawable.bg_dialog_success);
            // The server stores the upload under uploads/, then the video ID 42, then the file
            // name.
            assertEquals("video bytes", new String(Files.readAllBytes(
                    new File(oc.data, "uploads/42/clip.mp4").toPath()), "UTF-8"));
            // Confirming the result closes the upload panel.
            activity.findViewById(R.id.iv_sure).performClick();
            assertEquals(View.GONE, activity.findViewById(R.id.rl_upload_bg).getVisibility());

            // an HTTP error, then no server at all
            System.setProperty("upload.server", oc.url() + "missing/");
            // A path the server does not serve gives an HTTP error and the fail background.
            pickAndUpload(activity, clip);
            Engine.await(() -> activity.findViewById(R.id.rl_loading_two).getVisibility() == View.GONE);
            assertBackground(activity, R.id.rl_upload, R.drawable.bg_dialog_fail);
            // With the server stopped, the connection itself fails, and the same fail background
            // shows.
            oc.server.stop();
            pickAndUpload(activity, clip);
            Engine.await(() -> activity.findViewById(R.id.rl_loading_two).getVisibility() == View.GONE);
            assertBackground(activity, R.id.rl_upload, R.drawable.bg_dialog_fail);
            activity.findViewById(R.id.iv_sure).performClick();
            assertEquals(View.GONE, activity.findViewById(R.id.rl_upload_bg).getVisibility());
        } finally {
            // Cleared so that later tests do not pick up this server's address.
            System.clearProperty("upload.server");
            oc.server.stop();
        }
    }
}
