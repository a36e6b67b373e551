package com.talvovel.rtm.query;

import java.io.Serializable;

/**
 * One expression of a WHERE clause: a cell's dimension compared with an expected value.
 */
@SuppressWarnings("WeakerAccess")
public class FilterExpression implements Serializable {

    public enum Operator {
        EQUAL,
        NOT_EQUAL
    }

    /** Dimension name */
    private final String property;
    private final Operator operator;
    /** Expected dimension value */
    private final String value;

    /**
     * @param property Dimension name
     * @param operator Operator
     * @param value Expected dimension value
     */
    public FilterExpression(String property, Operator operator, String value) {
        this.property = property;
        this.operator = operator;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Operator getOperator() {
        return operator;
    }

    public String getValue() {
        return value;
    }
}
