/*
 * Checks what MessageConnection sends to the scene. A Native client on an attached PlayerView
 * addresses a TS client on the same view, and each message TS receives is recorded as its ID and
 * body. Delivery is asynchronous, so each test awaits the expected count before reading.
 */
package com.mibenia.arscan.garretix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.Base64;

import cn.garretix.GarreTixDictionary;
import cn.garretix.MessageClient;
import cn.garretix.PlayerView;

import com.easy.occlient.OCARTarget;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.engine.ShadowBufferVariant;
import testing.Engine;

@RunWith(RobolectricTestRunner.class)
public class MessageConnectionTest {
    private final List<Integer> ids = new ArrayList<Integer>();
    private final List<GarreTixDictionary> bodies = new ArrayList<GarreTixDictionary>();
    /**
     * Its destination is TS from setUp; one test changes it.
     */
    private MessageClient nativeClient;

    @Before
    public void setUp() {
        PlayerView view = Engine.attachedView();
        MessageClient.create(view, "TS", (from, body) -> {
            ids.add(body.getId());
            bodies.add(body.getBody());
        });
        nativeClient = MessageClient.create(view, "Native", (from, body) -> { });
        nativeClient.setDest("TS");
    }

    @Test
    public void loadTargetSendsItsFieldsAndImage() throws Exception {
        byte[] image = {1, 2, 3, 4, 5};
        JSONObject json = new JSONObject().put("name", "poster").put("targetId", "t1")
                .put("size", "20").put("meta", "m").put("image", Base64.encodeToString(image, Base64.DEFAULT));
        MessageConnection.getInstent().loadTaget(OCARTarget.fromJSONObject(json, false), nativeClient);
        Engine.await(() -> ids.size() == 1);
        assertEquals(MessageID.LoadTarget.getId(), (int) ids.get(0));
        assertEquals("poster", bodies.get(0).getString("name"));
        assertEquals("t1", bodies.get(0).getString("targetId"));
        assertArrayEquals(image, ShadowBufferVariant.bytesOf(bodies.get(0).getBufferVariant("image")));
    }

    @Test
    public void loadedTargetReportsWhetherTheMessageWentOut() {
        final List<Boolean> results = new ArrayList<Boolean>();
        MessageConnection.getInstent().loadedTaget("t1", nativeClient, results::add);
        // With no client named Nobody, the second send reports false. Both callbacks have already
        // run by the time the assertion checks them, and only the first message reaches TS.
        nativeClient.setDest("Nobody");
        MessageConnection.getInstent().loadedTaget("t1", nativeClient, results::add);
        assertEquals(List.of(true, false), results);
        Engine.await(() -> ids.size() == 1);
        assertEquals(MessageID.LoadedTarget.getId(), (int) ids.get(0));
    }

    @Test
    public void crsValuesArriveUnderTheirKeys() {
        // Each argument arrives under its own CRS_ key.
        MessageConnection.getInstent().sendCrsValues("key", "secret", "server", nativeClient);
        Engine.await(() -> ids.size() == 1);
        GarreTixDictionary body = bodies.get(0);
        assertEquals(MessageID.sendCrsValues.getId(), (int) ids.get(0));
        assertEquals("key", body.getString("CRS_Key"));
        assertEquals("secret", body.getString("CRS_Secret"));
        assertEquals("server", body.getString("CRS_Server"));
    }
}
