/*
 * Stream-control service built on Service.command. Start, stop, frame updates, camera type and
 * orientation each send one numbered command, with values under fixed keys. updateFrame wraps the
 * frame bytes in an Image BufferVariant for the call. It pairs its own nativeInit with its own
 * nativeDispose.
 */
package cn.garretix;

public class StreamService extends Service
{
    private int CID_STREAM_SERVICE_START = 1806285;
    private int CID_STREAM_SERVICE_STOP = 1806286;
    private int CID_STREAM_SERVICE_UPDATE_FRAME = 1806287;
    private int CID_STREAM_SERVICE_GET_CAMERA_TYPE = 1806291;
    private int CID_STREAM_SERVICE_SET_CAMERA_TYPE = 1806292;
    private int CID_STREAM_SERVICE_GET_ORIENTATION = 1806293;
    private int CID_STREAM_SERVICE_SET_ORIENTATION = 1806294;
    private String KEY_STREAM_SERVICE_UPDATE_FRAME_PARAM_IMAGE = "image";
    private String KEY_STREAM_SERVICE_UPDATE_FRAME_PARAM_PIXEL_FORMAT = "pixelFormat";
    private String KEY_STREAM_SERVICE_UPDATE_FRAME_PARAM_WIDTH = "width";
    private String KEY_STREAM_SERVICE_UPDATE_FRAME_PARAM_HEIGHT = "height";
    private String KEY_STREAM_SERVICE_GET_CAMERA_TYPE_RESULT_TYPE = "cameraType";
    private String KEY_STREAM_SERVICE_SET_CAMERA_TYPE_PARAM_TYPE = "cameraType";
    private String KEY_STREAM_SERVICE_GET_ORIENTATION_RESULT_ORIENTATION = "orientation";
    private String KEY_STREAM_SERVICE_SET_ORIENTATION_PARAM_ORIENTATION = "orientation";
    public StreamService()
    {
        // super(0) selects Service's constructor that does no native setup, so only this class's
        // nativeInit runs.
        super(0);
        nativeInit();
    }

    /**
     * The empty body still makes an implicit super() call to Service's public constructor.
     * Service's nativeInit therefore runs here, and this class's does not.
     */
    protected StreamService(long pNativeObj)
    {

    }

    /**
     * Overrides Service.finalize without calling it, so only this class's nativeDispose runs for
     * the object.
     */
    @Override
    protected void finalize()
    {
        nativeDispose();
    }

    public void start()
    {
        GarreTixDictionary params = new GarreTixDictionary();
        GarreTixDictionary results = new GarreTixDictionary();

        if (!command(CID_STREAM_SERVICE_START, params, results))
            return;
    }

    public void stop()
    {
        GarreTixDictionary params = new GarreTixDictionary();
        GarreTixDictionary results = new GarreTixDictionary();

        if (!command(CID_STREAM_SERVICE_STOP, params, results))
            return;
    }

    /**
     * data must be non-null, because data.length is read to size the buffer. The whole array goes
     * in with the default DeepCopy option.
     */
    public void updateFrame(byte[] data, int pixelFormat, int width, int height)
    {
        GarreTixDictionary params = new GarreTixDictionary();
        GarreTixDictionary results = new GarreTixDictionary();

        BufferVariant bv = new BufferVariant(data, data.length, BufferVariantType.Image);
        params.setBufferVariant(KEY_STREAM_SERVICE_UPDATE_FRAME_PARAM_IMAGE, bv);
        params.setInt32(KEY_STREAM_SERVICE_UPDATE_FRAME_PARAM_PIXEL_FORMAT, pixelFormat);
        params.setInt32(KEY_STREAM_SERVICE_UPDATE_FRAME_PARAM_WIDTH, width);
        params.setInt32(KEY_STREAM_SERVICE_UPDATE_FRAME_PARAM_HEIGHT, height);

        // The buffer is released on both paths right after the command returns, instead of waiting
        // for finalize.
        if (!command(CID_STREAM_SERVICE_UPDATE_FRAME, params, results))
        {
            bv.release();
            return;
        }

        bv.release();
        return;
    }

    public int getCameraType()
    {
        GarreTixDictionary params = new GarreTixDictionary();
        GarreTixDictionary results = new GarreTixDictionary();

        // On failure this returns 0, the same value a real camera type of 0 would give.
        // getOrientation has the same fallback.
        if (!command(CID_STREAM_SERVICE_GET_CAMERA_TYPE, params, results))
        {
            return 0;
        }

        return results.getInt32(KEY_STREAM_SERVICE_GET_CAMERA_TYPE_RESULT_TYPE);
    }

    /**
     * A failure is ignored, and the void return cannot report it.
     */
    public void setCameraType(int type)
    {
        GarreTixDictionary params = new GarreTixDictionary();
        GarreTixDictionary results = new GarreTixDictionary();

        params.setInt32(KEY_STREAM_SERVICE_SET_CAMERA_TYPE_PARAM_TYPE, type);

        if (!command(CID_STREAM_SERVICE_SET_CAMERA_TYPE, params, results))
            return;
    }

    public int getOrientation()
    {
        GarreTixDictionary params = new GarreTixDictionary();
        GarreTixDictionary results = new GarreTixDictionary();

        if (!command(CID_STREAM_SERVICE_GET_ORIENTATION, params, results))
        {
            return 0;
        }

        return results.getInt32(KEY_STREAM_SERVICE_GET_ORIENTATION_RESULT_ORIENTATION);
    }

    public void setOrientation(int rotation)
    {
        GarreTixDictionary params = new GarreTixDictionary();
        GarreTixDictionary results = new GarreTixDictionary();

        params.setInt32(KEY_STREAM_SERVICE_SET_ORIENTATION_PARAM_ORIENTATION, rotation);

        if (!command(CID_STREAM_SERVICE_SET_ORIENTATION, params, results))
            return;
    }

    private native void nativeInit();
    private native void nativeDispose();
}
