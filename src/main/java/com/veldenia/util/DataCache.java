/*
 * Keys start at 1 so that 0 can stand for null. Each value is removed on its first read, so a
 * parcel field can be read back only once.
 */
package com.veldenia.util;

import android.os.Parcel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Passes objects that cannot be parcelled through a parcel within this process: the parcel
 * carries a key, the object stays in this cache until it is read back.
 */
public class DataCache {

    private static final Map<Integer, Object> entries = new ConcurrentHashMap<>();
    private static final AtomicInteger nextKey = new AtomicInteger(1);

    public static void putParcelField(Parcel parcel, Object value) {
        if (value == null) {
            parcel.writeInt(0);
            return;
        }
        int key = nextKey.getAndIncrement();
        entries.put(key, value);
        parcel.writeInt(key);
    }

    public static Object getParcelField(Parcel parcel) {
        int key = parcel.readInt();
        // Reading a key that was already taken, or one written by another process, yields null,
        // because the map lives only in this process.
        return key == 0 ? null : entries.remove(key);
    }
}
