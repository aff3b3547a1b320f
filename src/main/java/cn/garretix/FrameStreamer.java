/*
 * Wraps an engine object's handle; RefBase keeps ptr and ignores dummy.
 */
package cn.garretix;

public class FrameStreamer extends RefBase
{
    protected FrameStreamer(long ptr, RefBase dummy)
    {
        super(ptr, dummy);
    }
}
