/*
 * A FrameStreamer that takes frames through input, with every operation done in native code. The
 * public constructor makes the native object with _ctor, and the protected one wraps a pointer it
 * is given.
 */
package cn.garretix;

public class ExternalFrameStreamer extends FrameStreamer
{
    protected ExternalFrameStreamer(long ptr, RefBase dummy)
    {
        super(ptr, dummy);
    }
    
    private static native long _ctor();
    public ExternalFrameStreamer()
    {
        super(_ctor(), null);
    }

    public native boolean input(Image frame);
    public native boolean start();
    public native boolean stop();
    public native CameraParameters cameraParameters();
    public native void setCameraParameters(CameraParameters val);
    public native Frame peek();
}
