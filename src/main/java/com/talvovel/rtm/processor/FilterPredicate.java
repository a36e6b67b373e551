/*
 * Adapts a WHERE-clause Filter into a map predicate so each entry's cell is tested against it.
 */
package com.talvovel.rtm.processor;

import com.talvovel.rtm.model.Cell;
import com.talvovel.rtm.query.Filter;
import com.hazelcast.query.Predicate;

import java.util.Map;

/**
 * Predicate for fast WHERE clause implementation
 */
@SuppressWarnings("WeakerAccess")
public class FilterPredicate implements Predicate<Integer, Cell> {

    // Filter
    private final Filter filter;

    /**
     * @param filter Filter
     */
    public FilterPredicate(Filter filter) {
        this.filter = filter;
    }

    @Override
    public boolean apply(Map.Entry<Integer, Cell> mapEntry) {
        // The key is ignored; an entry passes when no expression in the filter rejects its cell.
        return this.filter.matches(mapEntry.getValue());
    }
}
