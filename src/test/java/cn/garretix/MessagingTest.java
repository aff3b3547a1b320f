/*
 * Robolectric tests of named message clients on an attached PlayerView. One client sets another's
 * name as its destination and sends a Message, and the receiver's callback gets the sender's name
 * and the message on the main looper. create returns null for a name already taken, for an empty
 * name, and on a view that was never attached. send returns false for an unknown or released
 * destination, and release frees the name for a new client.
 */
package cn.garretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testing.Engine;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    @Test
    public void messageReachesItsDestinationOnTheMainThread() {
        PlayerView view = Engine.attachedView();
        final List<Object[]> got = new ArrayList<Object[]>();
        MessageClient tsClient = MessageClient.create(view, "TS",
                (from, body) -> got.add(new Object[]{from, body, Looper.myLooper()}));
        MessageClient nativeClient = MessageClient.create(view, "Native", (from, body) -> { });
        assertNotNull(tsClient);
        assertNotNull(nativeClient);

        GarreTixDictionary dict = new GarreTixDictionary();
        dict.setInt32("voice", 1);
        nativeClient.setDest("TS");
        assertTrue(nativeClient.send(new Message(1000, dict)));
        // Delivery is asynchronous, so the test polls until the one callback has run before
        // reading what it recorded.
        Engine.await(() -> got.size() == 1);
        assertEquals("Native", got.get(0)[0]);
        Message message = (Message) got.get(0)[1];
        assertEquals(1000, message.getId());
        assertEquals(1, message.getBody().getInt32("voice"));
        assertSame(Looper.getMainLooper(), got.get(0)[2]);
    }

    @Test
    public void namesAreUniqueAndReleased() {
        PlayerView view = Engine.attachedView();
        MessageClient nativeClient = MessageClient.create(view, "Native", (from, body) -> { });
        assertNull(MessageClient.create(view, "Native", (from, body) -> { }));
        assertNull(MessageClient.create(view, "", (from, body) -> { }));

        nativeClient.setDest("Nobody");
        assertFalse(nativeClient.send(new Message(1, new GarreTixDictionary())));

        // After release the client's own name is unknown, so even sending to itself fails, yet a
        // new client can take the name again.
        nativeClient.release();
        nativeClient.setDest("Native");
        assertFalse(nativeClient.send(new Message(1, new GarreTixDictionary())));
        assertNotNull(MessageClient.create(view, "Native", (from, body) -> { }));
    }

    @Test
    public void noClientBeforeTheSurfaceExists() {
        PlayerView view = new PlayerView(org.robolectric.Robolectric.buildActivity(android.app.Activity.class).get());
        assertNull(MessageClient.create(view, "Native", (from, body) -> { }));
    }
}
