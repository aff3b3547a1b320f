package com.easy.occlient;

import org.json.JSONObject;

/**
 * One AR binding of a start schema, kept as the JSON the server sent.
 */
public class OCARBinding {
    private JSONObject jsonObject = null;

    private OCARBinding(JSONObject jso) {
        jsonObject = jso;
    }

    static public OCARBinding fromJSONObject(JSONObject jso) {
        return new OCARBinding(jso);
    }
}
