package com.talvovel.rtm.processor;

import com.talvovel.rtm.model.Cell;
import com.talvovel.rtm.model.CellValue;
import com.hazelcast.map.EntryProcessor;

import java.time.OffsetDateTime;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class CellPurgingEntryProcessor implements EntryProcessor<Integer, Cell, Void> {

    private final long cubeTimeSpan;

    public CellPurgingEntryProcessor(long cubeTimeSpan) {
        this.cubeTimeSpan = cubeTimeSpan;
    }

    @Override
    public Void process(Map.Entry<Integer, Cell> entry) {
        long cutoff = OffsetDateTime.now().minusSeconds(cubeTimeSpan).toEpochSecond ();

        Cell cell = entry.getValue();
        LinkedList<CellValue> values = cell.getValues();
        for(Iterator<CellValue> valueIt = values.descendingIterator(); valueIt.hasNext();){
            CellValue v = valueIt.next();
            if(v.timestamp >= cutoff){
                break;
            }

            valueIt.remove();
        }

        // an emptied cell is removed from the map
        if (cell.getValues().isEmpty()) {
            entry.setValue(null);
        } else {
            entry.setValue(cell);
        }

        return null;
    }
}
