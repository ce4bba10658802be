// Stand-in for the Facebook SDK's graph response (k): a holds the body, null when there is none.
package com.facebook;

import org.json.JSONObject;

public final class k {

    public final JSONObject a;

    public k(JSONObject body) {
        this.a = body;
    }
}
