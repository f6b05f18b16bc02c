package com.wellerix.cops.ise.utils.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collection;

/**
 * Wrapper class for Jackson's {@link com.fasterxml.jackson.databind.node.ObjectNode} class.
 * <p/>
 * Differences between this and Jackson's:
 * <p/>
 * <ul>
 *   <li>this wrapper can be initialized only with an {@link ObjectNode}, not the base {@link JsonNode},
 * therefore it does not allow to pass any other JSON type as the root node.
 *   </li>
 *   <li>this wrapper does not support NULL JSON nodes</li>
 * </ul>
 * <p/>
 * Beside reading JSONs, you can put key-value pairs with various methods to the under laying {@link ObjectNode}.
 * <p/>
 * In general this wrapper is not thread-safe: if this wrapper stores this root node (default constructor, or
 * reference), and multiple threads use it altogether with put, remove and merge methods, the result is undetermined.
 * In other cases operations are thread-safe if the root node of this wrapper is not going to be changed.
 */
public final class ObjectNodeWrapper {

    private final ObjectNode root;

    /**
     * Constructs this wrapper with a string which is going to be parsed as a JSON object, and storing the object as the
     * root node.
     *
     * @param rawJson JSON object as a string
     * @throws IOException if the string cannot be parsed.
     * @throws IllegalArgumentException if the parsed string is not a JSON object.
     */
    public ObjectNodeWrapper(final String rawJson) throws IOException {
        // Any JSON parses, but a non-object such as an array makes the delegated constructor throw
        // IllegalArgumentException.
        this(JsonHelper.getReader().readTree(rawJson));
    }

    /**
     * Constructs this wrapper with a JSON object stream which is going to be parsed, and store the object as the root
     * node.
     *
     * @param jsonStream JSON object as a stream
     * @throws IOException if the input stream cannot be parsed.
     * @throws IllegalArgumentException if the content of the stream is not a JSON object.
     */
    public ObjectNodeWrapper(final InputStream jsonStream) throws IOException {
        this(JsonHelper.getReader().readTree(jsonStream));
    }

    /**
     * Constructor with a JSON object as {@link com.fasterxml.jackson.databind.JsonNode}
     *
     * @param root JSON object as an {@link com.fasterxml.jackson.databind.node.ObjectNode}
     * @throws IllegalArgumentException if the given node is NULL or is not an instance of ObjectNode.
     */
    public ObjectNodeWrapper(final JsonNode root) {
        if (root == null) {
            throw new IllegalArgumentException("The root node cannot be null.");
        }

        // Checked before the cast so that a non-object fails with a message naming its type rather
        // than a ClassCastException.
        if (!root.isObject()) {
            throw new IllegalArgumentException("Got invalid node type: " + root.getNodeType());
        }

        this.root = (ObjectNode) root;
    }

    /**
     * Constructor for doing deep copy.
     *
     * @param other {@link ObjectNodeWrapper} to create copy from
     * @throws NullPointerException if the given ObjectNodeWrapper is NULL.
     */
    public ObjectNodeWrapper(final ObjectNodeWrapper other) {
        // deepCopy keeps the new wrapper independent of later puts and removes on other.
        this(other.root.deepCopy());
    }

    /**
     * Creates an empty ObjectNodeWrapper.
     */
    public ObjectNodeWrapper() {
        root = JsonHelper.createObjectNode();
    }

    /**
     * <p/>
     * Put functions are the same as {@link ObjectNode#put(String, String)} with different generic types.
     *
     * @param key to put
     * @param valueAndType value and its type to put
     * @param <T> type of the value to put
     * @return the this object, for method chaining.
     */
    public <T> ObjectNodeWrapper put(final String key, final T valueAndType) {
        // A null value is stored as JSON null and replaces any existing value.
        return put(key, valueAndType, true);
    }

    /**
     * <p/>
     * Put functions are the same as {@link ObjectNode#put(String, String)} with different generic types.
     *
     * @param key to put
     * @param value to put
     * @param defaultValue to put if value is null; cannot be null
     * @param <T> type of the value to put
     * @return the this object, for method chaining.
     */
    public <T> ObjectNodeWrapper put(final String key, final T value, final T defaultValue) {
        // Checked even when value is non-null, so a null default always throws.
        if (defaultValue == null) {
            throw new IllegalArgumentException("defaultValue cannot be null");
        }

        if (value == null) {
            // nullAllowed is false but has no effect here, since defaultValue is known to be
            // non-null.
            return put(key, defaultValue, false);
        }

        return put(key, value, false);
    }

    /**
     * <p/>
     * Put functions are the same as {@link ObjectNode#put(String, String)} with different generic types.
     *
     * @param key to put
     * @param value to put
     * @param <T> type of the value to put
     * @return the this object, for method chaining.
     */
    public <T> ObjectNodeWrapper putIfNotNull(final String key, final T value) {
        // A null value writes nothing and keeps any existing value under the key.
        return put(key, value, false);
    }

    /**
     * <p/>
     * Put functions are the same as {@link ObjectNode#put(String, String)} with different generic types.
     *
     * @param key to put
     * @param value to put
     * @return the this object, for method chaining.
     */
    public ObjectNodeWrapper putIfNotBlank(final String key, final String value) {
        // Whitespace-only values such as "  " are skipped. Non-blank values are stored untrimmed.
        if (value != null && !value.trim().isEmpty()) {
            root.put(key, value);
        }

        return this;
    }

