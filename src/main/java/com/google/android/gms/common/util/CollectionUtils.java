/*
 * Builds small unmodifiable sets and maps. At most 256 entries use array-backed containers, and
 * more use hash-based ones with load factor 1.0. Fixed-arity overloads fill a pre-sized container
 * and then wrap it read-only. zzb dispatches on the varargs length to the cheapest form.
 */
package com.google.android.gms.common.util;

import android.support.v4.util.ArrayMap;
import android.support.v4.util.ArraySet;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class CollectionUtils {
    /**
     * At 256 or fewer elements this returns an ArraySet. A larger size gives a HashSet with load
     * factor 1.0, which holds that many elements without growing.
     */
    private static <T> Set<T> a(int size) {
        if (size <= 256) {
            return new ArraySet(size);
        }
        return new HashSet(size, 1.0f);
    }

    /**
     * Uses the same 256 threshold as a: an ArrayMap for small sizes and a HashMap with load factor
     * 1.0 above it.
     */
    private static <K, V> Map<K, V> b(int size) {
        if (size <= 256) {
            return new ArrayMap(size);
        }
        return new HashMap(size, 1.0f);
    }

    /**
     * Keys are put in order, so a duplicate key keeps the later value. For example, if k1 equals
     * k2, the map holds two entries with v2.
     */
    public static <K, V> Map<K, V> zza(K k1, V v1, K k2, V v2, K k3, V v3) {
        Map<K, V> map = b(3);
        map.put(k1, v1);
        map.put(k2, v2);
        map.put(k3, v3);
        return Collections.unmodifiableMap(map);
    }

    public static <K, V> Map<K, V> zza(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4, K k5, V v5, K k6, V v6) {
        Map<K, V> map = b(6);
        map.put(k1, v1);
        map.put(k2, v2);
        map.put(k3, v3);
        map.put(k4, v4);
        map.put(k5, v5);
        map.put(k6, v6);
        return Collections.unmodifiableMap(map);
    }

    /**
     * Equal elements collapse, so passing the same item three times yields a one-element set.
     */
    public static <T> Set<T> zza(T t1, T t2, T t3) {
        Set<T> set = a(3);
        set.add(t1);
        set.add(t2);
        set.add(t3);
        return Collections.unmodifiableSet(set);
    }

    public static <T> Set<T> zzb(T... items) {
        Set<T> unmodifiableSet;
        // Lengths 0 and 1 use Collections' empty and singleton sets, and length 3 reuses zza.
        // Lengths 2 and 4 fill a pre-sized set, and 5 or more take the default branch.
        switch (items.length) {
            case 0:
                unmodifiableSet = Collections.emptySet();
                break;
            case 1:
                unmodifiableSet = Collections.singleton(items[0]);
                break;
            case 2:
                T t1 = items[0];
                T t2 = items[1];
                Set<T> createSet = a(2);
                createSet.add(t1);
                createSet.add(t2);
                unmodifiableSet = Collections.unmodifiableSet(createSet);
                break;
            case 3:
                unmodifiableSet = zza(items[0], items[1], items[2]);
                break;
            case 4:
                t1 = items[0];
                t2 = items[1];
                T t3 = items[2];
                T t4 = items[3];
                createSet = a(4);
                createSet.add(t1);
                createSet.add(t2);
                createSet.add(t3);
                createSet.add(t4);
                unmodifiableSet = Collections.unmodifiableSet(createSet);
                break;
            default:
                // For example, 300 items exceed 256, so a HashSet sized 300 is filled.
                createSet = a(items.length);
                Collections.addAll(createSet, items);
                unmodifiableSet = Collections.unmodifiableSet(createSet);
                break;
        }
        return unmodifiableSet;
    }
}
