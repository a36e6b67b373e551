/*
 * Runs the merge, purge and filter jobs as a caller would. Each test uses its own named map of one
 * member shared across the class, so the tests don't see each other's entries whatever their
 * order. Helpers build cells whose last timestamp and last value are set directly rather than
 * derived from the values, so tie and override cases can be staged.
 */
package com.talvovel.rtm;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.talvovel.rtm.model.Cell;
import com.talvovel.rtm.model.CellValue;
import com.talvovel.rtm.processor.CellPurgingEntryProcessor;
import com.talvovel.rtm.processor.CellUpdatingEntryProcessor;
import com.talvovel.rtm.processor.FilterPredicate;
import com.talvovel.rtm.processor.IdentityEntryProcessor;
import com.talvovel.rtm.query.Filter;
import com.talvovel.rtm.query.FilterExpression;
import com.talvovel.rtm.query.FilterExpression.Operator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The three jobs, each run the way a caller runs it on an embedded Hazelcast member.
 */
class CubeJobsTest {

    private static HazelcastInstance member;

    @BeforeAll
    static void start() {
        member = Example.startLocalMember();
    }

    @AfterAll
    static void stop() {
        member.shutdown();
    }

    @Test
    void mergesBatchIntoCube() {
        IMap<Integer, Cell> cube = member.getMap("merge");
        // Key 1 holds values at 100 and 50; the batch brings 200 and another value at 100, so one
        // timestamp overlaps and one is new.
        cube.put(1, cell(Map.of("k", "a"), 100, Map.of("x", 1.0), value(100, 1, 5, 5, 5), value(50, 1, 2, 2, 2)));
        cube.put(2, cell(Map.of("k", "b"), 300, Map.of("x", 1.0), value(300, 1, 1, 1, 1)));
        cube.put(3, cell(Map.of("k", "c"), 70, Map.of("x", 1.0), value(70, 1, 4, 4, 4)));

        HashMap<Integer, Cell> batch = new HashMap<>();
        batch.put(1, cell(Map.of("k", "a"), 200, Map.of("x", 9.0), value(200, 1, 9, 9, 9), value(100, 2, 3, 1, 2)));
        batch.put(2, cell(Map.of("k", "b"), 300, Map.of("x", 2.0), value(300, 1, 2, 2, 2)));
        batch.put(4, cell(Map.of("k", "d"), 10, Map.of("x", 6.0), value(10, 1, 6, 6, 6)));
        // Key 3 is only in the cube, key 4 only in the batch and key 5 in neither; the processor
        // runs for all five keys.
        cube.executeOnKeys(Set.of(1, 2, 3, 4, 5), new CellUpdatingEntryProcessor(batch));

        // Key 5 yields no entry, key 4 is inserted from the batch and key 3 is kept.
        assertEquals(Set.of(1, 2, 3, 4), cube.keySet());
        Cell merged = cube.get(1);
        assertEquals(List.of(200L, 100L, 50L), timestamps(merged));
        CellValue combined = merged.getValues().get(1);
        CellValue.Value x = combined.values.get("x");
        // The values at timestamp 100 combine: count 1 + 2 = 3, sum 5 + 3 = 8, min of 5 and 1 is
        // 1, max of 5 and 2 is 5.
        assertEquals(List.of(3L, 8.0, 1.0, 5.0), List.of(combined.count, x.sum, x.min, x.max));
        assertEquals(200, merged.getLastTimestamp());
        // The batch's last timestamp 200 beats the stored 100, so its last value 9.0 replaces 1.0.
        assertEquals(Map.of("x", 9.0), merged.getLastValue());
        // on a tie of lastTimestamp the incoming cell's last value wins
        assertEquals(Map.of("x", 2.0), cube.get(2).getLastValue());
        assertEquals(List.of(70L), timestamps(cube.get(3)));
        assertEquals(Map.of("k", "d"), cube.get(4).getDimensions());
        assertEquals(List.of(10L), timestamps(cube.get(4)));
    }

    @Test
    void purgesValuesOlderThanSpan() {
        IMap<Integer, Cell> cube = member.getMap("purge");
        // Kept values are 10 s old and dropped ones at least 1000 s, far from the 500 s span, so
        // seconds passing mid-test can't change the outcome.
        long now = Instant.now().getEpochSecond();
        cube.put(1, cell(Map.of("k", "a"), now - 10, Map.of(),
                value(now - 10, 1, 1, 1, 1), value(now - 1000, 1, 1, 1, 1), value(now - 2000, 1, 1, 1, 1)));
        cube.put(2, cell(Map.of("k", "b"), now - 1000, Map.of(), value(now - 1000, 1, 1, 1, 1)));
        cube.put(3, cell(Map.of("k", "c"), now, Map.of(), value(now, 1, 1, 1, 1)));

        Map<Integer, Integer> removed = cube.executeOnEntries(new CellPurgingEntryProcessor(500));

        // Key 1 loses its 1000 s and 2000 s values, key 2 its only value, and key 3 nothing.
        assertEquals(Map.of(1, 2, 2, 1, 3, 0), removed);
        // A cell left with no values is removed from the map entirely.
        assertEquals(Set.of(1, 3), cube.keySet());
        assertEquals(List.of(now - 10), timestamps(cube.get(1)));
        assertEquals(List.of(now), timestamps(cube.get(3)));
    }

    @Test
    void selectsCellsMatchingWhereFilter() {
        IMap<Integer, Cell> cube = member.getMap("filter");
        cube.put(1, cell(Map.of("region", "eu", "service", "web"), 1, Map.of(), value(1, 1, 1, 1, 1)));
        cube.put(2, cell(Map.of("region", "eu", "service", "app"), 1, Map.of(), value(1, 1, 1, 1, 1)));
        cube.put(3, cell(Map.of("region", "us", "service", "web"), 1, Map.of(), value(1, 1, 1, 1, 1)));
        cube.put(4, cell(Map.of("region", "eu"), 1, Map.of(), value(1, 1, 1, 1, 1)));
        Filter filter = new Filter(new ArrayList<>(List.of(
                new FilterExpression("region", Operator.EQUAL, "eu"),
                new FilterExpression("service", Operator.NOT_EQUAL, "app"))));

        Map<Integer, Cell> selected = cube.executeOnEntries(new IdentityEntryProcessor<>(), new FilterPredicate(filter));

        // Key 2 fails on service and key 3 on region; key 4 has no service dimension and still
        // passes NOT_EQUAL app.
        assertEquals(Set.of(1, 4), selected.keySet());
        assertEquals(Map.of("region", "eu", "service", "web"), selected.get(1).getDimensions());
        assertEquals(Map.of("region", "eu"), selected.get(4).getDimensions());
    }

    private static Cell cell(Map<String, String> dimensions, long lastTimestamp, Map<String, Double> lastValue,
                             CellValue... values) {
        Cell cell = new Cell();
        cell.getDimensions().putAll(dimensions);
        cell.getValues().addAll(List.of(values));
        cell.setLastTimestamp(lastTimestamp);
        cell.getLastValue().putAll(lastValue);
        return cell;
    }

    private static CellValue value(long timestamp, long count, double sum, double min, double max) {
        CellValue value = new CellValue();
        value.timestamp = timestamp;
        value.count = count;
        value.values.put("x", new CellValue.Value(sum, min, max));
        return value;
    }

    private static List<Long> timestamps(Cell cell) {
        return cell.getValues().stream().map(v -> v.timestamp).toList();
    }
}
