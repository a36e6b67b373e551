package com.talvovel.rtm.processor;

import com.talvovel.rtm.model.Cell;
import com.talvovel.rtm.model.CellValue;
import com.hazelcast.map.EntryProcessor;

import java.time.OffsetDateTime;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * CellPurgingEntryProcessor purges the own cell by removing values older than specified timeSpan.
 */
@SuppressWarnings("WeakerAccess")
public class CellPurgingEntryProcessor implements EntryProcessor<Integer, Cell, Integer> {

    /** Cube time span in seconds */
    private final long cubeTimeSpan;

    /**
     * @param cubeTimeSpan Cube time span in seconds (removes values older than cubeTimeSpan)
     */
    public CellPurgingEntryProcessor(long cubeTimeSpan) {
        this.cubeTimeSpan = cubeTimeSpan;
    }

    @Override
    public Integer process(Map.Entry<Integer, Cell> entry) {

        // calculate time limit (remove values older than limit)
        long cutoff = OffsetDateTime.now().minusSeconds(cubeTimeSpan).toEpochSecond();

        int countRemoved = 0;
        Cell cell = entry.getValue();

        LinkedList<CellValue> values = cell.getValues();
        // sorted list so we can iterate backwards and removed older items and break
        for (Iterator<CellValue> valueIt = values.descendingIterator(); valueIt.hasNext(); ) {
            CellValue v = valueIt.next();
            if (v.timestamp < cutoff) {
                valueIt.remove();
                countRemoved ++;
            }
            else {
                break;
            }
        }

        // remove cell if there are no measurements
        if (cell.getValues().isEmpty()) {
            // Setting null deletes the map entry, so an emptied cell does not stay in the map.
            entry.setValue(null);
        }
        else {
            // The cell was changed in place, so it must be written back for the change to be
            // stored.
            entry.setValue(cell);
        }

        // return removed count for stats
        return countRemoved;
    }
}
