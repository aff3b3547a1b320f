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

    @Override
    public String toString() {
        return jsonObject.toString();
    }

    static public OCARBinding fromJSONObject(JSONObject jso) {
        return new OCARBinding(jso);
    }
}
