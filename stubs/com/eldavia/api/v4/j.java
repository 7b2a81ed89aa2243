package com.eldavia.api.v4;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the Eldavia Java client's request parameters (the client is not served): a() adds
 * a value to a key, b() sets the key's one value, a(key) removes it, b() gives the map (a key's
 * value: the one value, or the list when there are several).
 */
public class j {
    final LinkedHashMap<String, List<String>> values = new LinkedHashMap<String, List<String>>();

    public void a(String key, String value) {
        List<String> list = values.get(key);
        if (list == null) {
            list = new ArrayList<String>();
            values.put(key, list);
        }
        list.add(value);
    }

    public void b(String key, String value) {
        List<String> list = new ArrayList<String>();
        list.add(value);
        values.put(key, list);
    }

    public void b(String key, int value) {
        b(key, Integer.toString(value));
    }

    public void b(String key, float value) {
        b(key, Float.toString(value));
    }

    public void a(String key) {
        values.remove(key);
    }

    public Map<String, Object> b() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (Map.Entry<String, List<String>> entry : values.entrySet()) {
            List<String> list = entry.getValue();
            map.put(entry.getKey(), list.size() == 1 ? list.get(0) : new ArrayList<String>(list));
        }
        return map;
    }
}