    /**
     * <p/>
     * Put functions are the same as {@link ObjectNode#put(String, String)} with different generic types.
     *
     * @param key to put
     * @param value to put
     * @return the this object, for method chaining.
     */
    public ObjectNodeWrapper putOrNull(final String key, final String value) {
        // Null and blank values both become JSON null, so the key is always written.
        if (value == null || value.trim().isEmpty()) {
            root.putNull(key);
        } else {
            root.put(key, value);
        }

        return this;
    }

    public ObjectNodeWrapper putNull(final String key) {
        root.putNull(key);
        return this;
    }

    /**
     * <p/>
     * Put functions are the same as {@link ObjectNode#put(String, String)} with different generic types.
     *
     * @param key to put
     * @param collection to put as array
     * @param <T> type of the collection elements to put
     * @return the this object, for method chaining.
     */
    public <T> ObjectNodeWrapper putCollectionAsArray(final String key, final Collection<T> collection) {
        // A null collection stores an empty array, never JSON null.
        root.set(key, JsonHelper.getCollectionAsArrayNode(collection));
        return this;
    }

    /**
     * Merges the given ObjectNodeWrapper with the underlying JSON root node means all values of the given
     * ObjectNodeWrapper will be copied to the under laying root node, and if there are keys which exist in
     * both ObjectNodes, the values will be overridden.
     *
     * @param objectNodeWrapper to merge
     * @return the this object, for method chaining.
     */
    public ObjectNodeWrapper merge(final ObjectNodeWrapper objectNodeWrapper) {
        // Throws NullPointerException if the argument is null.
        return merge(objectNodeWrapper.root);
    }

    /**
     * Merges the given {@link com.fasterxml.jackson.databind.node.ObjectNode} with the underlying JSON root node means all values of
     * the given ObjectNode will be copied to the under laying root node, and if there are keys which exist in both
     * ObjectNodes, the values will be overridden.
     *
     * @param objectNode to merge
     * @return the this object, for method chaining.
     */
    public ObjectNodeWrapper merge(final ObjectNode objectNode) {
        // Values replace existing keys whole, with no nested merge: {"a":{"x":1}} merged with
        // {"a":{"y":2}} gives {"a":{"y":2}}. JSON nulls are copied as nulls.
        objectNode.fields().forEachRemaining(x -> put(x.getKey(), x.getValue()));
        return this;
    }

    /**
     * Removes a field from the wrapped ObjectNode.
     *
     * @param keys of the fields to remove
     * @return the this object, for method chaining.
     */
    public ObjectNodeWrapper remove(final String... keys) {
        // A null or empty key list is a no-op.
        if (keys == null || keys.length < 1) {
            return this;
        }

        if (keys.length > 1) {
            // Several keys are removed through the collection overload in one call.
            root.remove(Arrays.asList(keys));
        } else {
            root.remove(keys[0]);
        }

        return this;
    }

    /**
     * <p/>
     * Put functions are the same as {@link ObjectNode#put(String, String)} with different generic types.
     *
     * @param key to put
     * @param value to put
     * @param nullAllowed whether a null value is stored as a JSON null
     * @param <T> type of the value to put
     * @return the this object, for method chaining.
     */
    private <T> ObjectNodeWrapper put(final String key, final T value, final boolean nullAllowed) {
        if (value != null) {
            // JsonNode is tested before the wrapper types, which are stored as their root nodes.
            // Any unlisted type becomes a POJO node.
            if (value instanceof String) {
                root.put(key, (String) value);
            } else if (value instanceof Integer) {
                root.put(key, (Integer) value);
            } else if (value instanceof Long) {
                root.put(key, (Long) value);
            } else if (value instanceof Double) {
                root.put(key, (Double) value);
            } else if (value instanceof Float) {
                root.put(key, (Float) value);
            } else if (value instanceof Boolean) {
                root.put(key, (Boolean) value);
            } else if (value instanceof BigInteger) {
                root.put(key, (BigInteger) value);
            } else if (value instanceof BigDecimal) {
                root.put(key, (BigDecimal) value);
            } else if (value instanceof byte[]) {
                // Byte arrays become binary nodes, written as base64 text.
                root.put(key, (byte[]) value);
            } else if (value instanceof JsonNode) {
                root.set(key, (JsonNode) value);
            } else if (value instanceof JsonNodeWrapper) {
                root.set(key, ((JsonNodeWrapper) value).getRoot());
            } else if (value instanceof ObjectNodeWrapper) {
                root.set(key, ((ObjectNodeWrapper) value).getRoot());
            } else {
                root.putPOJO(key, value);
            }
        } else if (nullAllowed) {
            // Without nullAllowed, a null value writes nothing and any previous value stays.
            root.putNull(key);
        }

        return this;
    }

    /**
     * @return The original root node of this wrapper.
     */
    public ObjectNode getRoot() {
        // Live node. Edits made through it bypass the null and blank rules of the put methods.
        return root;
    }

    @Override
    public String toString() {
        return root.toString();
    }
}
