/*
 * Wraps an engine object's handle; RefBase keeps ptr and ignores dummy.
 */
package cn.garretix;

public class Frame extends RefBase
{
    protected Frame(long ptr, RefBase dummy)
    {
        super(ptr, dummy);
    }
}
