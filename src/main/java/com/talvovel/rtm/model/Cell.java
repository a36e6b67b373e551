/*
 * Serializable holder pairing string dimensions with a list of values, the last timestamp, and the
 * latest numbers by key.
 */
package com.talvovel.rtm.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import lombok.Data;

/**
 * Lombok generates accessors, equals, hashCode and toString over all four fields.
 */
@Data
public class Cell implements Serializable {
    private Map<String, String> dimensions = new HashMap<>();
    private LinkedList<CellValue> values = new LinkedList<>();
    private long lastTimestamp;
    private Map<String, Double> lastValue = new HashMap<>();
}
