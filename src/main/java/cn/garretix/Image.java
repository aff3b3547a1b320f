/*
 * Wraps an engine object's handle; RefBase keeps ptr and ignores dummy.
 */
package cn.garretix;

public class Image extends RefBase
{
    protected Image(long ptr, RefBase dummy)
    {
        super(ptr, dummy);
    }
}
