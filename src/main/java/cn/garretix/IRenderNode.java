/*
 * Base for render callbacks. Subclasses implement onRender, and the callback id stays -1 until
 * setCallbackId assigns one.
 */
package cn.garretix;

public abstract class IRenderNode
{
    private int mCallbacId = -1;

    public abstract void onRender(int width, int height, int type);

    public final int getCallbackId()
    {
        return mCallbacId;
    }

    public void setCallbackId(int mCallbacId) {
        this.mCallbacId = mCallbacId;
    }
}
