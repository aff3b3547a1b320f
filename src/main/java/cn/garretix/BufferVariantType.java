/*
 * Tags what a buffer holds; getValue gives the integer that BufferVariant hands to native code.
 */
package cn.garretix;

public enum BufferVariantType
{
    Unknown     (-1),
    RawBytes    (0),
    Image       (1);
    private final int id;
    BufferVariantType(int index)
    {
        this.id = index;
    }
    public int getValue()
    {
        return id;
    }
}
