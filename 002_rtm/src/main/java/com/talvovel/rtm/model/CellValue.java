package com.talvovel.rtm.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

public class CellValue implements Serializable {
    public long timestamp;
    public long count;
    public Map<String, Value> values = new HashMap<>();

    @NoArgsConstructor
    @AllArgsConstructor
    public static class Value implements Serializable {
        public double sum;
        public double min = Double.MAX_VALUE;
        public double max = -Double.MAX_VALUE;

        public Value merge(Value another) {
            this.sum += another.sum;
            this.min = Math.min(this.min, another.min);
            this.max = Math.max(this.max, another.max);
            return this;

        }
    }
}
