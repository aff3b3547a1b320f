/*
 * The endpoint registry hands out uids counting up from 1 and never reuses a released one; a null,
 * empty or already held name gets 0. On each frame, every post-render node is called with the last
 * surface size and 0, and each call adds one to renderCalls, so with no nodes it stays at zero. A
 * snapshot is a bitmap filled with FRAME_COLOR, or onFail when a side is zero or less. A package
 * counts as loaded only when its path is an existing file, and only then does its callback fire.
 * Each touch or gesture adds one line to received, with finger fields read by reflection to two
 * decimals, or the exception text when that reflection fails.
 */
package standin.engine;

import android.graphics.Bitmap;
import android.util.Log;

import cn.garretix.IFileSystem;
import cn.garretix.IRenderNode;
import cn.garretix.PlayerView;
import cn.garretix.Service;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine behind PlayerView's native methods (the engine is a renderer and is not
 * rebuilt). It keeps the view's message endpoints (name and uid), the loaded packages, services,
 * post-render nodes and file system, draws nothing, and logs the touches and gestures it gets in
 * {@link #received}. It counts the post-render calls and keeps the size the last one got. Its
 * frame is one plain colour.
 */
@Implements(PlayerView.class)
public class ShadowPlayerView extends ShadowEngineSurface {
    private static final String TAG = "EngineStandIn";
    public static final int FRAME_COLOR = 0xFF3366CC;

    private final Map<String, Integer> uidsByName = new HashMap<String, Integer>();
    private final Map<Integer, String> namesByUid = new HashMap<Integer, String>();
    private int lastUid = 0;
    private final Map<Integer, IRenderNode> renderNodes = new ConcurrentHashMap<Integer, IRenderNode>();
    private int lastRenderNodeId = 0;
    private int width = 0, height = 0;

    public final List<String> received = new CopyOnWriteArrayList<String>();
    public final Set<String> loadedPackages = ConcurrentHashMap.newKeySet();
    public final List<Service> services = new CopyOnWriteArrayList<Service>();
    public volatile IFileSystem fileSystem;
    public final AtomicInteger renderCalls = new AtomicInteger();
    public volatile String lastRenderSize = "";
    public volatile boolean engineAttached = false;
    public volatile boolean enginePaused = false;

    /* endpoints, used by ShadowRouteCenter */

    public synchronized int obtainUid(String name) {
        if (name == null || name.isEmpty() || uidsByName.containsKey(name)) {
            return 0;
        }
        int uid = ++lastUid;
        uidsByName.put(name, uid);
        namesByUid.put(uid, name);
        return uid;
    }

    public synchronized void releaseUid(int uid) {
        String name = namesByUid.remove(uid);
        if (name != null) {
            uidsByName.remove(name);
        }
    }

    public synchronized String nameOf(int uid) {
        String name = namesByUid.get(uid);
        return name == null ? "" : name;
    }

    public synchronized int uidOf(String name) {
        Integer uid = uidsByName.get(name);
        return uid == null ? 0 : uid;
    }

    /* surface and frames */

    @Implementation
    protected void onSurfaceCreated(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Implementation
    protected void onSurfaceChanged(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Implementation
    protected void onDrawFrame() {
        for (IRenderNode node : renderNodes.values()) {
            node.onRender(width, height, 0);
            lastRenderSize = width + "x" + height;
            renderCalls.incrementAndGet();
        }
    }

    public Collection<IRenderNode> renderNodes() {
        return renderNodes.values();
    }

    @Implementation
    protected boolean onSnapShot(int width, int height, PlayerView.AsyncCallback<Bitmap> callback) {
        if (callback == null) {
            return false;
        }
        if (width <= 0 || height <= 0) {
            callback.onFail(new IllegalArgumentException("no frame of " + width + "x" + height));
            return false;
        }
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(FRAME_COLOR);
        callback.onSuccess(frame);
        return true;
    }

    @Implementation
    protected int onAddPostRenderCallback(IRenderNode node) {
        int id;
        synchronized (this) {
            id = ++lastRenderNodeId;
        }
        renderNodes.put(id, node);
        return id;
    }

    @Implementation
    protected void onRemovePostRenderCallback(int id) {
        renderNodes.remove(id);
    }

    @Implementation
    protected boolean isContextPreserved() {
        return true;
    }

    /* packages, services, file system, lifecycle */

    @Implementation
    protected void onLoadPackage(String localPath, PlayerView.OnLoadPackageFinish callback) {
        if (localPath == null || !new File(localPath).isFile()) {
            Log.e(TAG, "package not found: " + localPath);
            return;
        }
        loadedPackages.add(localPath);
        if (callback != null) {
            callback.onFinish();
        }
    }

    @Implementation
    protected void onUnloadPackage(String localPath) {
        loadedPackages.remove(localPath);
    }

    @Implementation
    protected void onRegisterService(Service service) {
        services.add(service);
    }

    @Implementation
    protected void onUnregisterService(Service service) {
        services.remove(service);
    }

    @Implementation
    protected void setFileSystemImpl(IFileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    @Implementation
    protected void onAttached() {
        engineAttached = true;
    }

    @Implementation
    protected void onDetached() {
        engineAttached = false;
    }

    @Implementation
    protected void onPauseNative() {
        enginePaused = true;
    }

    @Implementation
    protected void onResumeNative() {
        enginePaused = false;
    }

    /* touches and gestures: logged */

    private void log(String line) {
        Log.d(TAG, line);
        received.add(line);
    }

    private static String fingers(Object[] fingers) {
        List<String> parts = new ArrayList<String>();
        try {
            for (Object finger : fingers) {
                parts.add(String.format("%s %.2f %.2f %.2f", field(finger, "fingerId"), field(finger, "x"),
                        field(finger, "y"), field(finger, "pressure")));
            }
        } catch (Exception e) {
            parts.add(e.toString());
        }
        return String.join(", ", parts);
    }

    private static Object field(Object finger, String name) throws Exception {
        Field field = finger.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(finger);
    }

    @Implementation
    protected void onTouchDown(int pointerId, float x, float y, float pressure) {
        log(String.format("down %d %.2f %.2f %.2f", pointerId, x, y, pressure));
    }

    @Implementation
    protected void onTouchUp(int pointerId, float x, float y, float pressure) {
        log(String.format("up %d %.2f %.2f %.2f", pointerId, x, y, pressure));
    }

    @Implementation
    protected void onTouchMove(@ClassName("[Lcn.garretix.PlayerView$TouchMoveFinger;") Object fingers) {
        log("move " + fingers((Object[]) fingers));
    }

    @Implementation
    protected void onTouchCancel() {
        log("cancel");
    }

    @Implementation
    protected void onFingerPan(int fingerNum, @ClassName("[Lcn.garretix.PlayerView$TouchMoveFinger;") Object fingers) {
        log("pan " + fingerNum + " " + fingers((Object[]) fingers));
    }

    @Implementation
    protected void onTwoFingerRotate(@ClassName("[Lcn.garretix.PlayerView$TouchMoveFinger;") Object fingers) {
        log("rotate " + fingers((Object[]) fingers));
    }

    @Implementation
    protected void onTwoFingerPinch(@ClassName("[Lcn.garretix.PlayerView$TouchMoveFinger;") Object fingers) {
        log("pinch " + fingers((Object[]) fingers));
    }
}
