/*
 * Keeps typed values in a static map keyed by the handle nativeCreate gives out, so an unknown or
 * destroyed handle reads as an empty dictionary. Each getter checks the stored value with
 * isInstance, so a key holding another type reads the same as a missing one. The key loop walks a
 * snapshot of the keys, taken at nativeLoopReset or at the first next call. Keys added after that
 * snapshot are not seen until the next reset, and once the loop has run out it keeps giving null.
 */
package standin.engine;

import cn.garretix.BufferVariant;
import cn.garretix.GarreTixDictionary;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's dictionary behind GarreTixDictionary (the engine is not rebuilt):
 * typed values per handle, int32, string, float or BufferVariant. A missing key or one of another
 * type reads as 0, null or 0f; the loop walks the keys in insertion order, then gives null.
 */
@Implements(GarreTixDictionary.class)
public class ShadowGarreTixDictionary {
    private static final AtomicLong lastHandle = new AtomicLong();
    private static final Map<Long, Values> dictionaries = new ConcurrentHashMap<Long, Values>();

    private static class Values {
        final LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
        Iterator<String> loop = null;
    }

    private static Values of(long ptr) {
        Values values = dictionaries.get(ptr);
        return values == null ? new Values() : values;
    }

    private static void put(long ptr, String key, Object val) {
        Values values = of(ptr);
        synchronized (values) {
            values.map.put(key, val);
        }
    }

    private static <T> T get(long ptr, String key, Class<T> type) {
        Values values = of(ptr);
        synchronized (values) {
            Object val = values.map.get(key);
            return type.isInstance(val) ? type.cast(val) : null;
        }
    }

    @Implementation
    protected long nativeCreate() {
        long ptr = lastHandle.incrementAndGet();
        dictionaries.put(ptr, new Values());
        return ptr;
    }

    @Implementation
    protected void nativeDestroy(long ptr) {
        dictionaries.remove(ptr);
    }

    @Implementation
    protected static int nativeSize(long ptr) {
        Values values = of(ptr);
        synchronized (values) {
            return values.map.size();
        }
    }

    @Implementation
    protected static void nativeLoopReset(long ptr) {
        Values values = of(ptr);
        synchronized (values) {
            values.loop = new ArrayList<String>(values.map.keySet()).iterator();
        }
    }

    @Implementation
    protected static String nativeLoopNextKey(long ptr) {
        Values values = of(ptr);
        synchronized (values) {
            if (values.loop == null) {
                values.loop = new ArrayList<String>(values.map.keySet()).iterator();
            }
            return values.loop.hasNext() ? values.loop.next() : null;
        }
    }

    @Implementation
    protected static void nativeSetInt32(long ptr, String key, int val) {
        put(ptr, key, val);
    }

    @Implementation
    protected static int nativeGetInt32(long ptr, String key) {
        Integer val = get(ptr, key, Integer.class);
        return val == null ? 0 : val;
    }

    @Implementation
    protected static boolean nativeIsInt32(long ptr, String key) {
        return get(ptr, key, Integer.class) != null;
    }

    @Implementation
    protected static void nativeSetString(long ptr, String key, String val) {
        put(ptr, key, val);
    }

    @Implementation
    protected static String nativeGetString(long ptr, String key) {
        return get(ptr, key, String.class);
    }

    @Implementation
    protected static boolean nativeIsString(long ptr, String key) {
        return get(ptr, key, String.class) != null;
    }

    @Implementation
    protected static void nativeSetFloat(long ptr, String key, float val) {
        put(ptr, key, val);
    }

    @Implementation
    protected static float nativeGetFloat(long ptr, String key) {
        Float val = get(ptr, key, Float.class);
        return val == null ? 0f : val;
    }

    @Implementation
    protected static boolean nativeIsFloat(long ptr, String key) {
        return get(ptr, key, Float.class) != null;
    }

    @Implementation
    protected static void nativeSetBufferVariant(long ptr, String key, BufferVariant val) {
        put(ptr, key, val);
    }

    @Implementation
    protected static BufferVariant nativeGetBufferVariant(long ptr, String key) {
        return get(ptr, key, BufferVariant.class);
    }

    @Implementation
    protected static boolean nativeIsBufferVariant(long ptr, String key) {
        return get(ptr, key, BufferVariant.class) != null;
    }
}
