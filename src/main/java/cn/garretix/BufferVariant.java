/*
 * Wraps a byte array in a native buffer object whose handle is kept in mNativePtr. The buffer is
 * tagged with a BufferVariantType and a ParamOption, and both reach native code as their integer
 * ids. The handle is freed by release or, failing that, by finalize. Both zero the handle, so a
 * second call skips nativeDestroy.
 */
package cn.garretix;

public class BufferVariant
{
    private long mNativePtr = 0;
    private String TAG = "GarreTix";

    /**
     * Each option reaches nativeCreateFromByteArray as its id, read through getValue.
     */
    public enum ParamOption
    {
        Shareble    (0),
        Transferred (1),
        DeepCopy(2);
        private final int id;
        ParamOption(int id)
        {
            this.id = id;
        }

        public int getValue()
        {
            return id;
        }
    };

    private BufferVariant()
    {
    }

    private BufferVariant(BufferVariantType type, ParamOption opt) throws Exception
    {
        throw new Exception("Not Implemented");
    }

    private native long nativeCreateFromByteArray(byte[] array, int len, int type, int opt);
    private native long nativeDestroy(long ptr);

    public BufferVariant(byte[] array, int len, BufferVariantType type, ParamOption opt)
    {
        mNativePtr = nativeCreateFromByteArray(array, len, type.getValue(), opt.getValue());
    }

    public BufferVariant(byte[] array, int len, BufferVariantType type)
    {
        this(array, len, type, ParamOption.DeepCopy);
    }

    public void release()
    {
        if (0 != mNativePtr) {
            nativeDestroy(mNativePtr);
            mNativePtr = 0;
        }
    }

    @Override
    protected void finalize()
    {
        if (0 != mNativePtr) {
            android.util.Log.i(TAG, "better release BufferVariant!");
            nativeDestroy(mNativePtr);
            mNativePtr = 0;
        }
    }

}
