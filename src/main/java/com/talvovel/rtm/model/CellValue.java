/*
 * Holds one timestamped bucket: a count plus, per name, a running sum, minimum and maximum
 * combined through merge.
 */
package com.talvovel.rtm.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CellValue implements Serializable {

    public long timestamp;
    public long count;
    public Map<String, Value> values = new HashMap<>();

    public static class Value implements Serializable {

        public double sum;
        /**
         * Start inverted, so merging (5, 5, 5) into a new Value gives min 5 and max 5.
         */
        public double min = Double.MAX_VALUE;
        public double max = -Double.MAX_VALUE;

        public Value() {

        }

        public Value(double sum, double min, double max) {
            this.sum = sum;
            this.min = min;
            this.max = max;
        }

        /**
         * Mutates and returns this instance rather than a copy.
         */
        public Value merge(Value another) {
            this.sum += another.sum;
            this.min = Math.min(this.min, another.min);
            this.max = Math.max(this.max, another.max);
            return this;
        }

    }
}
