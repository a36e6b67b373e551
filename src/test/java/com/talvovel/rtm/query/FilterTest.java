/*
 * Checks how a single region expression treats a missing dimension and a null expected value. A
 * missing dimension compares as null, so EQUAL null matches the cell without region and NOT_EQUAL
 * null matches only the cell that has one.
 */
package com.talvovel.rtm.query;

import com.talvovel.rtm.model.Cell;
import com.talvovel.rtm.query.FilterExpression.Operator;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FilterTest {

    @Test
    void missingDimensionAndNullValueUnderEachOperator() {
        Cell withoutRegion = new Cell();
        Cell inEu = new Cell();
        inEu.getDimensions().put("region", "eu");

        assertFalse(matches(withoutRegion, Operator.EQUAL, "eu"));
        assertTrue(matches(withoutRegion, Operator.EQUAL, null));
        assertFalse(matches(inEu, Operator.EQUAL, null));
        assertTrue(matches(withoutRegion, Operator.NOT_EQUAL, "eu"));
        assertFalse(matches(withoutRegion, Operator.NOT_EQUAL, null));
        assertTrue(matches(inEu, Operator.NOT_EQUAL, null));
    }

    /**
     * Wraps one expression on the region dimension in a Filter and applies it to the cell.
     */
    private static boolean matches(Cell cell, Operator operator, String value) {
        return new Filter(new ArrayList<>(List.of(new FilterExpression("region", operator, value)))).matches(cell);
    }
}
