/*
 * A size-bounded LinkedHashMap in access order that evicts the least recently used entry once the
 * limit is passed, and disconnects a BleBluetooth value as it evicts it.
 */
package com.obvania.bluetooth.utils;

import com.obvania.bluetooth.bluetooth.BleBluetooth;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class BleLruHashMap<K, V> extends LinkedHashMap<K, V> {

    private final int MAX_SIZE;

    public BleLruHashMap(int max) {
        // The capacity lets max entries fit under the 0.75 load factor without a rehash; for
        // example, max 7 gives ceil(9.33)+1 = 11. The true flag orders entries by access, so a get
        // moves its entry to the end.
        super((int) Math.ceil(max/0.75) + 1, 0.75f, true);
        MAX_SIZE = max;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry eldest) {
        // This runs after each insert, so size exceeds MAX_SIZE by at most one and one eldest
        // entry is dropped.
        if (size() > MAX_SIZE && eldest.getValue() instanceof BleBluetooth) {
            BleBluetooth bluetooth = (BleBluetooth) eldest.getValue();
            bluetooth.disconnect();
        }
        return size() > MAX_SIZE ;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        Iterator<Map.Entry<K,V>> iter = entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry<K,V> entry = iter.next();
            stringBuilder.append(String.format("%s:%s ", entry.getKey(), entry.getValue()));
        }
        return stringBuilder.toString();
    }


}
