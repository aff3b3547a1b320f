package standin.engine;

import cn.garretix.BufferVariant;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the engine's buffers behind BufferVariant (the engine is not rebuilt): DeepCopy
 * copies the bytes, the other options keep the caller's array; destroy frees the handle.
 */
@Implements(BufferVariant.class)
public class ShadowBufferVariant {
    private static final AtomicLong lastHandle = new AtomicLong();
    private static final Map<Long, byte[]> buffers = new ConcurrentHashMap<Long, byte[]>();

    @Implementation
    protected long nativeCreateFromByteArray(byte[] array, int len, int type, int opt) {
        long ptr = lastHandle.incrementAndGet();
        buffers.put(ptr, opt == BufferVariant.ParamOption.DeepCopy.getValue() ? Arrays.copyOf(array, len) : array);
        return ptr;
    }

    @Implementation
    protected long nativeDestroy(long ptr) {
        buffers.remove(ptr);
        return 0;
    }

    /**
     * The bytes the engine holds for this buffer, or null once it was released.
     */
    public static byte[] bytesOf(BufferVariant buffer) {
        long ptr = ReflectionHelpers.getField(buffer, "mNativePtr");
        return buffers.get(ptr);
    }
}
