/*
 * Runs three jobs on a map named "cube" held by one embedded member. It merges two batches of
 * cells keyed by the hash of their dimensions, selects the cells matching a two-expression filter,
 * and purges old values, printing the map after each step. The member is shut down in a finally
 * block even if a step throws.
 */
package com.talvovel.rtm;

import com.hazelcast.config.Config;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.Hazelcast;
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

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.DoubleSummaryStatistics;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Example caller: runs the library's three jobs on a cube held by one embedded Hazelcast member.
 */
public class Example {

    /**
     * Read once at class load, so every timestamp and every printed age is an offset from the same
     * instant.
     */
    private static final long NOW = Instant.now().getEpochSecond();

    public static void main(String[] args) {
        HazelcastInstance member = startLocalMember();
        try {
            IMap<Integer, Cell> cube = member.getMap("cube");

            // Three cells go in first; eu/web's value from samples 5 and 7 has count 2, sum 12,
            // min 5, max 7.
            merge(cube, cell("eu", "web", value(NOW - 600, 5, 7)),
                    cell("eu", "app", value(NOW, 2), value(NOW - 600, 4)),
                    cell("us", "web", value(NOW - 600, 3)));
            // eu/web already holds a value at NOW - 600: the two combine
            merge(cube, cell("eu", "web", value(NOW, 6), value(NOW - 600, 1)));
            print("1. cube after merging two batches", cube);

            // Both expressions must hold, so only eu/web is selected: eu/app fails the second and
            // us/web the first.
            Filter filter = new Filter(new ArrayList<>(List.of(
                    new FilterExpression("region", Operator.EQUAL, "eu"),
                    new FilterExpression("service", Operator.NOT_EQUAL, "app"))));
            print("2. cells WHERE region = eu AND service != app",
                    cube.executeOnEntries(new IdentityEntryProcessor<>(), new FilterPredicate(filter)));

            // With no predicate every entry runs the purge, and the result maps each cell hash to
            // how many values that cell lost.
            Map<Integer, Integer> removed = cube.executeOnEntries(new CellPurgingEntryProcessor(300));
            System.out.println("\n3. values removed by a purge with a 300 s span, per cell hash: " + new TreeMap<>(removed));
            print("   cube after the purge", cube);
        }
        finally {
            member.shutdown();
        }
    }

    /**
     * Starts a member that stays on this machine: bound to 127.0.0.1, joining nobody.
     */
    static HazelcastInstance startLocalMember() {
        Config config = new Config();
        config.setProperty("hazelcast.phone.home.enabled", "false");
        config.setProperty("hazelcast.socket.bind.any", "false");
        NetworkConfig network = config.getNetworkConfig();
        network.getInterfaces().setEnabled(true).addInterface("127.0.0.1");
        network.getJoin().getMulticastConfig().setEnabled(false);
        network.getJoin().getAutoDetectionConfig().setEnabled(false);
        return Hazelcast.newHazelcastInstance(config);
    }

    /** The cell hash identifies a cell by its dimensions. */
    private static int hash(Cell cell) {
        // Equal dimension maps give equal hashes, which is how the second batch's eu/web lands on
        // the entry the first batch created.
        return cell.getDimensions().hashCode();
    }

    private static void merge(IMap<Integer, Cell> cube, Cell... batch) {
        HashMap<Integer, Cell> cellsToMerge = new HashMap<>();
        // Two cells with the same dimensions in one batch share a key, and the later one replaces
        // the earlier in this map.
        Arrays.stream(batch).forEach(c -> cellsToMerge.put(hash(c), c));
        cube.executeOnKeys(cellsToMerge.keySet(), new CellUpdatingEntryProcessor(cellsToMerge));
    }

    /** A cell of one region and service, with its values latest first. */
    private static Cell cell(String region, String service, CellValue... values) {
        // values needs at least one element, latest first: values[0] sets the last timestamp, and
        // its mean latency becomes the last value, e.g. samples 5 and 7 give 12 / 2 = 6.
        Cell cell = new Cell();
        cell.getDimensions().put("region", region);
        cell.getDimensions().put("service", service);
        cell.getValues().addAll(List.of(values));
        cell.setLastTimestamp(values[0].timestamp);
        cell.getLastValue().put("latency", values[0].values.get("latency").sum / values[0].count);
        return cell;
    }

    /** The latency samples taken at one timestamp. */
    private static CellValue value(long timestamp, double... samples) {
        CellValue value = new CellValue();
        value.timestamp = timestamp;
        // With no samples the count and sum are 0, so cell would store 0 / 0, which is NaN, as the
        // last value.
        DoubleSummaryStatistics stats = Arrays.stream(samples).summaryStatistics();
        value.count = stats.getCount();
        value.values.put("latency", new CellValue.Value(stats.getSum(), stats.getMin(), stats.getMax()));
        return value;
    }

    private static void print(String title, Map<Integer, Cell> cells) {
        System.out.println("\n" + title + ":");
        // Sorted by hash so the output order is the same from run to run.
        new TreeMap<>(cells).forEach((hash, cell) -> {
            StringBuilder line = new StringBuilder("   " + hash + " " + cell.getDimensions());
            for (CellValue v : cell.getValues()) {
                CellValue.Value latency = v.values.get("latency");
                line.append(String.format(" | t=now-%ds count=%d sum=%.1f min=%.1f max=%.1f",
                        NOW - v.timestamp, v.count, latency.sum, latency.min, latency.max));
            }
            System.out.println(line);
        });
    }
}
