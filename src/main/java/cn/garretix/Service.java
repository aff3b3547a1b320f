/*
 * Base for native services driven by numbered commands. command passes a command id, an input
 * GarreTixDictionary and an output one to nativeCommand. Each accessor builds two fresh
 * dictionaries, sends one command and reads one result key. Getters that fail return a fixed
 * fallback, and setters that fail are ignored. The public constructor runs nativeInit and finalize
 * always runs nativeDispose.
 */
package cn.garretix;

public abstract class Service
{
    private int CID_GET_SERVICE_ID = 1806281;
    private int CID_GET_SERVICE_TYPE = 1806282;
    private int CID_SET_SERVICE_TYPE = 1807041;
    private int CID_GET_SERVICE_DESC = 1806283;
    private int CID_SET_SERVICE_DESC = 1806284;
    private String KEY_GET_SERVICE_ID_RESULT_ID = "id";
    private String KEY_GET_SERVICE_TYPE_RESULT_TYPE = "type";
    private String KEY_SET_SERVICEE_TYPE_PARAM_TYPE = "type";
    private String KEY_GET_SERVICE_DESC_RESULT_DESC = "desc";
    private String KEY_SET_SERVICE_DESC_PARAM_DESC = "desc";
    public Service()
    {
        nativeInit();
    }

    /**
     * Does no native setup, so a subclass using it must run its own init.
     */
    protected Service(long pNativeObj)
    {

    }

    @Override
    protected void finalize()
    {
        nativeDispose();
    }

    public boolean command(int cid, GarreTixDictionary inputParams, GarreTixDictionary outputResult)
    {
        return nativeCommand(cid, inputParams, outputResult);
    }

    public int getServiceId()
    {
        GarreTixDictionary params = new GarreTixDictionary();
        GarreTixDictionary results = new GarreTixDictionary();

        // On failure this returns 0, which callers cannot tell apart from a real id of 0.
        if (!command(CID_GET_SERVICE_ID, params, results))
            return 0;

        return results.getInt32(KEY_GET_SERVICE_ID_RESULT_ID);
    }

    public String getServiceType()
    {
        GarreTixDictionary params = new GarreTixDictionary();
        GarreTixDictionary results = new GarreTixDictionary();

        // On failure this returns the literal "Unknown", and getServiceDesc falls back to an empty
        // string.
        if (!command(CID_GET_SERVICE_TYPE, params, results))
            return "Unknown";

        return results.getString(KEY_GET_SERVICE_TYPE_RESULT_TYPE);
    }

    public void setServiceType(String type)
    {
        GarreTixDictionary params = new GarreTixDictionary();
        GarreTixDictionary results = new GarreTixDictionary();

        params.setString(KEY_SET_SERVICEE_TYPE_PARAM_TYPE, type);
        // The command's result is discarded, so the caller cannot learn whether the type was set.
        if (!command(CID_SET_SERVICE_TYPE, params, results))
            return;

    }

    public String getServiceDesc()
    {
        GarreTixDictionary params = new GarreTixDictionary();
        GarreTixDictionary results = new GarreTixDictionary();

        if (!command(CID_GET_SERVICE_DESC, params, results))
            return "";

        return results.getString(KEY_GET_SERVICE_DESC_RESULT_DESC);
    }

    public void setServiceDesc(String desc)
    {
        GarreTixDictionary params = new GarreTixDictionary();
        GarreTixDictionary results = new GarreTixDictionary();

        params.setString(KEY_SET_SERVICE_DESC_PARAM_DESC, desc);
        if (!command(CID_SET_SERVICE_DESC, params, results))
            return;

    }

    private native void nativeInit();
    private native void nativeDispose();
    private native boolean nativeCommand(int cid, GarreTixDictionary inputParams, GarreTixDictionary outputResult);
}
