package com.talvovel.rtm.processor;

import com.talvovel.rtm.model.Cell;
import com.talvovel.rtm.model.CellValue;
import com.hazelcast.map.EntryProcessor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * CellUpdatingEntryProcessor merges own value set with provided values.
 *
 * Takes own values and merges them with the values in {@code cellsToMerge}.
 */
@SuppressWarnings("WeakerAccess")
public class CellUpdatingEntryProcessor implements EntryProcessor<Integer, Cell, Void> {

    /** Cell hashes with cells to merge */
    private final HashMap<Integer, Cell> cellsToMerge;

    /**
     * @param cellsToMerge Cell hashes with cells to merge.
     */
    public CellUpdatingEntryProcessor(HashMap<Integer, Cell> cellsToMerge) {
        this.cellsToMerge = cellsToMerge;
    }

    @Override
    public Void process(Map.Entry<Integer, Cell> entry) {
        Integer cellHash = entry.getKey();
        Cell cell = entry.getValue();

        // check if we have cell to merge
        Cell cellToMerge = cellsToMerge.get(cellHash);
        // A missing cell with nothing to merge is left absent, and an existing cell with nothing
        // to merge is left untouched.
        if (cell == null && cellToMerge != null) {
            entry.setValue(cellToMerge);
        }
        else if (cell != null && cellToMerge != null) {
            entry.setValue(mergeCells(cell, cellToMerge));
        }
        // No need to set entry until we changed it
        return null;
    }

    private Cell mergeCells(Cell target, Cell source) {

        Cell cell = new Cell();
        // Dimensions come only from source; target's dimensions are not copied over.
        cell.getDimensions().putAll(source.getDimensions());
        cell.setLastTimestamp(Math.max(target.getLastTimestamp(), source.getLastTimestamp()));
        // On equal timestamps source wins, matching the source-first choice for dimensions.
        cell.setLastValue(target.getLastTimestamp() > source.getLastTimestamp() ? target.getLastValue() : source.getLastValue());

        // merge values with same timestamp
        ArrayList<CellValue> allValues = new ArrayList<>();
        allValues.addAll(target.getValues());
        allValues.addAll(source.getValues());

        // merge two value lists
        LinkedList<CellValue> mergedValues = allValues.stream()
                .collect(Collectors.toMap(v -> v.timestamp, Function.identity(), this::mergeValues))
                .values()
                .stream()
                    // sort by timestamp reverse order (latest first)
                    .sorted(Comparator.comparingLong((CellValue v) -> v.timestamp).reversed())
                    .collect(Collectors.toCollection(LinkedList::new));
        cell.setValues(mergedValues);

        return cell;
    }

    /**
     * Merges two CellValue values for same timestamp
     * @param v1 CellValue1
     * @param v2 CellValue2
     * @return Merged values
     */
    private CellValue mergeValues(CellValue v1, CellValue v2) {
        // Builds a new CellValue so neither input list's element is changed; the inner Value
        // objects are still merged in place, though.
        CellValue merged = new CellValue();
        merged.timestamp = v1.timestamp;
        merged.count = v1.count + v2.count;
        // Keys found in both inputs are combined by Value.merge, adding sums and widening min and
        // max.
        merged.values = Stream.concat(v1.values.entrySet().stream(), v2.values.entrySet().stream())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, CellValue.Value::merge));
        return merged;
    }
}
