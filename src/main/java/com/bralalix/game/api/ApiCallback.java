/*
 * Gets each server response with the tag, pos and data its request carried.
 */
package com.bralalix.game.api;

import org.json.JSONException;
import org.json.JSONObject;

public interface ApiCallback {
    void parseJson(int code, JSONObject response, String tag, int pos, Object data) throws JSONException;
}
