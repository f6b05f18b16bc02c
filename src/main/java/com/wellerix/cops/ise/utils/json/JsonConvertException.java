/*
 * Checked exception for failed strict JSON conversions, carrying either a type-mismatch message or
 * a wrapped cause.
 */
package com.wellerix.cops.ise.utils.json;

import com.fasterxml.jackson.databind.node.JsonNodeType;

/**
 * Exception which thrown when convert {@link com.fasterxml.jackson.databind.JsonNode} to another type strictly.
 */
public class JsonConvertException extends Exception {

    /**
     * Uses the node type name and the class's simple name, so a STRING node and int.class give
     * "Cannot convert STRING node to int."
     */
    JsonConvertException(final JsonNodeType src, final Class dest) {
        this(src.name(), dest.getSimpleName());
    }

    JsonConvertException(final String src, final String dest) {
        super("Cannot convert " + src + " node to " + dest + ".");
    }

    /**
     * Wraps a lower-level failure, such as a date parse error, as the cause.
     */
    JsonConvertException(final Throwable t) {
        super(t);
    }

}
