/*
 * Wraps an engine object's handle; RefBase keeps ptr and ignores dummy.
 */
package cn.garretix;

public class CameraParameters extends RefBase
{
    protected CameraParameters(long ptr, RefBase dummy)
    {
        super(ptr, dummy);
    }
}
