/*
 * Static helpers that wrap org.json calls so JSONException, a checked exception, is rethrown as a
 * RuntimeException and the toJson methods need no try blocks. putList skips a null or empty list,
 * so the key is then absent rather than an empty array.
 */
package com.torrania.cardgame.service.offline;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtil {

  public static <T> void putList(JSONObject obj, String key, List<T> list) {
    if (list == null || list.isEmpty()) {
      return;
    }
    putValue(obj, key, new JSONArray(list));
  }

  public static void putValue(JSONObject obj, String key, Object value) {
    try {
      obj.put(key, value);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  public static JSONObject parseObject(String jsonStr) {
    try {
      return new JSONObject(jsonStr);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }
}
