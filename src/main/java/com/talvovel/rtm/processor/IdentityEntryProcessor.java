package com.talvovel.rtm.processor;

import com.hazelcast.map.EntryProcessor;

import java.util.Map;

/**
 * EntryProcessor that just returns a value.
 * Usage: when filtering with predicate we want an IMap's part, not the boolean.
 *
 * @param <K> key type
 * @param <V> value type
 */
@SuppressWarnings("WeakerAccess")
public class IdentityEntryProcessor<K, V> implements EntryProcessor<K, V, V> {

    @Override
    public V process(Map.Entry<K, V> entry) {
        // Returns the stored value unchanged, so running it with a predicate yields the matching
        // entries themselves.
        return entry.getValue();
    }
}
