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

public class CellUpdatingEntryProcessor implements EntryProcessor<Integer, Cell, Void>  {

    private final HashMap<Integer, Cell> cellsToMerge;

    public CellUpdatingEntryProcessor(HashMap<Integer, Cell> cellsToMerge) {
        this.cellsToMerge = cellsToMerge;
    }

    @Override
    public Void process(Map.Entry<Integer, Cell> entry) {
        final Integer cellHash = entry.getKey();
        final Cell cell = entry.getValue();
        final Cell cellToMerge = cellsToMerge.get(cellHash);
        if(cell == null && cellToMerge != null){
            entry.setValue(cellToMerge);
        } else if(cell != null && cellToMerge != null) {
            entry.setValue(mergeCells(cell, cellToMerge));
        }

        return null;
    }

    private Cell mergeCells(Cell target, Cell source) {
        Cell cell = new Cell();
        cell.getDimensions().putAll(source.getDimensions());
        cell.setLastTimestamp(Math.max(target.getLastTimestamp(), source.getLastTimestamp()));
        cell.setLastValue(target.getLastTimestamp() > source.getLastTimestamp() ? target.getLastValue() : source.getLastValue());

        // values sharing a timestamp are combined, then ordered by timestamp
        ArrayList<CellValue> allValues = new ArrayList<>();
        allValues.addAll(target.getValues());
        allValues.addAll(source.getValues());
        LinkedList<CellValue> mergedValues = allValues.stream()
                .collect(Collectors.toMap(v-> v.timestamp, Function.identity(), this::mergeValues))
                .values().stream()
                .sorted(Comparator.comparingLong(v -> v.timestamp))
                .collect(Collectors.toCollection(LinkedList::new));

        cell.setValues(mergedValues);

        return cell;
    }

    private CellValue mergeValues(CellValue v1, CellValue v2) {

        CellValue merged = new CellValue();
        merged.timestamp = v1.timestamp;
        merged.count = v1.count + v2.count;
        merged.values = Stream
                .concat(v1.values.entrySet().stream(), v2.values.entrySet().stream())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, CellValue.Value::merge));

        return merged;
    }
}
