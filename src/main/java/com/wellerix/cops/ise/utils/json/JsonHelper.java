package com.wellerix.cops.ise.utils.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;

/**
 * <p/>
 * Provides frequently used functions to work with JSONs.
 */
public final class JsonHelper {

    /**
     * Every wrapper shares this one mapper. Readers and writers taken from it carry its
     * configuration as it stands when they are requested.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Create an empty {@link ArrayNode}.
     *
     * @return an empty {@link ArrayNode}.
     */
    public static ArrayNode createArrayNode() {
        // The reader's factory method returns a general node type, hence the cast.
        return (ArrayNode) getReader().createArrayNode();
    }

    /**
     * Create an empty {@link ObjectNode}.
     *
     * @return an empty {@link ObjectNode}.
     */
    public static ObjectNode createObjectNode() {
        return (ObjectNode) getReader().createObjectNode();
    }

    /**
     * Return jackson {@link ObjectMapper}.
     *
     * @return returns jackson {@link ObjectMapper}. Recommended to configure at startup time. Threadsafe.
     */
    public static ObjectMapper getMapper() {
        return OBJECT_MAPPER;
    }

    /**
     * Return jackson {@link ObjectReader}.
     *
     * @return returns jackson {@link ObjectReader}. Recommended to configure at startup time. Threadsafe.
     */
    public static ObjectReader getReader() {
        return OBJECT_MAPPER.reader();
    }

    /**
     * Return jackson {@link ObjectWriter}.
     *
     * @return returns jackson {@link ObjectWriter}. Recommended to configure at startup time. Threadsafe.
     */
    public static ObjectWriter getWriter() {
        return OBJECT_MAPPER.writer();
    }

    /**
     * Transform a Collection into an ArrayNode
     *
     * @param collection to transform
     * @return ArrayNode of the collection
     */
    public static <T> ArrayNode getCollectionAsArrayNode(final Collection<T> collection) {

        final ArrayNode arrayNode = createArrayNode();
        // A null collection yields an empty array rather than an error.
        if (collection != null) {
            for (T element : collection) {
                if (element instanceof String) {
                    arrayNode.add((String) element);
                } else if (element instanceof Integer) {
                    arrayNode.add((Integer) element);
                } else if (element instanceof Long) {
                    arrayNode.add((Long) element);
                } else if (element instanceof Double) {
                    arrayNode.add((Double) element);
                } else if (element instanceof Float) {
                    arrayNode.add((Float) element);
                } else if (element instanceof Boolean) {
                    arrayNode.add((Boolean) element);
                } else if (element instanceof BigInteger) {
                    arrayNode.add((BigInteger) element);
                } else if (element instanceof BigDecimal) {
                    arrayNode.add((BigDecimal) element);
                } else if (element instanceof JsonNode) {
                    // JsonNodeWrapper or ObjectNodeWrapper elements are not JsonNodes. They are
                    // not unwrapped here and fall through to addPOJO.
                    arrayNode.add((JsonNode) element);
                } else if (element instanceof byte[]) {
                    // Byte arrays become binary nodes, which Jackson writes as base64 text.
                    arrayNode.add((byte[]) element);
                } else {
                    // Any other type, such as Short or a map, is kept as a POJO node and
                    // serialized later by the mapper.
                    arrayNode.addPOJO(element);
                }
            }
        }

        return arrayNode;
    }

    private JsonHelper() {
        // Throwing also blocks instantiation through reflection.
        throw new UnsupportedOperationException();
    }

}
