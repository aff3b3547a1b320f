package com.mibenia.arscan;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.garretix.GarreTixDictionary;
import cn.garretix.Message;
import cn.garretix.MessageClient;
import cn.garretix.PlayerView;

import com.easy.occlient.OcServer;
import com.mibenia.arscan.garretix.MessageID;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import testing.Engine;

/**
 * Test helpers for the AR screens: the stand-in OC server holding the screen's first asset, the
 * permissions granted, and the scene's "TS" endpoint played by a second MessageClient.
 */
final class ArScreens {
    static final String FIRST_ASSET = "a4166878-aebc-48fd-90ba-dfb0f65fe014";

    final OcServer oc;
    final ARScamActivity activity;
    final PlayerView view;
    final List<Message> toTs = new CopyOnWriteArrayList<Message>();
    MessageClient ts;

    ArScreens() throws Exception {
        oc = new OcServer();
        oc.write("assets/" + FIRST_ASSET, "first scene");
        System.setProperty("oc.server", oc.url());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        activity = Robolectric.buildActivity(ARScamActivity.class).setup().get();
        view = (PlayerView) ((ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0);
    }

    /**
     * Waits for the 2 s start-up and the first asset's load, then joins as "TS".
     */
    ArScreens started() {
        Engine.await(() -> activity.mTheMessageClient != null
                && Engine.engine(view).loadedPackages.stream().anyMatch(p -> p.contains(FIRST_ASSET)));
        ts = MessageClient.create(view, "TS", (from, body) -> toTs.add(body));
        ts.setDest("Native");
        return this;
    }

    void fromTs(int id, GarreTixDictionary body) {
        ts.send(new Message(id, body == null ? new GarreTixDictionary() : body));
    }

    /**
     * Once the scene allows it, takes a snapshot as a user would and gives back the one shown.
     */
    Bitmap snapshot() {
        // frames stop while the share panel shows, and with them the scene's messages
        fromTs(MessageID.canClickBack.getId(), null);
        Engine.await(() -> ReflectionHelpers.getField(activity, "canClickBack"));
        activity.findViewById(R.id.iv_record).performClick();
        Engine.await(() -> activity.findViewById(R.id.rl_share).getVisibility() == View.VISIBLE);
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_picture)).getDrawable()).getBitmap();
    }

    void close() {
        oc.server.stop();
        System.clearProperty("oc.server");
    }
}
