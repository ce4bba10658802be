// Stand-in for the Facebook SDK's GraphResponse: getJSONObject() gives the body, null when there
// is none.
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {

    private final JSONObject body;

    GraphResponse(JSONObject body) {
        this.body = body;
    }

    public JSONObject getJSONObject() {
        return body;
    }
}
