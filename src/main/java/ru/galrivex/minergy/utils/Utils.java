package ru.galrivex.minergy.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Utils {
    /**
     * Appends the value to the key's list, creating the list on first use.
     */
    public static <K, V> void addValue(Map<K, List<V>> map, K key, V value) {
        // A key mapped to null counts as absent and gets a fresh list.
        List<V> values = map.get(key);
        if (values == null) {
            values = new ArrayList<V>();
            map.put(key, values);
        }
        values.add(value);
    }
}
