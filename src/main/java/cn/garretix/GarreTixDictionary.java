/*
 * Typed key-value store kept in a native object whose handle is mNativePtr. Each Java method
 * forwards that handle and the key to a static native call. Values are int32, String, float or
 * BufferVariant, and each type has a setter, a getter and a type test. The native object is
 * created in the constructor and destroyed only in finalize.
 */
package cn.garretix;

public class GarreTixDictionary
{
    /**
     * Zero means no native object; finalize checks it, so nativeDestroy is never given a zero
     * handle.
     */
    private long mNativePtr = 0;
    
    public GarreTixDictionary()
    {
        mNativePtr = nativeCreate();  
    }
    
    @Override
    protected void finalize()
    {
        if (mNativePtr != 0)  nativeDestroy(mNativePtr);
        mNativePtr = 0;
    }
    
    public int size()
    {
        return nativeSize(mNativePtr);
    }
    
    /**
     * No Java field holds the walk position, so any position is whatever the native object keeps,
     * and it is shared by every caller of this dictionary. Reset before reading keys with
     * loopNextKey.
     */
    public void loopReset()
    {
        nativeLoopReset(mNativePtr);
    }
    
    public String loopNextKey()
    {
        return nativeLoopNextKey(mNativePtr);
    }
    
    public void setInt32(String key, int val)
    {
        nativeSetInt32(mNativePtr, key, val);
    }
    
    public int getInt32(String key)
    {
        return nativeGetInt32(mNativePtr, key);
    }
    
    /**
     * Test the type before a typed get, because getInt32 returns a plain int and cannot signal a
     * missing key or a key of another type.
     */
    public boolean isInt32(String key)
    {
        return nativeIsInt32(mNativePtr, key);
    }
    
    public void setString(String key, String val)
    {
        nativeSetString(mNativePtr, key, val);
    }
    
    public String getString(String key)
    {
        return nativeGetString(mNativePtr, key);
    }
    
    public boolean isString(String key)
    {
        return nativeIsString(mNativePtr, key);
    }
    
    public void setFloat(String key, float val)
    {
        nativeSetFloat(mNativePtr, key, val);
    }
    
    public float getFloat(String key)
    {
        return nativeGetFloat(mNativePtr, key);
    }
    
    public boolean isFloat(String key)
    {
        return nativeIsFloat(mNativePtr, key);
    }
    
    public void setBufferVariant(String key, BufferVariant value)
    {
        nativeSetBufferVariant(mNativePtr, key, value);
    }
    
    public BufferVariant getBufferVariant(String key)
    {
        return nativeGetBufferVariant(mNativePtr, key);
    }

    public boolean isBufferVariant(String key)
    {
        return nativeIsBufferVariant(mNativePtr, key);
    }
    
    private native long nativeCreate();
    private native void nativeDestroy(long ptr);
    private static native int nativeSize(long ptr);
    private static native void nativeLoopReset(long ptr);
    private static native String nativeLoopNextKey(long ptr);
    private static native void nativeSetInt32(long ptr, String key, int val);
    private static native int nativeGetInt32(long ptr, String key);
    private static native boolean nativeIsInt32(long ptr, String key);
    private static native void nativeSetString(long ptr, String key, String val);
    private static native String nativeGetString(long ptr, String key);
    private static native boolean nativeIsString(long ptr, String key);
    private static native void nativeSetFloat(long ptr, String key, float val);
    private static native float nativeGetFloat(long ptr, String key);
    private static native boolean nativeIsFloat(long ptr, String key);
    private static native void nativeSetBufferVariant(long ptr, String key, BufferVariant val);
    private static native BufferVariant nativeGetBufferVariant(long ptr, String key);
    private static native boolean nativeIsBufferVariant(long ptr, String key);
}
