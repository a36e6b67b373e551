package com.talvovel.rtm.query;

import com.talvovel.rtm.model.Cell;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * WHERE clause filter
 */
@SuppressWarnings("WeakerAccess")
public class Filter implements Serializable {

    /** List of filters */
    private final ArrayList<FilterExpression> filters;

    /**
     * @param filters List of filters
     */
    public Filter(ArrayList<FilterExpression> filters) {
        this.filters = filters;
    }

    /**
     * Tests filter for given cell
     * @param cell Cell
     * @return true if cell passes filter and false if not
     */
    public boolean matches(Cell cell) {
        Map<String, String> dim = cell.getDimensions();
        // find the first expression from WHERE clause that the cell does not meet
        FilterExpression expr = filters.stream().filter(f -> {
            String v = dim.get(f.getProperty());
            switch (f.getOperator()) {
                case EQUAL:
                    // returns true for non matching criteria
                    if (v == null || f.getValue() == null) {
                        // A missing dimension equals only a null expected value.
                        return v != null || f.getValue() != null;
                    }
                    return !v.equals(f.getValue());
                case NOT_EQUAL:
                    // returns true for matching criteria
                    if (v == null || f.getValue() == null) {
                        // Under NOT_EQUAL, a missing dimension fails only when the expected value
                        // is also null.
                        return v == null && f.getValue() == null;
                    }
                    return v.equals(f.getValue());
            }
            // Operators other than these two always fail the cell.
            return true;
        }).findFirst().orElse(null);
        return expr == null;
    }
}
