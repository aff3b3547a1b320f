/*
 * Wraps a native scan result through RefBase; the text is read natively.
 */
package cn.garretix;

public class QRCodeScannerResult extends RefBase
{
    protected QRCodeScannerResult(long ptr, RefBase dummy)
    {
        super(ptr, dummy);
    }
    public native String text();
}
