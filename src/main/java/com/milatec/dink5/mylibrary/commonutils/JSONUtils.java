/*
 * Flattens server JSON into string maps. The parseData methods read the outer object first and
 * then parse its data member as an object or array. Every value is stored through toString, so
 * numbers become text and JSON null becomes "null".
 */
package com.milatec.dink5.mylibrary.commonutils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** JSON to maps of strings; nested objects and arrays stay JSON text. Null when the text does not parse. */
public class JSONUtils {
    public static Map<String, String> parseKeyAndValueToMap(String json) {
        try {
            return toMap(new JSONObject(json));
        } catch (Exception e) {
            return null;
        }
    }

    public static Map<String, String> parseDataToMap(String json) {
        Map<String, String> map = parseKeyAndValueToMap(json);
        // A missing data key hands null to JSONObject, which throws, so the result is null then as
        // well. For example, {"code":1,"data":{"id":5}} gives {id="5"}.
        return map == null ? null : parseKeyAndValueToMap(map.get("data"));
    }

    public static ArrayList<Map<String, String>> parseKeyAndValueToMapList(String json) {
        try {
            JSONArray array = new JSONArray(json);
            ArrayList<Map<String, String>> list = new ArrayList<>();
            // A single element that is not an object makes getJSONObject throw, so the whole list
            // comes back null.
            for (int i = 0; i < array.length(); i++) list.add(toMap(array.getJSONObject(i)));
            return list;
        } catch (Exception e) {
            return null;
        }
    }

    public static ArrayList<Map<String, String>> parseDataToMapList(String json) {
        Map<String, String> map = parseKeyAndValueToMap(json);
        return map == null ? null : parseKeyAndValueToMapList(map.get("data"));
    }

    public static ArrayList<String> parseToArrayList(String json) {
        try {
            JSONArray array = new JSONArray(json);
            ArrayList<String> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(array.get(i).toString());
            return list;
        } catch (Exception e) {
            return null;
        }
    }

    private static Map<String, String> toMap(JSONObject object) throws Exception {
        // Uses a HashMap, so the key order of the reply is lost.
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, object.get(key).toString());
        }
        return map;
    }
}
