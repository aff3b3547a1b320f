package cn.garretix;

/**
 * Holds the handle of an object the engine created.
 */
public class RefBase
{
    protected long mNativePtr = 0;

    protected RefBase(long ptr, RefBase dummy)
    {
        mNativePtr = ptr;
    }
}
